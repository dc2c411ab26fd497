/*
 * Stores and loads contest rows through JDBC, taking a connection from Access.getConnection for
 * each call and closing it when the call ends. Writes go through create and update, which first
 * turn the contest's ContestOptions into JSON in its options field and then bind the columns in
 * one fixed order. Every read ends in mapResultSetToContest, which parses that JSON back into
 * ContestOptions. Timestamps are kept as text that is written and parsed with
 * TimeUtils.isoDateTimeFormatter, so both sides must keep using that same formatter. create logs
 * any failure and returns 0, while the other methods let SQLException reach the caller.
 */
package uk.co.ralsavik.picondo.model.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.model.entity.Contest;
import uk.co.ralsavik.picondo.model.pojo.ContestOptions;
import uk.co.ralsavik.picondo.model.util.TimeUtils;

public class ContestAccess extends AbstractAccess {

	private static final Logger LOGGER = LogManager.getLogger();
	
	/**
	 * Inserts one contest and returns its generated id. It returns 0 when no row or key comes
	 * back, or when any exception is thrown, which is logged and not rethrown. A positive id on
	 * the contest is written explicitly; a null, zero or negative id leaves the id column to the
	 * database. The passed contest is changed, because its options field is overwritten with the
	 * JSON form.
	 */
	public long create(Contest contest) throws SQLException {
        String sql = """
            INSERT INTO contest (contest_type_id, operator, band, power, mode,
                                 overlay, station, assisted, time_category, transmitter,
                                 operators, soapbox, options, certificate, claimed_score,
                                 club, location, address, off_time, created_at)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """;

		// This variant has 21 placeholders with id first, so the binding below must add the same
		// leading parameter under the same test, or every later value shifts into the wrong
		// column.
		if ( contest.getId() != null && contest.getId() > 0 ) {
	        sql = """
	                INSERT INTO contest (id, contest_type_id, operator, band, power, mode,
	                                     overlay, station, assisted, time_category, transmitter,
	                                     operators, soapbox, options, certificate, claimed_score,
	                                     club, location, address, off_time, created_at)
	                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
	        	""";
		}
		
		// Serialize the ContestOptions to JSON for storage
		contest.setOptions(ContestOptions.toJson(contest.getContestOptions()));
		
        try (Connection conn = Access.getConnection();
            PreparedStatement stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {

        	// Placeholder indexes start at 1. Without an id, options is the 13th value and
        	// created_at the 20th; with an explicit id, each moves up one, to 14 and 21.
        	int count = 1;
        	
    		if ( contest.getId() != null && contest.getId() > 0 ) {
    			stmt.setLong(count++, contest.getId());
    		}

    		stmt.setString(count++, contest.getContestTypeId());
            stmt.setString(count++, contest.getOperator());
            stmt.setString(count++, contest.getBand());
            stmt.setString(count++, contest.getPower());
            stmt.setString(count++, contest.getMode());
            stmt.setString(count++, contest.getOverlay());
            stmt.setString(count++, contest.getStation());
            stmt.setString(count++, contest.getAssisted());
            stmt.setString(count++, contest.getTimeCategory());
            stmt.setString(count++, contest.getTransmitter());
            stmt.setString(count++, contest.getOperators());
            stmt.setString(count++, contest.getSoapbox());
            stmt.setString(count++, contest.getOptions());
            // Certificate and claimed score go through the AbstractAccess helper instead of
            // setString; they are the only non-text values bound here apart from id.
            setIntegerOrNull(stmt, count++, contest.getCertificate());
            setIntegerOrNull(stmt, count++, contest.getClaimedScore());
            stmt.setString(count++, contest.getClub());
            stmt.setString(count++, contest.getLocation());
            stmt.setString(count++, contest.getAddress());
            stmt.setString(count++, contest.getOfftime());

            // This is the last placeholder, so count is not incremented. A set createdAt, or else
            // the current UTC time, is formatted with the same formatter the read path parses with.
            stmt.setString(count, contest.getCreatedAt() != null ? 
                TimeUtils.isoDateTimeFormatter.format(contest.getCreatedAt()) : 
                TimeUtils.isoDateTimeFormatter.format(java.time.LocalDateTime.now(java.time.ZoneOffset.UTC)));

            // Generated keys are read only when the insert reports at least one row, and only the
            // first column of the first key row is returned.
            int affectedRows = stmt.executeUpdate();
            if (affectedRows > 0) {
                try (ResultSet generatedKeys = stmt.getGeneratedKeys()) {
                    if (generatedKeys.next()) {
                        return generatedKeys.getLong(1);
                    }
                }
            }
        } catch ( Exception e ) {
        	LOGGER.error( e );
        }
        return 0; 
    }

	/**
	 * Returns the contest with this id, or empty when none matches. The id is bound with setLong,
	 * so a null id fails on unboxing before the query runs.
	 */
	public Optional<Contest> read(Long id) throws SQLException {
        String sql = "SELECT * FROM contest WHERE id = ?";
        try (Connection conn = Access.getConnection();
            PreparedStatement stmt = conn.prepareStatement(sql)) {    
            stmt.setLong(1, id);    
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return Optional.of(mapResultSetToContest(rs));  
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Picks the one contest of this type with the greatest created_at, as the database compares
     * that text column; it is empty when the type has no contests.
     */
    public Optional<Contest> readLatestByContestType(String contestTypeId) throws SQLException {
        String sql = "SELECT * FROM contest WHERE contest_type_id = ? ORDER BY created_at DESC LIMIT 1";
        try (Connection conn = Access.getConnection();
            PreparedStatement stmt = conn.prepareStatement(sql)) {    
            stmt.setString(1, contestTypeId);    
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return Optional.of(mapResultSetToContest(rs));  
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Returns every contest, newest created_at first; an empty table gives an empty list, never
     * null.
     */
    public List<Contest> findAll() throws SQLException {
        String sql = "SELECT * FROM contest ORDER BY created_at DESC";
        List<Contest> contests = new ArrayList<>();
        try (Connection conn = Access.getConnection();
            Statement stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                contests.add(mapResultSetToContest(rs));
            }
        }
        return contests;
    }

    /**
     * Overwrites every stored column of the row with a matching id, stamps updated_at with the
     * current UTC time and leaves created_at untouched. The update count is ignored, so a missing
     * row goes unreported. Like create, it replaces the contest's options field with the JSON
     * form.
     */
    public void update(Contest contest) throws SQLException {
        String sql = """
            UPDATE contest
            SET contest_type_id = ?, operator = ?, band = ?, power = ?, mode = ?,
                overlay = ?, station = ?, assisted = ?, time_category = ?,
                transmitter = ?, operators = ?, soapbox = ?, options = ?,
                certificate = ?, claimed_score = ?, club = ?, location = ?,
                address = ?, off_time = ?, updated_at = ?
            WHERE id = ?
            """;
        
		// Serialize the ContestOptions to JSON for storage
		contest.setOptions(ContestOptions.toJson(contest.getContestOptions()));
        
        try (Connection conn = Access.getConnection();
            PreparedStatement stmt = conn.prepareStatement(sql)) {
            int count = 1;            
            stmt.setString(count++, contest.getContestTypeId());
            stmt.setString(count++, contest.getOperator());
            stmt.setString(count++, contest.getBand());
            stmt.setString(count++, contest.getPower());
            stmt.setString(count++, contest.getMode());
            stmt.setString(count++, contest.getOverlay());
            stmt.setString(count++, contest.getStation());
            stmt.setString(count++, contest.getAssisted());
            stmt.setString(count++, contest.getTimeCategory());
            stmt.setString(count++, contest.getTransmitter());
            stmt.setString(count++, contest.getOperators());
            stmt.setString(count++, contest.getSoapbox());
            stmt.setString(count++, contest.getOptions());
            setIntegerOrNull(stmt, count++, contest.getCertificate());
            setIntegerOrNull(stmt, count++, contest.getClaimedScore());
            stmt.setString(count++, contest.getClub());
            stmt.setString(count++, contest.getLocation());
            stmt.setString(count++, contest.getAddress());
            stmt.setString(count++, contest.getOfftime());
            stmt.setString(count++, TimeUtils.isoDateTimeFormatter.format(java.time.LocalDateTime.now(java.time.ZoneOffset.UTC)));
            // The id is the 21st and last placeholder, after the 20 SET values.
            stmt.setLong(count, contest.getId());
            stmt.executeUpdate();
        }
    }

    /**
     * True only if at least one row with this id was removed.
     */
    public boolean delete(Long id) throws SQLException {
        String sql = "DELETE FROM contest WHERE id = ?";
        try (Connection conn = Access.getConnection();
            PreparedStatement stmt = conn.prepareStatement(sql)) {
            setLongOrNull(stmt, 1, id);
            return stmt.executeUpdate() > 0;
        }
    }
    
    /**
     * Empties the contest table and returns true whenever the statement completes, even if the
     * table was already empty.
     */
    public boolean deleteAll() throws SQLException {
        String sql = "DELETE FROM contest";
        try (Connection conn = Access.getConnection();
                PreparedStatement stmt = conn.prepareStatement(sql)) {
        		stmt.executeUpdate();
        		return true;
        }
    }    

    /**
     * Fetches only the type column. The id arrives as a String and is bound with setString, so the
     * database compares it with the id column.
     */
    public Optional<String> getContestTypeId(String contestId) throws SQLException {
        String sql = "SELECT contest_type_id FROM contest WHERE id = ?";
        try (Connection conn = Access.getConnection();
            PreparedStatement stmt = conn.prepareStatement(sql)) {  
            stmt.setString(1, contestId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return Optional.of(rs.getString("contest_type_id"));
                }
            }
        }
        return Optional.empty();
    }

    /**
     * COUNT always gives one row, so the result rests on the count being above zero.
     */
    public boolean exists(String id) throws SQLException {
        String sql = "SELECT COUNT(*) FROM contest WHERE id = ?";
        try (Connection conn = Access.getConnection();
            PreparedStatement stmt = conn.prepareStatement(sql)) {
            
            stmt.setString(1, id);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() && rs.getInt(1) > 0;
            }
        }
    }
    
    /**
     * Same order as findAll, restricted to one contest type; no match gives an empty list.
     */
    public List<Contest> findByContestTypeId(String contestTypeId) throws SQLException {
        String sql = "SELECT * FROM contest WHERE contest_type_id = ? ORDER BY created_at DESC";
        List<Contest> contests = new ArrayList<>();
        
        try (Connection conn = Access.getConnection();
            PreparedStatement stmt = conn.prepareStatement(sql)) {
            
            stmt.setString(1, contestTypeId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    contests.add(mapResultSetToContest(rs));
                }
            }
        }
        return contests;
    }

    /**
     * Builds a Contest from the current row, including the parsed ContestOptions and both
     * timestamps.
     */
    private Contest mapResultSetToContest(ResultSet rs) throws SQLException {
        Contest contest = new Contest();
        contest.setId(rs.getLong("id"));
        contest.setContestTypeId(rs.getString("contest_type_id"));
        contest.setOperator(rs.getString("operator"));
        contest.setBand(rs.getString("band"));
        contest.setPower(rs.getString("power"));
        contest.setMode(rs.getString("mode"));
        contest.setOverlay(rs.getString("overlay"));
        contest.setStation(rs.getString("station"));
        contest.setAssisted(rs.getString("assisted"));
        contest.setTimeCategory(rs.getString("time_category"));
        contest.setTransmitter(rs.getString("transmitter"));
        contest.setOperators(rs.getString("operators"));
        contest.setSoapbox(rs.getString("soapbox"));
        contest.setOptions(rs.getString("options"));
        // getInt returns 0 for SQL NULL, so any value not above zero reads back as null. A stored
        // 0 or NULL certificate both become null, while 57 stays 57; claimed score follows the
        // same rule.
        int certificate = rs.getInt("certificate");
        contest.setCertificate(certificate > 0 ? certificate : null);
        int claimedScore = rs.getInt("claimed_score");
        contest.setClaimedScore(claimedScore > 0 ? claimedScore : null);
        contest.setClub(rs.getString("club"));
        contest.setLocation(rs.getString("location"));
        contest.setAddress(rs.getString("address"));
        contest.setOfftime(rs.getString("off_time"));
        // This runs after setOptions, so the parsed options always match the JSON just read from
        // the row.
        contest.setContestOptions( ContestOptions.fromJson(contest.getOptions()));        
        // Each timestamp stays unset when the column is NULL. Text that does not fit the
        // isoDateTimeFormatter layout makes parse throw DateTimeParseException.
        String createdAt = rs.getString("created_at");
        if (createdAt != null) {
            contest.setCreatedAt(LocalDateTime.parse(createdAt, TimeUtils.isoDateTimeFormatter));
        }
        String updatedAt = rs.getString("updated_at");
        if (updatedAt != null) {
            contest.setUpdatedAt(LocalDateTime.parse(updatedAt, TimeUtils.isoDateTimeFormatter));
        }
        return contest;
    }

}
