package uk.co.ralsavik.picondo.model.dao;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

import uk.co.ralsavik.picondo.model.entity.QSO;
import uk.co.ralsavik.picondo.model.util.ValidUtils;

/**
 * Manager for PreparedStatement parameter binding for QSO operations.
 *
 * **Responsibilities**:
 * <ul>
 *   <li>Bind QSO fields to INSERT prepared statements</li>
 *   <li>Bind QSO fields to UPDATE prepared statements</li>
 *   <li>Centralise parameter mapping to eliminate duplication</li>
 * </ul>
 *
 */
public class QSOStatementSetter extends AbstractAccess {

    // ========== Statement Parameter Builders ==========

    /**
     * Sets parameters for QSO INSERT statements.
     * Binds the ID only when it is explicitly set.
     *
     * @param stmt Prepared statement to populate with parameters
     * @param qso QSO entity containing data for insertion
     * @throws SQLException if parameter binding fails
     */
    public void setInsertParameters(PreparedStatement stmt, QSO qso) throws SQLException {
        // Set timestamps before binding
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
        // A creation time already on the entity is kept. The caller's QSO object is changed in
        // place.
        if (qso.getCreatedAt() == null) {
            qso.setCreatedAt(now);
        }
        // updatedAt is set on the entity, but the insert binds only created_at.
        qso.setUpdatedAt(now);

        int index = 1;

        // Include ID in the insert statement only if it's explicitly set
        if (qso.getId() != null && qso.getId() > 0) {
            // The ID is bound only when positive. The statement must have been built with a
            // matching leading id column, or every later value shifts by one position.
            setLongOrNull(stmt, index++, qso.getId());
        }

        // Set all other parameters
        index = setCommonParameters(stmt, qso, index);

        // Set created_at timestamp
        setDateTimeOrNull(stmt, index++, qso.getCreatedAt());
    }

    /**
     * Sets parameters for QSO UPDATE statements.
     *
     * @param stmt Prepared statement to populate with parameters
     * @param qso QSO entity containing updated data
     * @throws SQLException if parameter binding fails
     */
    public void setUpdateParameters(PreparedStatement stmt, QSO qso) throws SQLException {
        // Always update the timestamp
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
        // Placeholders must be the common columns, then updated_at, then the ID for the WHERE
        // clause last. getId() must be non-null, because unboxing it in setLong throws
        // NullPointerException.
        qso.setUpdatedAt(now);

        int index = 1;

        // Set all common parameters
        index = setCommonParameters(stmt, qso, index);

        // Set updated_at timestamp
        setDateTimeOrNull(stmt, index++, qso.getUpdatedAt());

        // Set WHERE clause parameter (ID)
        stmt.setLong(index++, qso.getId());
    }

