/*
 * Computes QSO counts from the qso table for statistics. It gives a total over a trailing window
 * of days, a total for one activity, and grouped counts by state, country, band and zone as
 * ItemCount lists. Each windowed method derives the same UTC start-of-day cutoff from days and
 * binds it as a date. Each method opens and closes its own connection and statement, and logs any
 * SQLException before rethrowing it as AppException. countByState relies on buildStateCountSQL to
 * supply a query whose placeholders and columns match its dxccCode branches.
 */
package uk.co.ralsavik.picondo.model.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.model.err.AppException;
import uk.co.ralsavik.picondo.model.pojo.AustraliaState;
import uk.co.ralsavik.picondo.model.pojo.CanadaState;
import uk.co.ralsavik.picondo.model.pojo.EUState;
import uk.co.ralsavik.picondo.model.pojo.ItemCount;
import uk.co.ralsavik.picondo.model.pojo.UKState;
import uk.co.ralsavik.picondo.model.pojo.USAState;
import uk.co.ralsavik.picondo.model.util.TimeUtils;

public class QSOStatisticsRepository extends AbstractAccess {
    
    private static final Logger LOGGER = LogManager.getLogger();

    public int countTotal(int days) {

        String sql = """
                        SELECT COUNT(id) AS qso_count
                        FROM qso q
                        WHERE DATE(q.qso_date) >= ?
                        """;

        // The window starts at UTC midnight of today minus (days - 1). So days = 1 counts only
        // today, and days = 7 counts today and the six days before. With days = 0 the cutoff falls
        // on tomorrow. Only the date part is bound, and it is compared with DATE(q.qso_date).
        LocalDateTime since = TimeUtils.getUTCZonedDateTime().toLocalDate().atStartOfDay().minusDays(days - 1);

        try (Connection conn = Access.getConnection(); PreparedStatement stmt = conn.prepareStatement(sql)) {
            setDateOrNull(stmt, 1, since.toLocalDate());
            try (ResultSet rs = stmt.executeQuery()) {
                // COUNT yields a single row, so the first row holds the total; the 0 below is
                // returned only if no row comes back.
                if (rs.next()) {
                    return rs.getInt("qso_count");
                }
            }
        } catch (SQLException e) {
            LOGGER.error("Error counting total QSOs for {} days", days, e);
            throw new AppException("Error counting total QSOs", e);
        }

        return 0;
    }
    
    /**
     * Counts QSOs whose activity_id equals contestId, limited by the query to profile_id 1, with
     * no date window.
     */
    public int countByContest(Long contestId) {
        String sql = """
                        SELECT COUNT(*) AS qso_count
                        FROM qso q
                        WHERE profile_id = 1 AND activity_id = ?
                        """;

        try (Connection conn = Access.getConnection(); PreparedStatement stmt = conn.prepareStatement(sql)) {
            setLongOrNull(stmt, 1, contestId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt("qso_count");
                }
            }
        } catch (SQLException e) {
            LOGGER.error("Error counting QSOs for contest {}", contestId, e);
            throw new AppException("Error counting QSOs by contest", e);
        }

