/*
 * Each static method forwards a date, and for one of them also a reference string, to the QSO
 * activity access object from Access and returns the result unchanged. No state is kept between
 * calls. An SQLException from the access layer is rethrown as an AppException with the same
 * message and cause. None of the methods declare it, so AppException is unchecked and callers need
 * no try block.
 */
package uk.co.ralsavik.picondo.view.util;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;

import uk.co.ralsavik.picondo.model.dao.Access;
import uk.co.ralsavik.picondo.model.err.AppException;
import uk.co.ralsavik.picondo.model.pojo.XotaActivity;

/**
 * Activity day utility class.
 * Provides access to QSO activity aggregation methods for day, mode, band, and DXCC statistics.
 *
 */
public class ActivityDayUtils {

	public static int getQSOCountForDate(LocalDate inDate) {
		try {
			return Access.getQSOActivityAccess().getQSOCountForDate(inDate);
		} catch (SQLException ex) {
			// The cause is kept so the database stack trace survives the rewrap.
			throw new AppException(ex.getMessage(), ex);
		}
    }

	public static List<String> getModesForDate(LocalDate inDate) {
		try {
    		return Access.getQSOActivityAccess().getModesForDate(inDate);
		} catch (SQLException ex) {
			throw new AppException(ex.getMessage(), ex);
		}
    }

	public static List<String> getBandsForDate(LocalDate inDate) {
		try {
    		return Access.getQSOActivityAccess().getBandsForDate(inDate);
		} catch (SQLException ex) {
			throw new AppException(ex.getMessage(), ex);
		}
    }

	public static List<String> getDxccEntitiesForDate(LocalDate inDate) {
		try {
    		return Access.getQSOActivityAccess().getDxccEntitiesForDate(inDate);
		} catch (SQLException ex) {
			throw new AppException(ex.getMessage(), ex);
		}
    }

	public static int getContestCountForDate(LocalDate inDate) {
		try {
    		return Access.getQSOActivityAccess().getContestCountForDate(inDate);
		} catch (SQLException ex) {
			throw new AppException(ex.getMessage(), ex);
		}
    }

	public static List<XotaActivity> getXotasForDate(LocalDate inDate) {
		try {
			return Access.getQSOActivityAccess().getXotasForDate(inDate);
		} catch (SQLException ex) {
			throw new AppException(ex.getMessage(), ex);
		}
    }

	/**
	 * Unlike getXotasForDate, this returns one XotaActivity for a single reference on the given
	 * date.
	 */
	public static XotaActivity getP2PXotasForDateAndRef(LocalDate inDate, String inRef) {
		try {
			return Access.getQSOActivityAccess().getP2PXotasForDateAndRef(inDate, inRef);
		} catch (SQLException ex) {
			throw new AppException(ex.getMessage(), ex);
		}
    }

}