    /**
     * Sets the common parameters for QSO operations.
     * This private helper ensures consistent parameter ordering across statements.
     *
     * @param stmt Prepared statement to populate
     * @param qso QSO entity with data
     * @param startIndex Starting parameter index
     * @return The next available parameter index
     * @throws SQLException if parameter binding fails
     */
    private int setCommonParameters(PreparedStatement stmt, QSO qso, int startIndex) throws SQLException {
        // This binding order must match the column order of the INSERT and UPDATE statements
        // exactly. Adding or moving a field here means changing those statements too.
        int index = startIndex;

        // Basic contact information (5)
        stmt.setString(index++, qso.getCall());
        stmt.setString(index++, qso.getRstSent());
        stmt.setString(index++, qso.getRstRcvd());
        setDateOrNull(stmt, index++, qso.getQsoDate());
        setTimeOrNull(stmt, index++, qso.getTimeOn());

        // Frequency, mode and end of contact (4)
        stmt.setString(index++, qso.getFreq());
        stmt.setString(index++, qso.getMode());
        setDateOrNull(stmt, index++, qso.getQsoDateOff());
        setTimeOrNull(stmt, index++, qso.getTimeOff());

        // Station information (7)
        stmt.setString(index++, qso.getGridsquare());
        stmt.setString(index++, qso.getBand());
        stmt.setString(index++, qso.getSubMode());
        stmt.setString(index++, qso.getStationCallsign());
        setIntegerOrNull(stmt, index++, qso.getTxPwr());
        stmt.setString(index++, ValidUtils.getIfPresent(qso.getComment()));
        stmt.setString(index++, qso.getName());

        // Operator, references and serial numbers (7)
        stmt.setString(index++, qso.getOperator());
        stmt.setString(index++, qso.getPropMode());
        setIntegerOrNull(stmt, index++, qso.getXotaId());
        stmt.setString(index++, ValidUtils.getIfPresent(qso.getMyXotaRef()));
        stmt.setString(index++, ValidUtils.getIfPresent(qso.getXotaRef()));
        setIntegerOrNull(stmt, index++, qso.getSrx());
        setIntegerOrNull(stmt, index++, qso.getStx());

        // Exchange strings, location and own station details
        stmt.setString(index++, ValidUtils.getIfPresent(qso.getSrxString()));
        stmt.setString(index++, ValidUtils.getIfPresent(qso.getStxString()));
        stmt.setString(index++, qso.getQth());
        stmt.setString(index++, qso.getCountry());
        setIntegerOrNull(stmt, index++, qso.getCqz());
        setIntegerOrNull(stmt, index++, qso.getItuz());
        stmt.setString(index++, qso.getMyAntenna());
        stmt.setString(index++, qso.getMyRig());
        stmt.setString(index++, qso.getMyName());
        setIntegerOrNull(stmt, index++, qso.getMyItuZone());
        setIntegerOrNull(stmt, index++, qso.getMyCqZone());
        stmt.setString(index++, qso.getMyGridsquare());
        stmt.setString(index++, qso.getMyCountry());
        stmt.setString(index++, qso.getMyCity());
        setIntegerOrNull(stmt, index++, qso.getMyDxcc());
        setIntegerOrNull(stmt, index++, qso.getDxcc());
        setIntegerOrNull(stmt, index++, qso.getLotwUpload());
        setDateTimeOrNull(stmt, index++, qso.getLotwUploadDate());
        setIntegerOrNull(stmt, index++, qso.getQrzUpload());
        setDateTimeOrNull(stmt, index++, qso.getQrzUploadDate());
        setIntegerOrNull(stmt, index++, qso.getClublogUpload());
        setDateTimeOrNull(stmt, index++, qso.getClublogUploadDate());
        setIntegerOrNull(stmt, index++, qso.getHamawardUpload());
        setDateTimeOrNull(stmt, index++, qso.getHamawardUploadDate());

        // QSL information (2)
        setIntegerOrNull(stmt, index++, qso.getQslCard());
        setDateTimeOrNull(stmt, index++, qso.getQslCardDate());

        // Additional information (1)
        stmt.setString(index++, qso.getState());

        // Profile, activity and logbook keys (3)
        setIntegerOrNull(stmt, index++, qso.getProfileId());
        setLongOrNull(stmt, index++, qso.getActivityId());
        setLongOrNull(stmt, index++, qso.getLogbookId());

        // Callers bind their trailing timestamp, and for updates the ID, starting at this index.
        return index;
    }

    // ========== Utility Methods ==========

    /**
     * Gets the base parameter count used when building VALUES clauses.
     *
     * @return Base number of parameters
     */
    public int getParameterCount() {
        // buildValuesClause derives its placeholder count from this value, so it must track the
        // columns bound in setCommonParameters.
        return 53;
    }

    /**
     * Creates a placeholder string for a SQL VALUES clause based on parameter count.
     * Useful for building custom INSERT statements.
     *
     * @param includeId Whether to include ID parameter
     * @return SQL VALUES clause with appropriate placeholders (e.g., "(?, ?, ?, ...)")
     */
    public String buildValuesClause(boolean includeId) {
        // +1 for timestamps/updated_at and +1 for optional ID
        int count = getParameterCount() + (includeId ? 2 : 1);
        // The count is 53 + 1 = 54 without an ID and 55 with one, so the clause is never empty.
        String[] placeholders = new String[count];
        for (int i = 0; i < count; i++) {
            placeholders[i] = "?";
        }
        return "(" + String.join(", ", placeholders) + ")";
    }
}
