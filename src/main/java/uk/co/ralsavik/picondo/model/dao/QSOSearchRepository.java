package uk.co.ralsavik.picondo.model.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.model.entity.QSO;
import uk.co.ralsavik.picondo.model.err.AppException;
import uk.co.ralsavik.picondo.model.pojo.ModeSubmode;
import uk.co.ralsavik.picondo.model.util.ModeUtils;
import uk.co.ralsavik.picondo.model.util.PreferUtils;

/**
 * Repository for QSO search and query operations:
 * - Distinct values queries (countries, modes, bands)
 * - Logbook-based queries
 * - Multi-criteria search with dynamic SQL building
 * - Limit enforcement based on user preferences
 *
 * This class is focused solely on read operations that return
 * multiple entities or aggregated data.
 *
 */
public class QSOSearchRepository extends AbstractAccess {

    private static final Logger LOGGER = LogManager.getLogger();

    private final QSORowMapper rowMapper;
    private final boolean limitOn;
    private final int limitMax;

    public QSOSearchRepository() {
        this.rowMapper = new QSORowMapper();
        // Both preferences are read once here, so a change to them after construction does not
        // affect this instance.
        this.limitOn = PreferUtils.getBool("QSO_LIMIT_ON");
        this.limitMax = PreferUtils.getInt("QSO_LIMIT_MAX");
    }
    
    // ========== Distinct Value Queries ==========

