package uk.co.ralsavik.picondo.model.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.model.entity.Wwff;

/**
 * Access class for WWFF (World Wide Flora and Fauna) data persistence.
 * 
 * Provides CRUD operations for the {@link Wwff} entity.
 * Handles mapping between database rows and Java objects.
 */
public class WwffAccess extends AbstractAccess {

    private static final Logger LOGGER = LogManager.getLogger();

    /** SQL for inserting a new WWFF record */
    private static final String INSERT_SQL = 
            "INSERT INTO wwff (reference, status, name, program, dxcc, state, county, continent, iota, " +
            "iaru_locator, latitude, longitude, iucn_cat, valid_from, valid_to, notes, last_mod, " +
            "change_log, review_flag, special_flags, website, country, region, dxcc_enum, qso_count, last_act) " +
            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /** SQL for selecting all columns by reference */
    private static final String SELECT_BY_REFERENCE_SQL = 
            "SELECT reference, status, name, program, dxcc, state, county, continent, iota, " +
            "iaru_locator, latitude, longitude, iucn_cat, valid_from, valid_to, notes, last_mod, " +
            "change_log, review_flag, special_flags, website, country, region, dxcc_enum, qso_count, last_act " +
            "FROM wwff WHERE reference = ?";

    /** SQL for selecting all records */
    private static final String SELECT_ALL_SQL = 
            "SELECT reference, status, name, program, dxcc, state, county, continent, iota, " +
            "iaru_locator, latitude, longitude, iucn_cat, valid_from, valid_to, notes, last_mod, " +
            "change_log, review_flag, special_flags, website, country, region, dxcc_enum, qso_count, last_act " +
            "FROM wwff";

    /** SQL for updating a WWFF record */
    private static final String UPDATE_SQL = 
            "UPDATE wwff SET status = ?, name = ?, program = ?, dxcc = ?, state = ?, county = ?, " +
            "continent = ?, iota = ?, iaru_locator = ?, latitude = ?, longitude = ?, iucn_cat = ?, " +
            "valid_from = ?, valid_to = ?, notes = ?, last_mod = ?, change_log = ?, review_flag = ?, " +
            "special_flags = ?, website = ?, country = ?, region = ?, dxcc_enum = ?, qso_count = ?, " +
            "last_act = ? WHERE reference = ?";

    /** SQL for deleting a WWFF record */
    private static final String DELETE_SQL = 
            "DELETE FROM wwff WHERE reference = ?";

    /** SQL for deleting all WWFF records */
    private static final String DELETE_ALL_SQL = 
            "DELETE FROM wwff";