        return 0;
    }    

    /**
     * A positive dxccCode counts QSOs per state value of that entity, and -1 or -2 count QSOs per
     * country over a fixed dxcc list. Entries keep the query order, highest count first, and only
     * rows that end up with a code are kept.
     */
    public List<ItemCount> countByState(int days, int dxccCode) {

        String sql = buildStateCountSQL(dxccCode);

        LocalDateTime since = TimeUtils.getUTCZonedDateTime().toLocalDate().atStartOfDay().minusDays(days - 1);

        List<ItemCount> counts = new ArrayList<>();

        try (Connection conn = Access.getConnection(); PreparedStatement stmt = conn.prepareStatement(sql)) {

            setDateOrNull(stmt, 1, since.toLocalDate());

            // Only positive codes bind a second placeholder, because the -1 and -2 queries from
            // buildStateCountSQL have just the date placeholder.
            if (dxccCode > 0) {
                setIntegerOrNull(stmt, 2, dxccCode);
            }

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    String code = rs.getString("state_code");
                    String name = null;

                    // For 291 and 1 the name is looked up from the state code through USAState and
                    // CanadaState. For 150 the name is the code of the AustraliaState derived from
                    // the row's callsign, and stays null if none is found. Any other positive code
                    // leaves the name null.
                    if (code != null) {
                        if (dxccCode == 291) {
                            name = USAState.fromCode(code).getFullName();
                        } else if (dxccCode == 1) {
                            name = CanadaState.fromCode(code).getFullName();
                        } else if (dxccCode == 150) {
                            AustraliaState state = AustraliaState.fromCallsign(rs.getString("qso_callsign"));
                            if (state != null) {
                                name = state.getCode();
                            }
                        }
                    }

                    // For the grouped country lists, the name comes from the EU or UK enum matched
                    // on the country text. The enum's code replaces a null state column, so a
                    // country group whose state is null is still listed under that code.
                    if (dxccCode == -1) {
                        String country = rs.getString("qso_country");
                        EUState euCountryState = EUState.fromFullName(country);
                        name = euCountryState.getFullName();
                        if (code == null) {
                            code = euCountryState.getCode();
                        }
                    } else if (dxccCode == -2) {
                        String country = rs.getString("qso_country");
                        UKState ukCountryState = UKState.fromFullName(country);
                        name = ukCountryState.getFullName();
                        if (code == null) {
                            code = ukCountryState.getCode();
                        }
                    }

                    // Rows still without a code are dropped, so the list can hold fewer entries
                    // than the query returned.
                    if (code != null) {
                        counts.add(new ItemCount(code, name, rs.getInt("qso_count")));
                    }
                }
            }
        } catch (SQLException e) {
            LOGGER.error("Error counting QSOs by state for DXCC {}", dxccCode, e);
            throw new AppException("Error counting by state", e);
        }

        return counts;
    }

    // -1 groups EU countries and -2 UK countries by country; any other code counts states of that DXCC entity
    private String buildStateCountSQL(int dxccCode) {
        // The two grouped queries differ only in their dxcc lists and group by country, giving one
        // row per country. The default query skips null states and groups by state.
        if (dxccCode == -1) {
            return """
                    SELECT
                        q.state AS state_code,
                        q.call AS qso_callsign,
                        q.country AS qso_country,
                        COUNT(*) AS qso_count
                    FROM qso q
                    WHERE DATE(q.qso_date) >= ? AND
                        q.dxcc IN (206,209,212,497,215,503,221,52,224,227,230,236,239,245,248,145,146,254,257,263,269,272,275,504,499,281,284)
                    GROUP BY q.country
                    ORDER BY qso_count DESC, q.country ASC
                    """;
        } else if (dxccCode == -2) {
            return """
                    SELECT
                        q.state AS state_code,
                        q.call AS qso_callsign,
                        q.country AS qso_country,
                        COUNT(*) AS qso_count
                    FROM qso q
                    WHERE DATE(q.qso_date) >= ? AND
                        q.dxcc IN (223,265,279,294)
                    GROUP BY q.country
                    ORDER BY qso_count DESC, q.country ASC
                    """;
        } else {
            return """
                    SELECT
                        q.state AS state_code,
                        q.call AS qso_callsign,
                        q.country AS qso_country,
                        COUNT(*) AS qso_count
                    FROM qso q
                    WHERE q.state IS NOT NULL AND
                        DATE(q.qso_date) >= ? AND
                        q.dxcc = ?
                    GROUP BY q.state
                    ORDER BY qso_count DESC, q.state ASC
                    """;
        }
    }    

    /**
     * The inner join on country name leaves out QSOs whose country text has no matching row in the
     * country table. Each entry pairs the table's code with the QSO's country name.
     */
    public List<ItemCount> countByCountry(int days) {

        String sql = """
                     SELECT
                         c.code AS country_code,
                         q.country AS country_name,
                         COUNT(*) AS qso_count
                     FROM qso q
                     JOIN country c ON q.country = c.name
                     WHERE DATE(q.qso_date) >= ?
                     GROUP BY c.code, q.country
                     ORDER BY qso_count DESC, q.country ASC
                     """;

        LocalDateTime since = TimeUtils.getUTCZonedDateTime().toLocalDate().atStartOfDay().minusDays(days - 1);

        List<ItemCount> counts = new ArrayList<>();

        try (Connection conn = Access.getConnection(); PreparedStatement stmt = conn.prepareStatement(sql)) {

            setDateOrNull(stmt, 1, since.toLocalDate());

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    counts.add(new ItemCount(rs.getString("country_code"), rs.getString("country_name"), rs.getInt("qso_count")));
                }
            }
        } catch (SQLException e) {
            LOGGER.error("Error counting QSOs by country", e);
            throw new AppException("Error counting by country", e);
        }

        return counts;
    }
    
    public List<ItemCount> countByBand(int days) {

        String sql = """
                        SELECT
                            q.band as qso_band,
                            COUNT(*) AS qso_count
                        FROM qso q
                        WHERE DATE(q.qso_date) >= ?
                        GROUP BY q.band
                        ORDER BY qso_count DESC, q.band ASC
                        """;

        LocalDateTime since = TimeUtils.getUTCZonedDateTime().toLocalDate().atStartOfDay().minusDays(days - 1);

        List<ItemCount> counts = new ArrayList<>();

        try (Connection conn = Access.getConnection(); PreparedStatement stmt = conn.prepareStatement(sql)) {

            setDateOrNull(stmt, 1, since.toLocalDate());

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    String meters = rs.getString("qso_band");
                    // The band text serves as both the code and the name of the entry.
                    counts.add(new ItemCount(meters, meters, rs.getInt("qso_count")));
                }
            }
        } catch (SQLException e) {
            LOGGER.error("Error counting QSOs by band", e);
            throw new AppException("Error counting by band", e);
        }

        return counts;
    }    
    
    public List<ItemCount> countByZone(int days, String zone) {

        String target = "qso_ituz";
        
        String sql = """
                        SELECT
                            q.ituz as qso_ituz,
                            COUNT(*) AS qso_count
                        FROM qso q
                        WHERE DATE(q.qso_date) >= ?
                        GROUP BY q.ituz
                        ORDER BY qso_count DESC, q.ituz ASC
                        """;
        
        // Any zone other than exactly "CQ Zone" counts ITU zones, and zone must not be null
        // because equals is called on it. replaceAll swaps every ituz in the SQL, including the
        // qso_ituz alias, so the column read below becomes qso_cqz to match target.
        if (zone.equals("CQ Zone")) {
            target = "qso_cqz";
            sql = sql.replaceAll("ituz", "cqz");
        }

        LocalDateTime since = TimeUtils.getUTCZonedDateTime().toLocalDate().atStartOfDay().minusDays(days - 1);

        List<ItemCount> counts = new ArrayList<>();

        String finalTarget = target;
        
        try (Connection conn = Access.getConnection(); PreparedStatement stmt = conn.prepareStatement(sql)) {

            setDateOrNull(stmt, 1, since.toLocalDate());

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    // Each entry's code is the column label, the same for every row, and its name
                    // is the zone value of that group.
                    counts.add(new ItemCount(finalTarget, rs.getString(finalTarget), rs.getInt("qso_count")));
                }
            }
        } catch (SQLException e) {
            LOGGER.error("Error counting QSOs by zone: {}", zone, e);
            throw new AppException("Error counting by zone", e);
        }

        return counts;
    }

}