    /**
     * Finds all distinct countries from the QSO table.
     * Used to populate dropdown selections.
     *
     * @return List of distinct country names, sorted alphabetically
     * @throws AppException if query fails
     */
    public List<String> findDistinctCountries() {
        // Rows with no country are left out, so the list never holds a null entry.
        final String sql = "SELECT DISTINCT(country) FROM qso WHERE country NOT NULL ORDER BY country ASC";

        try (Connection conn = Access.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {

            List<String> countries = new ArrayList<>();
            while (rs.next()) {
                countries.add(rs.getString("country"));
            }
            
            return countries;
        } catch (SQLException e) {
            LOGGER.error("Failed to find distinct countries", e);
            throw new AppException("Error finding distinct countries", e);
        }
    }

    /**
     * Finds all distinct modes and submodes from the QSO table.
     * Uses UNION to combine both types of values in a single query.
     * Used to populate mode dropdown selections.
     *
     * @return List of distinct mode/submode values, sorted alphabetically
     * @throws AppException if query fails
     */
    public List<String> findDistinctModes() {
        // A row contributes its mode only when it has no submode, otherwise its submode. For
        // example, a row with mode SSB and submode USB adds USB, and a row with CW and no submode
        // adds CW. UNION also drops values found by both halves, and ORDER BY sorts the combined
        // result.
        final String sql = "SELECT DISTINCT mode AS value\n" +
                          "FROM qso\n" +
                          "WHERE sub_mode IS NULL\n" +
                          "UNION\n" +
                          "SELECT DISTINCT sub_mode AS value\n" +
                          "FROM qso\n" +
                          "WHERE sub_mode IS NOT NULL\n" +
                          "ORDER BY value ASC\n";

        try (Connection conn = Access.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {

            List<String> modes = new ArrayList<>();
            while (rs.next()) {
                modes.add(rs.getString("value"));
            }

            return modes;
        } catch (SQLException e) {
            LOGGER.error("Failed to find distinct modes", e);
            throw new AppException("Error finding distinct modes", e);
        }
    }

    /**
     * Finds all distinct bands from the QSO table.
     * Used to populate band dropdown selections.
     *
     * @return List of distinct band values, sorted alphabetically
     * @throws AppException if query fails
     */
    public List<String> findDistinctBands() {
        final String sql = "SELECT DISTINCT(band) FROM qso ORDER BY band ASC";

        try (Connection conn = Access.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {

            List<String> bands = new ArrayList<>();
            while (rs.next()) {
                bands.add(rs.getString("band"));
            }

            return bands;
        } catch (SQLException e) {
            LOGGER.error("Failed to find distinct bands", e);
            throw new AppException("Error finding distinct bands", e);
        }
    }

    // ========== Limit Management ==========

    /**
     * Applies limit constraints to a SQL query if limiting is enabled.
     * The applied limit retains the most recent QSOs, but orders them ASC.
     * If limiting is disabled, orders by date ASC, time ASC.
     *
     * @param baseQuery The base SQL query without ORDER BY clause
     * @return SQL query with limit and appropriate ORDER BY applied
     */
    private String applyLimitsIfRequired(String baseQuery) {
        // With limiting off, no row cap applies even when the caller asked for one. With it on,
        // the inner query keeps the newest limitMax rows and the outer query sorts them back to
        // ascending. The sort key strips date dashes and time colons, then pads the time to six
        // digits, so '1430' becomes '143000' and ranks with '14:30:15' as '143015'. A limitMax of
        // 0 returns no rows.
        if (!limitOn) {
            return baseQuery + " ORDER BY qso_date ASC, time_on ASC";
        }

        // Handle odd date/time values and ensure most recent records are retained in limit
        return String.format(
                "SELECT * FROM (%s ORDER BY replace(qso_date, '-', '') || " +
                "substr(replace(time_on, ':', '') || '000000', 1, 6) DESC " +
                "LIMIT %d) ORDER BY qso_date ASC, time_on ASC",
                baseQuery,
                limitMax
        );
    }

    // ========== Logbook Queries ==========

    /**
     * Finds all QSOs associated with a specific logbook, without applying limits.
     *
     * @param logbookId The logbook ID
     * @return List of QSOs in the logbook, ordered by date and time
     * @throws AppException if query fails
     */
    public List<QSO> findByLogbookId(long logbookId) {
        return findByLogbookId(logbookId, false);
    }
    
    /**
     * Finds all QSOs associated with a specific logbook with optional limiting.
     *
     * @param logbookId The logbook ID
     * @param limit If true, applies the preference-based limit (when enabled)
     * @return List of QSOs in the logbook, ordered by date and time
     * @throws AppException if query fails
     */
    public List<QSO> findByLogbookId(long logbookId, boolean limit) {
        // Non-positive IDs never reach the database, and the caller gets a new empty list it may
        // modify.
        if (logbookId <= 0) {
            LOGGER.warn("Invalid logbook ID provided: {}", logbookId);
            return new ArrayList<>();
        }

        String sql;
        // The flag only allows limiting. applyLimitsIfRequired still checks the QSO_LIMIT_ON
        // preference.
        if (limit) {    
            sql = applyLimitsIfRequired("SELECT * FROM qso WHERE logbook_id = ?");
        } else {
            // Uses the same ascending order as the limited path, so callers see one ordering
            // either way.
            sql = "SELECT * FROM qso WHERE logbook_id = ? ORDER BY qso_date ASC, time_on ASC";
        }

        try (Connection conn = Access.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setLong(1, logbookId);

            try (ResultSet rs = stmt.executeQuery()) {
                // search maps rows with mapRows instead. This path uses the error-tolerant mapper.
                return rowMapper.mapRowsWithErrorTolerance(rs);
            }
        } catch (SQLException e) {
            LOGGER.error("Error finding QSOs by logbook ID {}", logbookId, e);
            throw new AppException("Error finding QSOs by logbook ID", e);
        }
    }
    
    // ========== Search Operations ==========

    /**
     * Finds QSOs matching the specified search criteria.
     * Builds the query based on SearchType:
     * - CALLSIGN: Uppercase transformation with portable callsign patterns
     * - COMMENT/NAME: Case-insensitive LIKE wildcard search
     * - BAND/MODE/COUNTRY: Direct field comparison
     * - XOTA_REF/MY_XOTA_REF: LIKE search on hunter (xota_ref) or activation (my_xota_ref) field
     * - CONTEST: LIKE search on the contest type description
     * - Optional date range support via SearchCriteria
     *
     * @param criteria Search criteria with searchType, search value, startDate, and optional endDate
     * @return List of matching QSO entities
     * @throws AppException if search fails
     */
    public List<QSO> search(SearchCriteria criteria) {
        // Unlike findByLogbookId, bad input throws here instead of returning an empty list.
        if (criteria == null || !criteria.isValid()) {
            throw new AppException("Invalid search criteria: " + criteria);
        }

        SearchCriteria.SearchType searchType = criteria.getSearchType();
        boolean hasDateRange = criteria.hasDateRange();

        LOGGER.debug("Executing search: {}", criteria);

        SQLBuilder builder = new SQLBuilder();

        // Build SELECT clause based on search type
        if (searchType != null) {
            // Each builder must add its parameters in the order its placeholders appear in the
            // SQL, because SQLBuilder binds them by position.
            switch (searchType) {
                case CALLSIGN:
                    buildCallsignSearch(builder, criteria, hasDateRange);
                    break;
                case CONTEST:
                    buildContestSearch(builder, criteria, hasDateRange);
                    break;
                case COMMENT:
                    buildCommentSearch(builder, criteria, hasDateRange);
                    break;
                case NAME:
                    buildNameSearch(builder, criteria, hasDateRange);
                    break;
                case BAND:
                    buildBandSearch(builder, criteria, hasDateRange);
                    break;
                case MODE:
                    buildModeSearch(builder, criteria, hasDateRange);
                    break;
                case COUNTRY:
                    buildCountrySearch(builder, criteria, hasDateRange);
                    break;
                case XOTA_REF:
                    buildXotaRefSearch(builder, criteria, hasDateRange, false);
                    break;
                case MY_XOTA_REF:
                    buildXotaRefSearch(builder, criteria, hasDateRange, true);
                    break;
                // An unmatched type, or no type and no date range, leaves the builder empty.
                // Preparing the resulting SQL, which has no SELECT, then fails and is reported as
                // AppException.
                default:
                    break;
            }
        } else if (hasDateRange) {
            // Date-only search
            buildDateRangeOnlySearch(builder, criteria);
        }

        // Apply limits if required (this adds ORDER BY clause)
        String sql = applyLimitsIfRequired(builder.getSql());

        try (Connection conn = Access.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            // Must come after prepareStatement on the final SQL. Wrapping by applyLimitsIfRequired
            // adds no placeholders, so positions are unchanged.
            builder.setParameters(stmt);

            LOGGER.debug("Executing SQL: {}", sql);
            LOGGER.debug("Parameters: {}", builder.getParameterValues());

            try (ResultSet rs = stmt.executeQuery()) {
                List<QSO> results = rowMapper.mapRows(rs);
                LOGGER.debug("Search returned {} results", results.size());
                return results;
            }

        } catch (SQLException e) {
            LOGGER.error("Search failed for criteria: {}", criteria, e);
            throw new AppException("Error executing search", e);
        }
    }

    // ========== Search Strategy Builders ==========

    private void buildCallsignSearch(SQLBuilder builder, SearchCriteria criteria, boolean hasDateRange) {
        // The four patterns match the call with a trailing /suffix, with a leading prefix/, with
        // both, and any call starting with the input. The input is uppercased before it is put
        // into them.
        String callsign = criteria.getCallsign().toUpperCase();

        if (hasDateRange) {
            // Date parameters are added first because their placeholders come before the call
            // patterns in the text.
            builder.append("SELECT * FROM qso WHERE qso_date >= ? AND qso_date < ?");
            builder.addParameter(DateTimeFormatter.ISO_LOCAL_DATE.format(criteria.getStartDate()));
            builder.addParameter(DateTimeFormatter.ISO_LOCAL_DATE.format(getExclusiveEndDate(criteria)));
            // The parentheses make the date range apply to all four alternatives. Without them,
            // the last three ORs would match outside the range.
            builder.append(" AND (call LIKE ? OR call LIKE ? OR call LIKE ? OR call LIKE ?)");
        } else {
            builder.append("SELECT * FROM qso WHERE call LIKE ? OR call LIKE ? OR call LIKE ? OR call LIKE ?");
        }

        // Handle portable callsign patterns (suffix, prefix, prefix and suffix, starts with)
        builder.addParameter(callsign + "/%");
        builder.addParameter("%/" + callsign);
        builder.addParameter("%/" + callsign + "/%");
        builder.addParameter(callsign + "%");
    }

    private void buildCommentSearch(SQLBuilder builder, SearchCriteria criteria, boolean hasDateRange) {
        if (hasDateRange) {
            builder.append("SELECT * FROM qso WHERE qso_date >= ? AND qso_date < ?");
            builder.addParameter(DateTimeFormatter.ISO_LOCAL_DATE.format(criteria.getStartDate()));
            builder.addParameter(DateTimeFormatter.ISO_LOCAL_DATE.format(getExclusiveEndDate(criteria)));
            // Only the pattern is uppercased. The column is compared as stored.
            builder.append(" AND comment LIKE UPPER(?)");
        } else {
            builder.append("SELECT * FROM qso WHERE comment LIKE UPPER(?)");
        }
        // The input is wrapped in %, so it matches anywhere in the comment. A % or _ typed by the
        // user also acts as a wildcard.
        builder.addParameter("%" + criteria.getComment().toUpperCase() + "%");
    }

    private void buildNameSearch(SQLBuilder builder, SearchCriteria criteria, boolean hasDateRange) {
        if (hasDateRange) {
            builder.append("SELECT * FROM qso WHERE qso_date >= ? AND qso_date < ?");
            builder.addParameter(DateTimeFormatter.ISO_LOCAL_DATE.format(criteria.getStartDate()));
            builder.addParameter(DateTimeFormatter.ISO_LOCAL_DATE.format(getExclusiveEndDate(criteria)));
            builder.append(" AND name LIKE UPPER(?)");
        } else {
            builder.append("SELECT * FROM qso WHERE name LIKE UPPER(?)");
        }
        builder.addParameter("%" + criteria.getName().toUpperCase() + "%");
    }

    private void buildBandSearch(SQLBuilder builder, SearchCriteria criteria, boolean hasDateRange) {
        if (hasDateRange) {
            builder.append("SELECT * FROM qso WHERE qso_date >= ? AND qso_date < ?");
            builder.addParameter(DateTimeFormatter.ISO_LOCAL_DATE.format(criteria.getStartDate()));
            builder.addParameter(DateTimeFormatter.ISO_LOCAL_DATE.format(getExclusiveEndDate(criteria)));
            builder.append(" AND band = ?");
        } else {
            builder.append("SELECT * FROM qso WHERE band = ?");
        }
        builder.addParameter(criteria.getBand());
    }

    private void buildModeSearch(SQLBuilder builder, SearchCriteria criteria, boolean hasDateRange) {
        String mode = criteria.getMode();
        // The value may be either a mode or a submode. ModeUtils decides which column is compared.
        ModeSubmode modeSubmode = ModeUtils.getModeSubmode(mode);
        boolean isSubMode = modeSubmode.hasSubmode();

        if (hasDateRange) {
            builder.append("SELECT * FROM qso WHERE qso_date >= ? AND qso_date < ?");
            builder.addParameter(DateTimeFormatter.ISO_LOCAL_DATE.format(criteria.getStartDate()));
            builder.addParameter(DateTimeFormatter.ISO_LOCAL_DATE.format(getExclusiveEndDate(criteria)));
            builder.append(isSubMode ? " AND sub_mode = ?" : " AND mode = ?");
        } else {
            builder.append(isSubMode ? "SELECT * FROM qso WHERE sub_mode = ?" : "SELECT * FROM qso WHERE mode = ?");
        }
        builder.addParameter(isSubMode ? modeSubmode.getSubmode() : modeSubmode.getMode());
    }

    private void buildCountrySearch(SQLBuilder builder, SearchCriteria criteria, boolean hasDateRange) {
        if (hasDateRange) {
            builder.append("SELECT * FROM qso WHERE qso_date >= ? AND qso_date < ?");
            builder.addParameter(DateTimeFormatter.ISO_LOCAL_DATE.format(criteria.getStartDate()));
            builder.addParameter(DateTimeFormatter.ISO_LOCAL_DATE.format(getExclusiveEndDate(criteria)));
            builder.append(" AND country = ?");
        } else {
            builder.append("SELECT * FROM qso WHERE country = ?");
        }
        builder.addParameter(criteria.getCountry());
    }

    private void buildXotaRefSearch(SQLBuilder builder, SearchCriteria criteria, boolean hasDateRange, boolean myRef) {
        // The column name is chosen from two fixed literals and never taken from criteria, so
        // appending it to the SQL text adds no user input.
        String field = myRef ? "my_xota_ref" : "xota_ref";
        String value = myRef ? criteria.getMyXotaRef() : criteria.getXotaRef();

        if (hasDateRange) {
            builder.append("SELECT * FROM qso WHERE qso_date >= ? AND qso_date < ?");
            builder.addParameter(DateTimeFormatter.ISO_LOCAL_DATE.format(criteria.getStartDate()));
            builder.addParameter(DateTimeFormatter.ISO_LOCAL_DATE.format(getExclusiveEndDate(criteria)));
            builder.append(" AND ").append(field).append(" LIKE ?");
        } else {
            builder.append("SELECT * FROM qso WHERE ").append(field).append(" LIKE ?");
        }
        // Unlike the comment and name searches, the value is not uppercased.
        builder.addParameter("%" + value + "%");
    }

    private void buildContestSearch(SQLBuilder builder, SearchCriteria criteria, boolean hasDateRange) {
        if (hasDateRange) {
            // Joins limit results to QSOs whose activity is a contest, for profile 1 only. SELECT
            // * here also returns the contest and contest_type columns.
            builder.append("SELECT * FROM qso q, contest c, contest_type ct\n" +
                          "WHERE q.qso_date >= ? AND q.qso_date < ?\n" +
                          "AND q.profile_id=1\n" +
                          "AND q.activity_id IS NOT NULL\n" +
                          "AND q.activity_id = c.id\n" +
                          "AND c.contest_type_id = ct.id\n" +
                          "AND ct.description LIKE ?\n");
            // These must be added before the description pattern, matching the placeholder order
            // above.
            builder.addParameter(DateTimeFormatter.ISO_LOCAL_DATE.format(criteria.getStartDate()));
            builder.addParameter(DateTimeFormatter.ISO_LOCAL_DATE.format(getExclusiveEndDate(criteria)));
        } else {
            builder.append("SELECT * FROM qso q, contest c, contest_type ct\n" +
                          "WHERE q.profile_id=1\n" +
                          "AND q.activity_id IS NOT NULL\n" +
                          "AND q.activity_id = c.id\n" +
                          "AND c.contest_type_id = ct.id\n" +
                          "AND ct.description LIKE ?\n");
        }
        builder.addParameter("%" + criteria.getContest() + "%");
    }

    private void buildDateRangeOnlySearch(SQLBuilder builder, SearchCriteria criteria) {
        builder.append("SELECT * FROM qso WHERE qso_date >= ? AND qso_date < ?");
        builder.addParameter(DateTimeFormatter.ISO_LOCAL_DATE.format(criteria.getStartDate()));
        builder.addParameter(DateTimeFormatter.ISO_LOCAL_DATE.format(getExclusiveEndDate(criteria)));
    }

    /**
     * Helper to compute inclusive->exclusive upper bound for date-only comparisons.
     * If endDate is null, we use "today + 1 day" to mean "to the current date".
     */
    private LocalDate getExclusiveEndDate(SearchCriteria criteria) {
        // An inclusive end date D becomes an exclusive bound of D plus one day, so every QSO on D
        // passes qso_date < bound. Dates are compared as ISO 'YYYY-MM-DD' strings.
        LocalDate endDate = criteria.getEndDate();
        if (endDate != null) {
            return endDate.plusDays(1);
        }
        // With no end date, the range runs through today by UTC, not the local time zone.
        return LocalDate.now(ZoneOffset.UTC).plusDays(1);
    }

    /**
     * Helper class to build SQL queries with dynamic parameter ordering.
     */
    private static class SQLBuilder {
        private final StringBuilder sql = new StringBuilder();
        /**
         * All values, dates included, are bound as strings.
         */
        private final List<String> parameters = new ArrayList<>();

        public SQLBuilder append(String sqlFragment) {
            sql.append(sqlFragment);
            return this;
        }

        public SQLBuilder addParameter(String value) {
            parameters.add(value);
            return this;
        }

        public String getSql() {
            return sql.toString();
        }

        public List<String> getParameterValues() {
            // Returns a copy, so logging or other callers cannot alter the bound values.
            return new ArrayList<>(parameters);
        }

        public void setParameters(PreparedStatement stmt) throws SQLException {
            for (int i = 0; i < parameters.size(); i++) {
                // JDBC positions are 1-based. Parameter i goes to placeholder i + 1 in insertion
                // order.
                stmt.setString(i + 1, parameters.get(i));
            }
        }
    }
}
