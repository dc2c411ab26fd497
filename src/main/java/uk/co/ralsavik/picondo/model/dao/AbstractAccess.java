/*
 * Converts nullable Java date, time and whole-number values to and from JDBC columns and
 * parameters, for subclasses that read and write rows. Dates and times are stored as text: readers
 * parse the column string with a formatter, and writers format with the same formatter, so a
 * written value reads back unchanged. Each reader checks wasNull right after fetching the column,
 * and each writer binds a typed SQL NULL when given null.
 */
package uk.co.ralsavik.picondo.model.dao;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import uk.co.ralsavik.picondo.model.util.TimeUtils;

public abstract class AbstractAccess {

    protected LocalDateTime getDateTimeOrNull(ResultSet rs, String columnName) throws SQLException {
        String value = rs.getString(columnName);
        // wasNull must follow the getString call on the same column, so a NULL column yields null
        // instead of being parsed. Text that does not match the formatter throws a
        // DateTimeParseException.
        return rs.wasNull() ? null : LocalDateTime.parse(value, TimeUtils.isoDateTimeFormatter);
    }
    protected LocalDate getDateOrNull(ResultSet rs, String columnName) throws SQLException {
        String value = rs.getString(columnName);
        return rs.wasNull() ? null : LocalDate.parse(value, DateTimeFormatter.ISO_LOCAL_DATE);
    }
    protected LocalTime getTimeOrNull(ResultSet rs, String columnName) throws SQLException {
        String value = rs.getString(columnName);
        return rs.wasNull() ? null : LocalTime.parse(value, TimeUtils.fullTimeFormatter);
    }

    protected void setDateOrNull(PreparedStatement stmt, int parameterIndex, LocalDate value) throws SQLException {
        if (value == null) {
            // The NULL is typed VARCHAR because dates are bound as text in the non-null branch.
            stmt.setNull(parameterIndex, Types.VARCHAR);
        } else {
            stmt.setString(parameterIndex, DateTimeFormatter.ISO_LOCAL_DATE.format(value));
        }
    }
    protected void setDateTimeOrNull(PreparedStatement stmt, int parameterIndex, LocalDateTime value) throws SQLException {
        if (value == null) {
            stmt.setNull(parameterIndex, Types.VARCHAR);
        } else {
            stmt.setString(parameterIndex, TimeUtils.isoDateTimeFormatter.format(value));
        }
    }
    protected void setTimeOrNull(PreparedStatement stmt, int parameterIndex, LocalTime value) throws SQLException {
        if (value == null) {
            stmt.setNull(parameterIndex, Types.VARCHAR);
        } else {
            stmt.setString(parameterIndex, TimeUtils.fullTimeFormatter.format(value));
        }
    }

    protected Integer getIntegerOrNull(ResultSet rs, String columnName) throws SQLException {
        // getInt returns 0 for SQL NULL, so only wasNull tells a stored 0 from NULL: a NULL column
        // gives null, and a stored 0 gives 0.
        int value = rs.getInt(columnName);
        return rs.wasNull() ? null : value;
    }
    protected Long getLongOrNull(ResultSet rs, String columnName) throws SQLException {
        long value = rs.getLong(columnName);
        return rs.wasNull() ? null : value;
    }

    protected void setIntegerOrNull(PreparedStatement stmt, int parameterIndex, Integer value) throws SQLException {
        if (value == null) {
            // This explicit branch is needed because unboxing a null Integer for setInt would
            // throw a NullPointerException.
            stmt.setNull(parameterIndex, Types.INTEGER);
        } else {
            stmt.setInt(parameterIndex, value);
        }
    }
    protected void setLongOrNull(PreparedStatement stmt, int parameterIndex, Long value) throws SQLException {
        if (value == null) {
            stmt.setNull(parameterIndex, Types.BIGINT);
        } else {
            stmt.setLong(parameterIndex, value);
        }
    }

}
