/*
 * Prepares the SQLite database at startup and moves all user data to and from a JSON backup file.
 * Setup creates the application folder and runs Flyway migrations. Backup writes logbooks, QSOs,
 * contests and user-defined contest types, each sorted by id. Restore reads the same four lists
 * and validates them completely before changing anything, then snapshots the database, replaces
 * its data and copies the snapshot back if any step fails.
 */
package uk.co.ralsavik.picondo.model.util;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.flywaydb.core.Flyway;
import org.sqlite.SQLiteConnection;
import org.sqlite.SQLiteErrorCode;
import org.sqlite.core.DB;

import uk.co.ralsavik.picondo.AppMetadata;
import uk.co.ralsavik.picondo.model.dao.Access;
import uk.co.ralsavik.picondo.model.entity.Contest;
import uk.co.ralsavik.picondo.model.entity.ContestType;
import uk.co.ralsavik.picondo.model.entity.Logbook;
import uk.co.ralsavik.picondo.model.entity.QSO;
import uk.co.ralsavik.picondo.model.pojo.OS;

public class DbUtils {

	private static final Logger LOGGER = LogManager.getLogger();
	private static final Pattern SQLITE_NOCASE_LETTERS = Pattern.compile("[A-Z]");
	
	/**
	 * If the folder cannot be created the process exits with status 1, since migrations need the
	 * folder to hold the database file.
	 */
	public static void handleDbSetup() {
		String userHome = System.getProperty("user.home");
		OS os = OS.getOS();
		Path appDbParentPath = DbPathUtils.getApplicationPath();
		if (!appDbParentPath.toFile().exists()) {
			try {
				Files.createDirectories(appDbParentPath);
			} catch(IOException e) {
				LOGGER.error("Cannot create application folder {}", appDbParentPath.toAbsolutePath().toString());
				System.exit(1);
			}
		}
		Flyway flyway = Flyway.configure().dataSource(Access.DB_URL, "", "").load();
		flyway.migrate();
	}

	/**
	 * Returns false when a delete or create step reports failure, after the snapshot has been
	 * copied back; validation errors are thrown before the database is touched.
	 */
	public static boolean restoreDb(File file) throws Exception {
		StationBackup stationBackup = JsonUtils.readCompleteJsonFile(file, StationBackup.class);
		validateBackup(stationBackup);
		// Each step below commits on its own, so the database is copied aside first and copied
		// back when a step fails or returns false, rather than being left empty or half restored.
		File saved = File.createTempFile("picondo-restore", ".db");
		copyDatabase(saved, false);
		boolean restored = false;
		try {
			// QSOs refer to logbooks by id, so they are deleted first and inserted last, after
			// contest types, contests and logbooks exist again.
			boolean result = Access.getQSOAccess().deleteAll();
			if (!result) return false;
			result = Access.getLogbookAccess().deleteAll();
			if (!result) return false;
			result = Access.getContestAccess().deleteAll();
			if (!result) return false;
			result = Access.getContestTypeAccess().deleteAllUserDefined();
			if (!result) return false;
			for (ContestType contestType : stationBackup.contestTypes()) {
				boolean proceed = Access.getContestTypeAccess().create(contestType);
				if (!proceed) return false;
			}
			for (Contest contest : stationBackup.contests()) {
				long id = Access.getContestAccess().create(contest);
				// A returned id of 0 is treated as a failed insert.
				if (id == 0L) return false;
			}
			for (Logbook logbook : stationBackup.logbooks()) {
				if (!Access.getLogbookAccess().restore(logbook)) return false;
			}
			Access.getQSOImportExportService().batchInsertQSOs(stationBackup.qsos(), -1L);
			restored = true;
			return true;
		} finally {
			if (!restored) copyDatabase(saved, true);
			Files.delete(saved.toPath());
		}
	}

	/**
	 * Copies the whole database to the file, or back from it, over the pooled connection.
	 */
	private static void copyDatabase(File saved, boolean back) throws SQLException {
		try (Connection conn = Access.getConnection()) {
			DB db = conn.unwrap(SQLiteConnection.class).getDatabase();
			// back copies the file over the main database with restore, otherwise backup copies
			// main into the file; any code other than SQLITE_OK becomes an SQLException.
			int rc = back ? db.restore("main", saved.getAbsolutePath(), null) : db.backup("main", saved.getAbsolutePath(), null);
			if (rc != SQLiteErrorCode.SQLITE_OK.code) {
				throw new SQLException("Copying the database failed with SQLite code " + rc);
			}
		}
	}

	/**
	 * Unknown top-level keys, such as the metadata that backupDb writes, are ignored when reading.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	private record StationBackup(List<QSO> qsos, List<Logbook> logbooks, List<Contest> contests, List<ContestType> contestTypes) {}

	/**
	 * A QSO is a duplicate when call, date, start time to the second, frequency and mode all
	 * match.
	 */
	private record QsoKey(String call, LocalDate date, LocalTime time, String frequency, String mode) {}

