/*
 * Checks that DbUtils.backupDb writes the database to a JSON file and that DbUtils.restoreDb
 * replaces the database's contents with that file. DbTestData sets the database up once for the
 * whole class, so all tests share its rows. Each test adds rows through the Access DAOs, then
 * either backs up or writes its own file into the temporary directory, then restores and checks
 * the result through the same DAOs. Because the rows are shared, the tests look rows up by name,
 * or compare counts taken inside the same test, rather than relying on totals.
 */
package uk.co.ralsavik.picondo.model.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.time.LocalDateTime;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import uk.co.ralsavik.picondo.model.dao.Access;
import uk.co.ralsavik.picondo.model.dao.DbTestData;
import uk.co.ralsavik.picondo.model.entity.Contest;
import uk.co.ralsavik.picondo.model.entity.ContestType;
import uk.co.ralsavik.picondo.model.entity.Logbook;
import uk.co.ralsavik.picondo.model.entity.Profile;
import uk.co.ralsavik.picondo.model.entity.QSO;

/**
 * Backup of the whole database to JSON and restore from it.
 */
class BackupRestoreTest {

    /**
     * JUnit fills this field with a new directory for each test, so tests that write a file of the
     * same name do not clash.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void setUp() {
        // This runs once, because it is static and marked BeforeAll, so every test works on one
        // shared database.
        DbTestData.setUpDatabase();
    }

    @Test
    void restoreBringsBackTheBackedUpDatabase() throws Exception {
        Logbook logbook = DbTestData.logbook("Kept", Profile.GENERAL);
        QSO qso = DbTestData.qso(DbTestData.call("OZ1")).build();
        Access.getQSOAccess().create(qso, logbook.getId());
        // Spaces become hyphens and letters are upper-cased, so a unique value such as "club 3"
        // gives the type id "CLUB-3".
        String typeId = DbTestData.unique("CLUB").replace(' ', '-').toUpperCase();
        Access.getContestTypeAccess().create(new ContestType(typeId, "Club sprint"));
        Contest contest = new Contest(null, typeId);
        contest.setCreatedAt(LocalDateTime.of(2024, 3, 1, 10, 15));
        long contestId = Access.getContestAccess().create(contest);
        File file = dir.resolve("backup.json").toFile();
        assertTrue(DbUtils.backupDb(file));

        // This logbook is made after the backup, so a correct restore must remove it.
        Logbook later = DbTestData.logbook("Made after the backup", Profile.GENERAL);
        assertTrue(DbUtils.restoreDb(file));

        assertTrue(Access.getLogbookAccess().findByName(later.getName()).isEmpty());
        // The logbook's id must survive the restore as well as its name, because the QSO was
        // stored against that id.
        assertEquals(logbook.getId(), Access.getLogbookAccess().findByName(logbook.getName()).orElseThrow().getId());
        assertEquals(qso.getCall(), Access.getQSOAccess().findById(qso.getId()).orElseThrow().getCall());
        assertEquals(contest.getCreatedAt(), Access.getContestAccess().read(contestId).orElseThrow().getCreatedAt());
        assertTrue(Access.getContestTypeAccess().exists(typeId));
    }

    @Test
    void restoreThatFailsPartWayPutsTheDatabaseBack() throws Exception {
        Logbook logbook = DbTestData.logbook("Before the failed restore", Profile.GENERAL);
        Access.getQSOAccess().create(DbTestData.qso(DbTestData.call("SM5")).build(), logbook.getId());
        long qsos = Access.getQSOAccess().count();
        File file = dir.resolve("backup.json").toFile();
        assertTrue(DbUtils.backupDb(file));
        try (Connection conn = Access.getConnection(); Statement stmt = conn.createStatement()) {
            // The trigger aborts every insert into logbook, so restoreDb throws once it tries to
            // write logbook rows.
            stmt.execute("CREATE TEMP TRIGGER no_logbook BEFORE INSERT ON logbook BEGIN SELECT RAISE(ABORT, 'disk full'); END");
        }
        try {
            assertThrows(Exception.class, () -> DbUtils.restoreDb(file));
        } finally {
            try (Connection conn = Access.getConnection(); Statement stmt = conn.createStatement()) {
                stmt.execute("DROP TRIGGER no_logbook");
            }
        }

        // The logbook and the QSO count from before the failed restore must both still be there.
        assertTrue(Access.getLogbookAccess().findByName(logbook.getName()).isPresent());
        assertEquals(qsos, Access.getQSOAccess().count());
    }

    /**
     * Each string holds the logbooks and contestTypes arrays of a file that restoreDb must refuse.
     * The first has two logbooks whose names differ only in case. The second has one logbook and a
     * contest type with the id CQ-WW-SSB.
     */
    @ParameterizedTest
    @ValueSource(strings = {
        "\"logbooks\": [{\"id\": 1, \"name\": \"Default\"}, {\"id\": 2, \"name\": \"DEFAULT\"}], \"contestTypes\": []",
        "\"logbooks\": [{\"id\": 1, \"name\": \"Default\"}], \"contestTypes\": [{\"id\": \"CQ-WW-SSB\", \"description\": \"Mine\"}]"
    })
    void refusedBackupLeavesTheDatabaseUnchanged(String lists) throws Exception {
        Logbook logbook = DbTestData.logbook("Untouched", Profile.GENERAL);
        long qsos = Access.getQSOAccess().count();
        File file = dir.resolve("bad.json").toFile();
        // The first case gives {"logbooks": [...], "contestTypes": [], "qsos": [], "contests":
        // []}.
        Files.writeString(file.toPath(), "{" + lists + ", \"qsos\": [], \"contests\": []}");

        assertThrows(IOException.class, () -> DbUtils.restoreDb(file));

        assertTrue(Access.getLogbookAccess().findByName(logbook.getName()).isPresent());
        assertEquals(qsos, Access.getQSOAccess().count());
    }
}
