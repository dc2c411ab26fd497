/*
 * Moves QSO records between the database and files: ADIF export of chosen records or a whole
 * logbook, Cabrillo export of a contest logbook, and ADIF import into a logbook. An import goes
 * through batchInsertQSOs. That method first replaces missing or non-numeric frequencies with
 * "0.0". filterDuplicates then drops records whose call, date, start time, frequency and mode
 * already match a stored row, and the remaining records are written in one transaction. After a
 * successful import, the logbook's updated_at is set from its newest QSO and the logbooks view is
 * refreshed for that year.
 */
package uk.co.ralsavik.picondo.model.dao;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.model.adif.ADIFReader;
import uk.co.ralsavik.picondo.model.adif.ADIFReaderService;
import uk.co.ralsavik.picondo.model.adif.ADIFWriter;
import uk.co.ralsavik.picondo.model.adif.ADIFWriterService;
import uk.co.ralsavik.picondo.model.cabrillo.CabrilloHeader;
import uk.co.ralsavik.picondo.model.cabrillo.CabrilloWriter;
import uk.co.ralsavik.picondo.model.country.CountryLookup;
import uk.co.ralsavik.picondo.model.entity.Contest;
import uk.co.ralsavik.picondo.model.entity.Country;
import uk.co.ralsavik.picondo.model.entity.Logbook;
import uk.co.ralsavik.picondo.model.entity.Profile;
import uk.co.ralsavik.picondo.model.entity.QSO;
import uk.co.ralsavik.picondo.model.err.AppException;
import uk.co.ralsavik.picondo.model.util.PreferUtils;
import uk.co.ralsavik.picondo.model.util.ValidUtils;
import uk.co.ralsavik.picondo.view.control.ControllerRegistry;
import uk.co.ralsavik.picondo.view.data.QSOData;
import uk.co.ralsavik.picondo.view.util.ContestUtils;

/**
 * Service for QSO import/export operations
 */
public class QSOImportExportService extends AbstractAccess {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Used only to reload records by id for the selected-records ADIF export.
     */
    private final QSOAccess qsoAccess;
    /**
     * Binds a QSO's fields onto the insert statement, so its bind order has to line up with the
     * column lists built in buildBatchInsertSQL.
     */
    private final QSOStatementSetter statementSetter;

    public QSOImportExportService() throws SQLException {
        this.qsoAccess = Access.getQSOAccess();
        this.statementSetter = new QSOStatementSetter();
    }

    /**
     * Export QSOs to ADIF file
     */
    public int exportQSOs(String filePath, List<QSOData> qsoData) throws SQLException, IOException {
        List<Long> qsoIds = new ArrayList<>();
        for (QSOData q : qsoData) {
            qsoIds.add(q.getId());
        }

        List<QSO> qsos = qsoAccess.findByIds(qsoIds);
        ADIFWriterService adifWriteService = new ADIFWriter();
        try {
            adifWriteService.writeFile(qsos, new File(filePath));
        } catch (IOException e) {
            LOGGER.error("Error writing ADIF file: {}", filePath, e);
            // AppException is unchecked, so callers get a runtime error here rather than the
            // IOException in the throws clause.
            throw new AppException(e);
        }
        return qsos.size();
    }

    /**
     * Exports every QSO of one logbook. When adifExport is true the output is ADIF; otherwise it
     * is Cabrillo, which also requires a contest logbook. Any failure while loading the records,
     * checked or not, is logged and rethrown as AppException.
     */
    public int exportQSOs(String filePath, long logbookId, boolean adifExport) throws SQLException, IOException {

        List<QSO> qsos;
        try {
            qsos = Access.getQSOSearchRepository().findByLogbookId(logbookId);
        } catch (Exception e) {
            LOGGER.error("Error finding QSOs for export", e);
            throw new AppException(e);
        }

        if (adifExport) {
            ADIFWriterService adifWriteService = new ADIFWriter();
            try {
                adifWriteService.writeFile(qsos, new File(filePath));
            } catch (IOException e) {
                LOGGER.error("Error writing ADIF file: {}", filePath, e);
                throw new AppException(e);
            }
        } else {
            exportCabrillo(filePath, logbookId, qsos);
        }
        // The count is the number of records loaded and is returned for both formats.
        return qsos.size();
    }

