/*
 * Reads the highest contest serial logged in the current logbook through a connection from Access
 * and turns it into the next serial to send; SQL failures surface as AppException.
 */
package uk.co.ralsavik.picondo.model.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import uk.co.ralsavik.picondo.model.dao.Access;
import uk.co.ralsavik.picondo.model.err.AppException;

/**
 * QSO queries that the views need outside the DAOs.
 */
public class QSOAccessUtils {

    private QSOAccessUtils() {
    }

    /**
     * The next contest serial of the open logbook: one more than the highest serial sent so far,
     * or null when no QSO of the logbook has one yet.
     */
    public static Integer getNextStx() {
        // MAX over no matching rows still yields one row, holding NULL.
        String sql = "SELECT MAX(stx) FROM qso WHERE logbook_id = ?";
        try (Connection conn = Access.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            // The logbook comes from the CURRENT_LOGBOOK_ID preference, with 1 as the fallback.
            stmt.setLong(1, PreferUtils.getLong("CURRENT_LOGBOOK_ID", 1L));
            try (ResultSet rs = stmt.executeQuery()) {
                // getInt reads SQL NULL as 0, so an empty logbook and one without serials both end
                // up here as 0.
                int max = rs.next() ? rs.getInt(1) : 0;
                // For example a highest serial of 41 gives 42; 0 or below gives null.
                return max > 0 ? max + 1 : null;
            }
        } catch (SQLException e) {
            throw new AppException(e);
        }
    }
}