    /**
     * Create a new WWFF record in the database.
     * 
     * @param wwff The WWFF object to persist
     * @return True if successful, false otherwise
     */
    public boolean create(Wwff wwff) {
        // Each call opens its own connection and statement, and try-with-resources closes both on
        // every path, including when a getter below throws. Only SQLException is caught, so a null
        // wwff raises a NullPointerException to the caller instead of returning false.
        try (Connection conn = Access.getConnection();
             PreparedStatement stmt = conn.prepareStatement(INSERT_SQL)) {
            
            // Indices 1 to 26 follow the column order in INSERT_SQL exactly. Adding or reordering
            // a column means renumbering every setter after it.
            stmt.setString(1, wwff.getReference());
            stmt.setString(2, wwff.getStatus());
            stmt.setString(3, wwff.getName());
            stmt.setString(4, wwff.getProgram());
            stmt.setString(5, wwff.getDxcc());
            stmt.setString(6, wwff.getState());
            stmt.setString(7, wwff.getCounty());
            stmt.setString(8, wwff.getContinent());
            stmt.setString(9, wwff.getIota());
            stmt.setString(10, wwff.getIaruLocator());
            stmt.setDouble(11, wwff.getLatitude());
            stmt.setDouble(12, wwff.getLongitude());
            stmt.setString(13, wwff.getIucnCat());
            stmt.setString(14, wwff.getValidFrom());
            stmt.setString(15, wwff.getValidTo());
            stmt.setString(16, wwff.getNotes());
            stmt.setString(17, wwff.getLastMod());
            stmt.setString(18, wwff.getChangeLog());
            stmt.setInt(19, wwff.getReviewFlag());
            stmt.setString(20, wwff.getSpecialFlags());
            stmt.setString(21, wwff.getWebsite());
            stmt.setString(22, wwff.getCountry());
            stmt.setString(23, wwff.getRegion());
            // Handle dxcc_enum (Integer, nullable)
            if (wwff.getDxccEnum() != null) {
                // Binding through setInt would unbox the Integer and throw NullPointerException
                // when it is null, so null goes through setNull with an explicit SQL type instead.
                stmt.setInt(24, wwff.getDxccEnum());
            } else {
                stmt.setNull(24, java.sql.Types.INTEGER);
            }
            // Handle qso_count (Integer, nullable)
            if (wwff.getQsoCount() != null) {
                stmt.setInt(25, wwff.getQsoCount());
            } else {
                stmt.setNull(25, java.sql.Types.INTEGER);
            }
            stmt.setString(26, wwff.getLastAct());
            
            // False covers both a caught SQLException and an insert that affected no rows, and the
            // caller cannot tell them apart.
            return stmt.executeUpdate() > 0;
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * Create new record(s) from an SQL insert statement.
     * 
     * Executes a raw SQL INSERT statement string directly against the database.
     * Note: This method does not return database-generated keys.
     * 
     * @param sql The SQL insert statement string
     * @return True if successful, false otherwise
     */
    public boolean createFromSql(String sql) {
        // The string runs exactly as given, with no parameters bound, so any values must already
        // be written into it. It can hold any statement that executeUpdate accepts, not only an
        // INSERT.
        try (Connection conn = Access.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            // A statement that runs without error but touches zero rows also returns false here.
            return stmt.executeUpdate() > 0;
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * Find a WWFF record by its reference code.
     * 
     * @param reference The WWFF reference code
     * @return An Optional containing the WWFF if found, or empty Optional
     */
    public Optional<Wwff> findByReference(String reference) {
        try (Connection conn = Access.getConnection();
             PreparedStatement stmt = conn.prepareStatement(SELECT_BY_REFERENCE_SQL)) {
            
            stmt.setString(1, reference);
            
            try (ResultSet rs = stmt.executeQuery()) {
                // Only the first row is mapped. If reference were not unique, any further matches
                // would be silently ignored.
                if (rs.next()) {
                    return Optional.of(mapResultSetToWwff(rs));
                }
            }
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
        }
        
        // Empty means either no match or a logged SQLException. A null reference always ends here,
        // because "reference = NULL" is never true in SQL.
        return Optional.empty();
    }

    /**
     * Find all WWFF records.
     * 
     * @return List of all WWFF records
     */
    public List<Wwff> findAll() {
        List<Wwff> wwffList = new ArrayList<>();
        
        // The list is filled row by row, so a failure partway through the result set returns the
        // rows mapped so far rather than an empty list.
        try (Connection conn = Access.getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(SELECT_ALL_SQL)) {
            
            while (rs.next()) {
                wwffList.add(mapResultSetToWwff(rs));
            }
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
        }
        
        return wwffList;
    }

    /**
     * Update an existing WWFF record in the database.
     * 
     * @param wwff The WWFF object with updated values
     * @return True if successful, false otherwise
     */
    public boolean update(Wwff wwff) {
        try (Connection conn = Access.getConnection();
             PreparedStatement stmt = conn.prepareStatement(UPDATE_SQL)) {
            
            // Index 1 starts at status here, not reference. Reference is bound last, at 26, for
            // the WHERE clause, so every index is one lower than the matching column in create.
            stmt.setString(1, wwff.getStatus());
            stmt.setString(2, wwff.getName());
            stmt.setString(3, wwff.getProgram());
            stmt.setString(4, wwff.getDxcc());
            stmt.setString(5, wwff.getState());
            stmt.setString(6, wwff.getCounty());
            stmt.setString(7, wwff.getContinent());
            stmt.setString(8, wwff.getIota());
            stmt.setString(9, wwff.getIaruLocator());
            stmt.setDouble(10, wwff.getLatitude());
            stmt.setDouble(11, wwff.getLongitude());
            stmt.setString(12, wwff.getIucnCat());
            stmt.setString(13, wwff.getValidFrom());
            stmt.setString(14, wwff.getValidTo());
            stmt.setString(15, wwff.getNotes());
            stmt.setString(16, wwff.getLastMod());
            stmt.setString(17, wwff.getChangeLog());
            stmt.setInt(18, wwff.getReviewFlag());
            stmt.setString(19, wwff.getSpecialFlags());
            stmt.setString(20, wwff.getWebsite());
            stmt.setString(21, wwff.getCountry());
            stmt.setString(22, wwff.getRegion());
            // Handle dxcc_enum (Integer, nullable)
            if (wwff.getDxccEnum() != null) {
                stmt.setInt(23, wwff.getDxccEnum());
            } else {
                stmt.setNull(23, java.sql.Types.INTEGER);
            }
            // Handle qso_count (Integer, nullable)
            if (wwff.getQsoCount() != null) {
                stmt.setInt(24, wwff.getQsoCount());
            } else {
                stmt.setNull(24, java.sql.Types.INTEGER);
            }
            stmt.setString(25, wwff.getLastAct());
            stmt.setString(26, wwff.getReference());
            
            // False when no row has this reference. Update never inserts a missing record.
            return stmt.executeUpdate() > 0;
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * Delete a WWFF record from the database.
     * 
     * @param reference The WWFF reference code of the record to delete
     * @return True if successful, false otherwise
     */
    public boolean delete(String reference) {
        try (Connection conn = Access.getConnection();
             PreparedStatement stmt = conn.prepareStatement(DELETE_SQL)) {
            
            stmt.setString(1, reference);
            // Returns false when the reference does not exist, as well as on error.
            return stmt.executeUpdate() > 0;
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * Delete all WWFF records from the database.
     * 
     * @return True if successful, false otherwise
     */
    public boolean deleteAll() {
        try (Connection conn = Access.getConnection();
             PreparedStatement stmt = conn.prepareStatement(DELETE_ALL_SQL)) {
            // An already empty table affects zero rows, so this returns false even though the
            // table ends up empty as requested.
            return stmt.executeUpdate() > 0;
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * Find WWFF records by status.
     * 
     * @param status The status to search for
     * @return List of matching WWFF records
     */
    public List<Wwff> findByStatus(String status) {
        List<Wwff> wwffList = new ArrayList<>();
        // The mapper reads every column by name. Any query passed to it must select all 26
        // columns, or the first missing name throws SQLException and the method returns what it
        // has collected.
        String sql = "SELECT reference, status, name, program, dxcc, state, county, continent, iota, " +
                     "iaru_locator, latitude, longitude, iucn_cat, valid_from, valid_to, notes, last_mod, " +
                     "change_log, review_flag, special_flags, website, country, region, dxcc_enum, qso_count, last_act " +
                     "FROM wwff WHERE status = ?";
        
        try (Connection conn = Access.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            
            // A null status matches nothing, because "status = NULL" is never true. The same holds
            // for the other equality finders below.
            stmt.setString(1, status);
            
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    wwffList.add(mapResultSetToWwff(rs));
                }
            }
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
        }
        
        return wwffList;
    }

    /**
     * Find WWFF records by DXCC code.
     * 
     * @param dxcc The DXCC code to search for
     * @return List of matching WWFF records
     */
    public List<Wwff> findByDxcc(String dxcc) {
        List<Wwff> wwffList = new ArrayList<>();
        String sql = "SELECT reference, status, name, program, dxcc, state, county, continent, iota, " +
                     "iaru_locator, latitude, longitude, iucn_cat, valid_from, valid_to, notes, last_mod, " +
                     "change_log, review_flag, special_flags, website, country, region, dxcc_enum, qso_count, last_act " +
                     "FROM wwff WHERE dxcc = ?";
        
        try (Connection conn = Access.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            
            stmt.setString(1, dxcc);
            
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    wwffList.add(mapResultSetToWwff(rs));
                }
            }
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
        }
        
        return wwffList;
    }

    /**
     * Find WWFF records by continent.
     * 
     * @param continent The continent to search for
     * @return List of matching WWFF records
     */
    public List<Wwff> findByContinent(String continent) {
        List<Wwff> wwffList = new ArrayList<>();
        String sql = "SELECT reference, status, name, program, dxcc, state, county, continent, iota, " +
                     "iaru_locator, latitude, longitude, iucn_cat, valid_from, valid_to, notes, last_mod, " +
                     "change_log, review_flag, special_flags, website, country, region, dxcc_enum, qso_count, last_act " +
                     "FROM wwff WHERE continent = ?";
        
        try (Connection conn = Access.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            
            stmt.setString(1, continent);
            
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    wwffList.add(mapResultSetToWwff(rs));
                }
            }
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
        }
        
        return wwffList;
    }

    /**
     * Find WWFF records by country name.
     * 
     * @param country The country name to search for
     * @return List of matching WWFF records
     */
    public List<Wwff> findByCountry(String country) {
        List<Wwff> wwffList = new ArrayList<>();
        String sql = "SELECT reference, status, name, program, dxcc, state, county, continent, iota, " +
                     "iaru_locator, latitude, longitude, iucn_cat, valid_from, valid_to, notes, last_mod, " +
                     "change_log, review_flag, special_flags, website, country, region, dxcc_enum, qso_count, last_act " +
                     "FROM wwff WHERE country = ?";
        
        try (Connection conn = Access.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            
            stmt.setString(1, country);
            
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    wwffList.add(mapResultSetToWwff(rs));
                }
            }
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
        }
        
        return wwffList;
    }

    /**
     * Find WWFF records by name (partial match using LIKE).
     * 
     * @param namePattern The name fragment to search for
     * @return List of matching WWFF records
     */
    public List<Wwff> findByNameLike(String namePattern) {
        List<Wwff> wwffList = new ArrayList<>();
        String sql = "SELECT reference, status, name, program, dxcc, state, county, continent, iota, " +
                     "iaru_locator, latitude, longitude, iucn_cat, valid_from, valid_to, notes, last_mod, " +
                     "change_log, review_flag, special_flags, website, country, region, dxcc_enum, qso_count, last_act " +
                     "FROM wwff WHERE name LIKE ?";
        
        try (Connection conn = Access.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            
            // The fragment is wrapped in wildcards, so "Park" matches "Old Park Wood". A "%" or
            // "_" inside namePattern also acts as a wildcard. An empty fragment gives "%%", which
            // matches every non-null name. A null fragment becomes the literal text "%null%".
            stmt.setString(1, "%" + namePattern + "%");
            
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    wwffList.add(mapResultSetToWwff(rs));
                }
            }
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
        }
        
        return wwffList;
    }