    /**
     * Builds the Cabrillo header from the contest linked through the logbook's activity id, plus
     * station preferences, then writes the records with the contest's three option settings. A
     * missing logbook, a non-contest profile, or a contest profile with no contest row each ends
     * in AppException before anything is written.
     */
    private void exportCabrillo(String filePath, long logbookId, List<QSO> qsos) throws SQLException, IOException {
        Logbook currentLogbook = Access.getLogbookAccess().findById(logbookId).orElse(null);
        // The profile id is compared with the ordinal of Profile.CONTEST, so reordering that
        // enum's constants changes which logbooks pass this check.
        if (currentLogbook != null && currentLogbook.getProfileId() == Profile.CONTEST.ordinal()) {
            Contest contest = Access.getContestAccess().read(currentLogbook.getActivityId()).orElse(null);
            if (contest == null) {
                throw new AppException("Cannot export Cabrillo without an associated contest");
            }
            String email = PreferUtils.get("EMAIL_FROM");
            // If no country is found for the station callsign, the header gets a null country.
            Country myCountry = new CountryLookup().lookupCountry(PreferUtils.get("STATION_CALLSIGN"));
            String country = myCountry != null ? myCountry.getName() : null;
            // The certificate text is passed only when ValidUtils.getIfPresent yields non-null for
            // it; otherwise the header gets null.
            String certificate = ValidUtils.getIfPresent(contest.getCertificateText()) != null ? contest.getCertificateText() : null;
            CabrilloHeader header = CabrilloHeader.builder()
                    .contest(contest.getContestTypeId())
                    .categoryOperator(contest.getOperator())
                    .categoryBand(contest.getBand())
                    .categoryMode(contest.getMode())
                    .categoryPower(contest.getPower())
                    .categoryOverlay(contest.getOverlay())
                    .categoryStation(contest.getStation())
                    .categoryAssisted(contest.getAssisted())
                    .categoryTime(contest.getTimeCategory())
                    .categoryTransmitter(contest.getTransmitter())
                    .addOperator(contest.getOperators())
                    .name(PreferUtils.get("OPERATOR_NAME"))
                    .email(email)
                    .createdBy(contest.getCreatedBy())
                    .certificate(certificate)
                    .claimedScore(contest.getClaimedScore())
                    .club(contest.getClub())
                    .location(contest.getLocation())
                    .addAddressLine(contest.getAddress())
                    .callsign(PreferUtils.get("STATION_CALLSIGN"))
                    .gridLocator(PreferUtils.get("MY_GRIDSQUARE"))
                    .addressCity(PreferUtils.get("MY_QTH"))
                    .addressCountry(country)
                    .addSoapboxLine(contest.getSoapbox())
                    .build();
            // Enum valueOf requires each stored option value to be exactly the name of a constant;
            // otherwise it throws IllegalArgumentException.
            CabrilloWriter writer = new CabrilloWriter(header, qsos,
                    ContestUtils.OneOption.valueOf(contest.getContestOptions().getOne()),
                    ContestUtils.TwoOption.valueOf(contest.getContestOptions().getTwo()),
                    ContestUtils.ThreeOption.valueOf(contest.getContestOptions().getThree()));
            writer.writeToFile(filePath);
        } else {
            throw new AppException("Cannot export Cabrillo for this logbook");
        }
    }

    /**
     * Import QSOs from ADIF file
     */
    public Integer[] importQSOs(String path) throws SQLException, IOException {
        // Targets the logbook held in the CURRENT_LOGBOOK_ID preference, with 1 passed as the
        // fallback.
        return importQSOs(path, PreferUtils.getLong("CURRENT_LOGBOOK_ID", 1L));
    }