	/**
	 * Every problem is reported as an IOException naming the faulty item, so a bad file is
	 * rejected before restoreDb deletes any data.
	 */
	private static void validateBackup(StationBackup backup) throws IOException, SQLException {
		if (backup == null || backup.logbooks() == null || backup.qsos() == null || backup.contests() == null || backup.contestTypes() == null) {
			throw new IOException("Invalid Picondo backup: expected logbooks, qsos, contests and contestTypes lists.");
		}
		Set<Long> logbookIds = new HashSet<>();
		Set<String> logbookNames = new HashSet<>();
		for (Logbook logbook : backup.logbooks()) {
			if (logbook == null || !addBackupId(logbookIds, logbook.getId()) || ValidUtils.getIfPresent(logbook.getName()) == null) {
				throw new IOException("Invalid Picondo backup: logbook has a missing name or an invalid or duplicate ID.");
			}
			// Only ASCII A to Z are lower-cased, matching SQLite's NOCASE folding, so "Field" and
			// "FIELD" clash but names differing only in accented letters do not.
			String name = SQLITE_NOCASE_LETTERS.matcher(logbook.getName()).replaceAll(letter -> letter.group().toLowerCase(Locale.ROOT));
			if (!logbookNames.add(name)) {
				throw new IOException("Invalid Picondo backup: duplicate logbook name " + logbook.getName() + ".");
			}
		}
		Set<Long> qsoIds = new HashSet<>();
		Set<QsoKey> qsoKeys = new HashSet<>();
		for (QSO qso : backup.qsos()) {
			if (qso == null || !addBackupId(qsoIds, qso.getId()) || ValidUtils.getIfPresent(qso.getCall()) == null || qso.getQsoDate() == null || qso.getTimeOn() == null || ValidUtils.getIfPresent(qso.getFreq()) == null || ValidUtils.getIfPresent(qso.getMode()) == null) {
				throw new IOException("Invalid Picondo backup: QSO has missing required fields or an invalid or duplicate ID.");
			}
			if (qso.getLogbookId() == null || !logbookIds.contains(qso.getLogbookId())) {
				throw new IOException("Invalid Picondo backup: QSO " + qso.getId() + " refers to a missing logbook.");
			}
			// A non-numeric frequency is keyed as "0.0", so two QSOs with different non-numeric
			// frequencies and otherwise equal fields count as duplicates.
			String frequency = ValidUtils.isDouble(qso.getFreq()) ? qso.getFreq() : "0.0";
			// Truncating to seconds makes 12:00:01.2 and 12:00:01.9 the same key.
			QsoKey key = new QsoKey(qso.getCall(), qso.getQsoDate(), qso.getTimeOn().truncatedTo(ChronoUnit.SECONDS), frequency, qso.getMode());
			if (!qsoKeys.add(key)) {
				throw new IOException("Invalid Picondo backup: duplicate QSO " + qso.getId() + ".");
			}
		}
		Set<Long> contestIds = new HashSet<>();
		for (Contest contest : backup.contests()) {
			if (contest == null || !addBackupId(contestIds, contest.getId())) {
				throw new IOException("Invalid Picondo backup: contest has an invalid or duplicate ID.");
			}
		}
		Set<String> contestTypeIds = new HashSet<>();
		for (ContestType type : backup.contestTypes()) {
			if (type == null || ValidUtils.getIfPresent(type.getId()) == null || type.getDescription() == null || !contestTypeIds.add(type.getId())) {
				throw new IOException("Invalid Picondo backup: contest type has missing fields or a duplicate ID.");
			}
			// User-defined types are deleted before the backup's are created, so only a built-in
			// type with the same id clashes.
			if (Access.getContestTypeAccess().exists(type.getId()) && !Access.getContestTypeAccess().readAllUserDefined().contains(type)) {
				throw new IOException("Cannot restore Picondo backup: contest type " + type.getId() + " already exists.");
			}
		}
	}

	/**
	 * Accepts only positive ids not seen before: for ids 1, 2, 1 the third call returns false, as
	 * do any null or 0 id.
	 */
	private static boolean addBackupId(Set<Long> ids, Long id) {
		return id != null && id > 0L && ids.add(id);
	}

	/**
	 * Returns true once the file is written; read or write failures propagate as exceptions.
	 */
	public static boolean backupDb(File file) throws Exception {
		List<Logbook> logbookList = Access.getLogbookAccess().findAll();
		List<QSO> qsoList = Access.getQSOAccess().findAll();
		List<Contest> contestList = Access.getContestAccess().findAll();
		List<ContestType> contestTypes = Access.getContestTypeAccess().readAllUserDefined();
		JsonUtils.MixedDataBuilder mixedData = JsonUtils.mixedData()
			.addListSortedByIdAsc("logbooks", logbookList)
			.addListSortedByIdAsc("qsos", qsoList)
			.addListSortedByIdAsc("contests", contestList)
			.addListSortedByIdAsc("contestTypes", contestTypes)
			.addMetadata("Picondo dataset", AppMetadata.APP_VERSION);
		// getParentFile is null for a bare file name, which is then written relative to the
		// working directory without a write check.
		if (file.getParentFile() == null || file.getParentFile().canWrite()) {
			mixedData.writeToFileStreaming(file.getAbsolutePath());
		} else {
			throw new IOException("Target folder cannot be written");
		}
		return true;
	}
}