    /**
     * Find WWFF records flagged for review.
     * 
     * @return List of WWFF records needing review
     */
    public List<Wwff> findNeedingReview() {
        List<Wwff> wwffList = new ArrayList<>();
        // Only rows where review_flag is exactly 1 are returned. Any other non-zero value is
        // treated as not flagged.
        String sql = "SELECT reference, status, name, program, dxcc, state, county, continent, iota, " +
                     "iaru_locator, latitude, longitude, iucn_cat, valid_from, valid_to, notes, last_mod, " +
                     "change_log, review_flag, special_flags, website, country, region, dxcc_enum, qso_count, last_act " +
                     "FROM wwff WHERE review_flag = 1";
        
        try (Connection conn = Access.getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            
            while (rs.next()) {
                wwffList.add(mapResultSetToWwff(rs));
            }
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
        }
        
        return wwffList;
    }

    /**
     * Find WWFF records with QSO activity.
     * 
     * @return List of WWFF records with QSO activity, ordered by QSO count descending
     */
    public List<Wwff> findWithActivity() {
        List<Wwff> wwffList = new ArrayList<>();
        // Rows with a NULL qso_count are excluded, since "NULL > 0" is not true. Rows with 0 are
        // excluded too.
        String sql = "SELECT reference, status, name, program, dxcc, state, county, continent, iota, " +
                     "iaru_locator, latitude, longitude, iucn_cat, valid_from, valid_to, notes, last_mod, " +
                     "change_log, review_flag, special_flags, website, country, region, dxcc_enum, qso_count, last_act " +
                     "FROM wwff WHERE qso_count > 0 ORDER BY qso_count DESC";
        
        try (Connection conn = Access.getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            
            while (rs.next()) {
                wwffList.add(mapResultSetToWwff(rs));
            }
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
        }
        
        return wwffList;
    }

