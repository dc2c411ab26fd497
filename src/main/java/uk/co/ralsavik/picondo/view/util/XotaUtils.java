package uk.co.ralsavik.picondo.view.util;

import java.sql.SQLException;
import java.time.LocalDate;

import uk.co.ralsavik.picondo.model.dao.Access;
import uk.co.ralsavik.picondo.model.err.AppException;
import uk.co.ralsavik.picondo.model.pojo.XotaActivity;

/**
 * Looks up QSO counts for a reference through the QSO activity access layer.
 */
public class XotaUtils {
	
	public static final int MY_XOTA = 0;
	public static final int OTHERS_XOTA = 1;
	
	/**
	 * Get count of contacts for a reference on a date
	 * @param activator
	 * @param localDate
	 * @param ref
	 * @return QSO count, or 0 if there is no activity
	 */
	public static int getXotaCountForDate(boolean activator, LocalDate localDate, String ref) {
		XotaActivity xa;
		// SQLException is rethrown as the unchecked AppException, so callers need no checked
		// handling.
		try {
			xa = Access.getQSOActivityAccess().getXotasForDateAndRef(activator, localDate, ref);
		} catch(SQLException e) {
			throw new AppException(e);
		}
		return xa != null ? xa.getQsoCount() : 0;
	}
	
	/**
	 * Get total number of QSOs for a reference
	 * @param activator
	 * @param ref
	 * @return QSO count, or 0 if there is no activity
	 */
	public static int getXotaCount(boolean activator, String ref) {
		XotaActivity xa;
		// Database errors surface as AppException here too.
		try {
			xa = Access.getQSOActivityAccess().getXotasForRef(activator, ref);
		} catch(SQLException e) {
			throw new AppException(e);
		}
		return xa != null ? xa.getQsoCount() : 0;
	}
	
}
