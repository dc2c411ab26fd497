/*
 * Answers per-logbook questions by passing a logbook name to the QSO activity access object from
 * Access, and lists logbook names through the separate logbook access object. Each method catches
 * SQLException and rethrows it as an AppException carrying the same message and cause, so failures
 * reach callers unchecked.
 */
package uk.co.ralsavik.picondo.view.util;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;

import uk.co.ralsavik.picondo.model.dao.Access;
import uk.co.ralsavik.picondo.model.err.AppException;

/**
 * Activity logbook utility class.
 * Provides access to QSO activity aggregation methods for individual logbook statistics and logbook name lookups.
 *
 */
public class ActivityLogbookUtils {

	public static int getQSOCountForLogbook(String inName) {
		try {
    		return Access.getQSOActivityAccess().getQSOCountForLogbook(inName);
		} catch (SQLException ex) {
			throw new AppException(ex.getMessage(), ex);
		}
    }

	public static int getDxccEntitiesForLogbook(String inName) {
		try {
    		// Reduces the entity list to its size, so callers get a count rather than names; a
    		// repeated entry in that list is counted each time it appears.
    		return Access.getQSOActivityAccess().getDxccEntitiesForLogbook(inName).size();
		} catch (SQLException ex) {
			throw new AppException(ex.getMessage(), ex);
		}
    }

	public static LocalDate getStartForLogbook(String inName) {
		try {
    		return Access.getQSOActivityAccess().getStartForLogbook(inName);
		} catch (SQLException ex) {
			throw new AppException(ex.getMessage(), ex);
		}
    }

	public static LocalDate getEndForLogbook(String inName) {
		try {
    		return Access.getQSOActivityAccess().getEndForLogbook(inName);
		} catch (SQLException ex) {
			throw new AppException(ex.getMessage(), ex);
		}
    }

	public static List<String> getAllLogbookNames() {
		try {
    		return Access.getLogbookAccess().findAllLogbookNames();
		} catch (SQLException ex) {
			throw new AppException(ex.getMessage(), ex);
		}
    }

}