    /**
     * Returns a two-element array: [0] is the number of records inserted and [1] is the number
     * read but not inserted, which covers duplicates and batch rows reported as not inserted. For
     * example, a file of 120 records where 20 match stored rows gives {100, 20}.
     */
    public Integer[] importQSOs(String path, long logbookId) throws SQLException, IOException {
        ADIFReaderService adifReadService = new ADIFReader();
        List<QSO> qsos;
        try {
            qsos = adifReadService.readFile(new File(path));
        } catch (IOException | ADIFReader.ADIFParseException e) {
            LOGGER.error("Error reading ADIF file: {}", path, e);
            // Parse errors are wrapped as IOException so callers handle read failures as one type.
            throw new IOException(e);
        }

        int count = 0;
        if (qsos != null && !qsos.isEmpty()) {
            // Ids below 1 fall back to logbook 1; this check runs only when records were read.
            if (logbookId < 1) {
                logbookId = 1;
            }

            // Import QSOs into database
            count = batchInsertQSOs(qsos, logbookId);
            LOGGER.info("Imported {} QSO records", count);

            // Set logbook updated_at from most recent QSO
            if (count > 0) {
                // Skipped when nothing was inserted, so a file made up only of duplicates leaves
                // the logbook timestamp unchanged.
                setLogbookUpdatedAtAfterImport(logbookId);
            }
        }

        Integer[] result = new Integer[2];
        result[0] = count;
        if (qsos != null) {
            result[1] = qsos.size() - count;
        } else {
            // Reached only when the reader returned null; no insert was attempted in that case.
            throw new NullPointerException("List of QSOs read is null");
        }
        return result;
    }