    /**
     * Count all WWFF records.
     * 
     * @return The total number of WWFF records
     */
    public long count() {
        String sql = "SELECT COUNT(*) FROM wwff";
        
        try (Connection conn = Access.getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            
            if (rs.next()) {
                return rs.getLong(1);
            }
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
        }
        
        // Zero is returned on error as well as for an empty table, so callers cannot tell the two
        // apart.
        return 0;
    }

    /**
     * Check if a WWFF reference exists in the database.
     * 
     * @param reference The WWFF reference code to check
     * @return True if the reference exists, false otherwise
     */
    public boolean exists(String reference) {
        String sql = "SELECT 1 FROM wwff WHERE reference = ?";
        
        try (Connection conn = Access.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            
            stmt.setString(1, reference);
            
            try (ResultSet rs = stmt.executeQuery()) {
                // Only the presence of a row matters. The selected constant 1 is never read.
                return rs.next();
            }
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
        }
        
        // A failed query reports the reference as absent.
        return false;
    }

    /**
     * Map a ResultSet row to a Wwff object.
     * 
     * @param rs The ResultSet positioned at the current row
     * @return A populated Wwff object
     * @throws SQLException If a database access error occurs
     */
    private Wwff mapResultSetToWwff(ResultSet rs) throws SQLException {
        Wwff wwff = new Wwff();
        wwff.setReference(rs.getString("reference"));
        wwff.setStatus(rs.getString("status"));
        wwff.setName(rs.getString("name"));
        wwff.setProgram(rs.getString("program"));
        wwff.setDxcc(rs.getString("dxcc"));
        wwff.setState(rs.getString("state"));
        wwff.setCounty(rs.getString("county"));
        wwff.setContinent(rs.getString("continent"));
        wwff.setIota(rs.getString("iota"));
        wwff.setIaruLocator(rs.getString("iaru_locator"));
        // getDouble returns 0.0 for SQL NULL, so a missing coordinate comes back as 0.0 rather
        // than null.
        wwff.setLatitude(rs.getDouble("latitude"));
        wwff.setLongitude(rs.getDouble("longitude"));
        wwff.setIucnCat(rs.getString("iucn_cat"));
        wwff.setValidFrom(rs.getString("valid_from"));
        wwff.setValidTo(rs.getString("valid_to"));
        wwff.setNotes(rs.getString("notes"));
        wwff.setLastMod(rs.getString("last_mod"));
        wwff.setChangeLog(rs.getString("change_log"));
        // A NULL review_flag is read as 0, the same as an unflagged record.
        wwff.setReviewFlag(rs.getInt("review_flag"));
        wwff.setSpecialFlags(rs.getString("special_flags"));
        wwff.setWebsite(rs.getString("website"));
        wwff.setCountry(rs.getString("country"));
        wwff.setRegion(rs.getString("region"));
        // Handle dxcc_enum (nullable Integer)
        int dxccEnum = rs.getInt("dxcc_enum");
        // getInt returns 0 for SQL NULL. wasNull reports only on the most recent getter, so it
        // must be checked before the next column is read. Otherwise a stored 0 and NULL become
        // indistinguishable.
        wwff.setDxccEnum(rs.wasNull() ? null : dxccEnum);
        // Handle qso_count (nullable Integer)
        int qsoCount = rs.getInt("qso_count");
        // Same ordering rule: wasNull here refers to qso_count only because nothing is read
        // between the two calls.
        wwff.setQsoCount(rs.wasNull() ? null : qsoCount);
        wwff.setLastAct(rs.getString("last_act"));
        return wwff;
    }
}