    /**
     * Set logbook updated_at timestamp to the most recent updated_at among the logbook's QSOs
     */
    private void setLogbookUpdatedAtAfterImport(long logbookId) {
        String sql = "SELECT updated_at FROM qso WHERE updated_at IS NOT NULL AND logbook_id = ? ORDER BY updated_at DESC LIMIT 1;";

        LocalDateTime latestUpdatedAt = null;
        try (Connection conn = Access.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setLong(1, logbookId);

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    latestUpdatedAt = getDateTimeOrNull(rs, "updated_at");
                }
            }
        } catch (SQLException e) {
            LOGGER.error("Error querying latest updated_at for logbook id: {}", logbookId, e);
            throw new AppException("Error querying latest updated_at for logbook id: " + logbookId, e);
        }

        if (latestUpdatedAt != null) {
            try {
                Access.getLogbookAccess().setUpdatedAt(logbookId, latestUpdatedAt);
                // Refresh the logbooks view for the year of the latest update
                ControllerRegistry.getInstance().getLogbooksController().updateLogbooks(latestUpdatedAt.getYear());
            } catch (SQLException e) {
                LOGGER.error("Error updating logbook timestamp for logbook id: {}", logbookId, e);
                throw new AppException("Error updating logbook timestamp for logbook id: " + logbookId, e);
            }
        }
    }

    /**
     * Insert QSOs with batch processing and duplicate detection
     *
     * @param qsos the qsos to import
     * @param logbookId the logbook id to associate with those qsos
     * @return the number of records inserted
     */
    public int batchInsertQSOs(List<QSO> qsos, long logbookId) throws SQLException {

        for (QSO qso : qsos) {
            // Normalising before filterDuplicates means these records are matched against stored
            // rows using "0.0".
            if (qso.getFreq() == null || !ValidUtils.isDouble(qso.getFreq())) {
                qso.setFreq("0.0");
            }
        }
        // Deduplicate existing QSOs
        Set<QSO> uniqueQsos = filterDuplicates(qsos);
        if (uniqueQsos.isEmpty()) {
            return 0;
        }

        // Prepare sql
        boolean includeId = qsos.getFirst().getId() != null && qsos.getFirst().getId() > 0;
        // The choice to write ids comes from the first record of the original list only (id
        // non-null and above 0), and every record then uses that same column list.
        String sql = buildBatchInsertSQL(includeId);
        int totalInserted = 0;
        // Batches are sent every 1000 rows; for example, 2500 unique records execute batches of
        // 1000, 1000 and 500.
        final int BATCH_SIZE = 1000;
        try (Connection conn = Access.getConnection()) {
            boolean originalAutoCommit = conn.getAutoCommit();
            try {
                conn.setAutoCommit(false);
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    int pending = 0;
                    for (QSO qso : uniqueQsos) {
                        // Only null ids are filled in, so a record that already carries a logbook
                        // id is inserted into that logbook, not into logbookId.
                        if (qso.getLogbookId() == null) {
                            qso.setLogbookId(logbookId);
                        }

                        statementSetter.setInsertParameters(stmt, qso);
                        stmt.addBatch();
                        if (++pending == BATCH_SIZE) {
                            // Only rows the driver reports as inserted are counted, so the
                            // difference shows up in the caller's "not inserted" figure.
                            totalInserted += countSuccessfulInserts(stmt.executeBatch());
                            pending = 0;
                        }
                    }
                    if (pending > 0) {
                        totalInserted += countSuccessfulInserts(stmt.executeBatch());
                    }
                }
                // Commit happens once, after all batches, so a failure midway leaves none of this
                // call's rows in the table.
                conn.commit();
            } catch (SQLException | RuntimeException e) {
                try {
                    conn.rollback();
                } catch (SQLException rollback) {
                    // A rollback failure is attached as suppressed, so the exception thrown is
                    // still the original cause.
                    e.addSuppressed(rollback);
                }
                throw e;
            } finally {
                conn.setAutoCommit(originalAutoCommit);
            }
        }
        return totalInserted;
    }

    /**
     * The two statements differ only by the leading id column. In each variant the placeholder
     * count must equal the column count.
     */
    private String buildBatchInsertSQL(boolean includeId) {
        if (includeId) {
            return """
                INSERT INTO qso (id, call, rst_sent, rst_rcvd, qso_date, time_on, freq, mode, qso_date_off,
                               time_off, gridsquare, band, sub_mode, station_callsign, tx_pwr, comment,
                               name, operator, prop_mode, xota_id, my_xota_ref, xota_ref, srx, stx, srx_string,
                               stx_string, qth, country, cqz, ituz, my_antenna, my_rig, my_name, my_itu_zone,
                               my_cq_zone, my_gridsquare, my_country, my_city, my_dxcc, dxcc, service_one_upload,
                               service_one_upload_date, service_two_upload, service_two_upload_date, service_three_upload,
                               service_three_upload_date, service_four_upload, service_four_upload_date, qsl_card,
                               qsl_card_date, state, profile_id, activity_id, logbook_id, created_at)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,
                       ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                """;
        } else {
            return """
                INSERT INTO qso (call, rst_sent, rst_rcvd, qso_date, time_on, freq, mode, qso_date_off,
                               time_off, gridsquare, band, sub_mode, station_callsign, tx_pwr, comment,
                               name, operator, prop_mode, xota_id, my_xota_ref, xota_ref, srx, stx, srx_string,
                               stx_string, qth, country, cqz, ituz, my_antenna, my_rig, my_name, my_itu_zone,
                               my_cq_zone, my_gridsquare, my_country, my_city, my_dxcc, dxcc, service_one_upload,
                               service_one_upload_date, service_two_upload, service_two_upload_date, service_three_upload,
                               service_three_upload_date, service_four_upload, service_four_upload_date, qsl_card,
                               qsl_card_date, state, profile_id, activity_id, logbook_id, created_at)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,
                       ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                """;
        }
    }

    /**
     * Filter out duplicate existing QSOs
     *
     * @param qsos the qsos to process
     * @return the filtered set of unique qsos
     */
    private Set<QSO> filterDuplicates(List<QSO> qsos) throws SQLException {
        if (qsos.isEmpty()) {
            // Empty input returns an empty set without touching the database.
            return new HashSet<>();
        }
        final int MAX_PARAMS = 1000;
        Set<QSO> uniqueQsos = new LinkedHashSet<>();
        for (int startIdx = 0; startIdx < qsos.size(); startIdx += MAX_PARAMS) {
            int endIdx = Math.min(startIdx + MAX_PARAMS, qsos.size());
            List<QSO> chunk = qsos.subList(startIdx, endIdx);
            Set<String> existingKeys = getExistingQSOKeys(chunk);
            for (QSO qso : chunk) {
                String key = createQSOKey(qso);
                if (!existingKeys.contains(key)) {
                    uniqueQsos.add(qso);
                }
            }
        }
        return uniqueQsos;
    }

    /**
     * Create temporary table and check which QSOs already exist
     *
     * @param qsoChunk a chunk of qsos
     * @return the set of duplicate keys
     */
    private Set<String> getExistingQSOKeys(List<QSO> qsoChunk) throws SQLException {
        if (qsoChunk.isEmpty()) {
            return new HashSet<>();
        }
        Set<String> existingKeys = new HashSet<>();

        // Create temporary table
        String createTempTable = """
            CREATE TEMPORARY TABLE IF NOT EXISTS temp_qso_check (
                call TEXT,
                qso_date DATE,
                time_on TIME,
                freq TEXT,
                mode TEXT,
                qso_key TEXT
            )
            """;
        try (Connection conn = Access.getConnection();
             PreparedStatement stmt = conn.prepareStatement(createTempTable)) {
            stmt.execute();
        }

        // Clear temp table
        try (Connection conn = Access.getConnection();
             PreparedStatement stmt = conn.prepareStatement("DELETE FROM temp_qso_check")) {
            // Clearing the table first stops keys from an earlier slice from producing matches for
            // this one.
            stmt.execute();
        }

        // Insert keys into temp table
        String insertTemp = "INSERT INTO temp_qso_check (call, qso_date, time_on, freq, mode, qso_key) VALUES (?, ?, ?, ?, ?, ?)";
        try (Connection conn = Access.getConnection();
             PreparedStatement stmt = conn.prepareStatement(insertTemp)) {
            for (QSO qso : qsoChunk) {
                stmt.setString(1, qso.getCall());
                setDateOrNull(stmt, 2, qso.getQsoDate());
                setTimeOrNull(stmt, 3, qso.getTimeOn());
                stmt.setString(4, qso.getFreq());
                stmt.setString(5, qso.getMode());
                // The key is built the same way as in filterDuplicates, so the keys returned can
                // be looked up there.
                stmt.setString(6, createQSOKey(qso));
                stmt.addBatch();
            }
            stmt.executeBatch();
        }
        // Find existing QSOs
        String findExisting = """
            SELECT DISTINCT t.qso_key
            FROM temp_qso_check t
            INNER JOIN qso q ON (
                t.call = q.call AND
                t.qso_date = q.qso_date AND
                t.time_on = q.time_on AND
                t.freq = q.freq AND
                t.mode = q.mode
            )
            """;
        try (Connection conn = Access.getConnection();
             PreparedStatement stmt = conn.prepareStatement(findExisting);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                existingKeys.add(rs.getString("qso_key"));
            }
        }
        return existingKeys;
    }

    /**
     * Create a unique key for QSO duplicate detection
     *
     * @param qso the qso to be considered
     * @return the unique key from that contact
     */
    private String createQSOKey(QSO qso) {
        return qso.getCall() + "|" + qso.getQsoDate() + "|" + qso.getTimeOn() + "|" + qso.getFreq() + "|" + qso.getMode();
    }

    /**
     * Count successful inserts from batch execution results
     *
     * @param results the result filtered array
     * @return the number of results that represented valid operations
     */
    private int countSuccessfulInserts(int[] results) {
        int count = 0;
        for (int result : results) {
            if (result > 0 || result == PreparedStatement.SUCCESS_NO_INFO) {
                count++;
            }
        }
        return count;
    }

    /**
     * Result of QSO import operation
     */
    public static class ImportResult {
        private final int imported;
        private final int failed;

        public ImportResult(int imported, int failed) {
            this.imported = imported;
            this.failed = failed;
        }

        public int getImported() {
            return imported;
        }

        public int getFailed() {
            return failed;
        }

        public int getTotal() {
            return imported + failed;
        }
    }
}
