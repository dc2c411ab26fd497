/*
 * Exercises QSOImportExportService on logbooks created fresh for each test. ADIF is written and
 * read back, first into the same logbook and then into another. Cabrillo output is checked line by
 * line with patterns. The station callsign preference set once for the class appears in every
 * Cabrillo QSO line, and each test writes its files into its own temporary folder.
 */
package uk.co.ralsavik.picondo.model.dao;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.co.ralsavik.picondo.model.entity.Contest;
import uk.co.ralsavik.picondo.model.entity.Logbook;
import uk.co.ralsavik.picondo.model.entity.Profile;
import uk.co.ralsavik.picondo.model.entity.QSO;
import uk.co.ralsavik.picondo.model.err.AppException;
import uk.co.ralsavik.picondo.model.util.PreferUtils;

/**
 * ADIF export and import, and Cabrillo export of a contest logbook.
 */
class ImportExportTest {

    /**
     * JUnit supplies a new folder for each test and removes it afterwards.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void setUp() {
        DbTestData.setUpDatabase();
        // Used as the sending call in the Cabrillo QSO lines checked below.
        PreferUtils.put("STATION_CALLSIGN", "G4TST");
    }

    @Test
    void adifExportThenImportGivesBackTheSameQsos() throws Exception {
        Logbook logbook = DbTestData.logbook("Adif", Profile.GENERAL);
        QSOAccess access = Access.getQSOAccess();
        access.create(DbTestData.qso(DbTestData.call("VK2")).gridsquare("QF56").comment("long path").build(), logbook.getId());
        access.create(DbTestData.qso(DbTestData.call("JA1")).mode("CW").freq("7.0255").band("40m").build(), logbook.getId());
        // Taken before the originals are deleted, to compare with the imported copies.
        List<QSO> logged = Access.getQSOSearchRepository().findByLogbookId(logbook.getId());
        String file = dir.resolve("log.adi").toString();
        QSOImportExportService service = Access.getQSOImportExportService();
        // With the flag true the export is ADIF, and the call returns the number of QSOs written.
        assertEquals(2, service.exportQSOs(file, logbook.getId(), true));

        // Both QSOs are already in the logbook, so import reports none added and two already
        // present. The array reads as {added, already present}.
        assertArrayEquals(new Integer[] {0, 2}, service.importQSOs(file, logbook.getId()));

        Logbook other = DbTestData.logbook("Adif copy", Profile.GENERAL);
        // The originals are removed first, so the import into the other logbook is expected to add
        // both with none left as duplicates.
        logged.forEach(q -> access.deleteById(q.getId()));
        assertArrayEquals(new Integer[] {2, 0}, service.importQSOs(file, other.getId()));
        List<QSO> imported = Access.getQSOSearchRepository().findByLogbookId(other.getId());
        // Beyond list equality, band, RST received, grid and comment are compared one by one to
        // show those fields survive the round trip.
        assertEquals(logged, imported);
        for (int i = 0; i < logged.size(); i++) {
            assertEquals(logged.get(i).getBand(), imported.get(i).getBand());
            assertEquals(logged.get(i).getRstRcvd(), imported.get(i).getRstRcvd());
            assertEquals(logged.get(i).getGridsquare(), imported.get(i).getGridsquare());
            assertEquals(logged.get(i).getComment(), imported.get(i).getComment());
        }
    }

    @Test
    void cabrilloExportOfAContestLogbook() throws Exception {
        Logbook logbook = DbTestData.logbook("CQWW", Profile.CONTEST);
        // A contest logbook is created with its own contest row, and that row is read through the
        // logbook's activity id.
        Contest contest = Access.getContestAccess().read(logbook.getActivityId()).orElseThrow();
        contest.setContestTypeId("CQ-WW-SSB");
        // The sent exchange is RST followed by serial, and the QSO line must follow that order.
        contest.getContestOptions().setOne("RST");
        contest.getContestOptions().setTwo("SERIAL");
        Access.getContestAccess().update(contest);
        // stx 7 is the sent serial and srx 123 the received one.
        QSO qso = DbTestData.qso(DbTestData.call("DL2")).profileId(Profile.CONTEST.ordinal())
                .activityId(contest.getId()).stx(7).srx(123).build();
        Access.getQSOAccess().create(qso, logbook.getId());

        String file = dir.resolve("contest.log").toString();
        assertEquals(1, Access.getQSOImportExportService().exportQSOs(file, logbook.getId(), false));

        List<String> lines = Files.readAllLines(Path.of(file));
        assertEquals("START-OF-LOG: 3.0", lines.getFirst());
        assertTrue(lines.contains("CONTEST: CQ-WW-SSB"), lines.toString());
        // The country follows from the station callsign G4TST.
        assertTrue(lines.contains("ADDRESS-COUNTRY: England"), lines.toString());
        String qsoLine = lines.stream().filter(l -> l.startsWith("QSO:")).findFirst().orElseThrow();
        // Tracing the built QSO: 14.074 MHz becomes 14074 kHz, SSB becomes PH, and any date is
        // allowed. Then come 1200 for 12:00, G4TST, 59 and serial 7 with optional leading zeros,
        // then the other call, 57 and 123.
        assertTrue(qsoLine.matches("QSO: +14074 PH +\\S+ 1200 G4TST +59 +0*7 " + qso.getCall() + " +57 +0*123"), qsoLine);
        assertEquals("END-OF-LOG:", lines.getLast());
    }

    @Test
    void cabrilloReceivedExchangeFollowsTheSentOrder() throws Exception {
        Logbook logbook = DbTestData.logbook("Grid contest", Profile.CONTEST);
        Contest contest = Access.getContestAccess().read(logbook.getActivityId()).orElseThrow();
        contest.setContestTypeId("GRID-SPRINT");
        contest.getContestOptions().setOne("GRID");
        contest.getContestOptions().setTwo("SERIAL");
        Access.getContestAccess().update(contest);
        QSO qso = DbTestData.qso(DbTestData.call("F5")).profileId(Profile.CONTEST.ordinal()).activityId(contest.getId())
                .stx(7).stxString("IO91").srx(123).srxString("JN18").build();
        Access.getQSOAccess().create(qso, logbook.getId());

        String file = dir.resolve("grid.log").toString();
        Access.getQSOImportExportService().exportQSOs(file, logbook.getId(), false);
        String qsoLine = Files.readAllLines(Path.of(file)).stream().filter(l -> l.startsWith("QSO:")).findFirst().orElseThrow();
        // The received part repeats the sent order, grid then serial, giving "JN18 123".
        assertTrue(qsoLine.matches(".* IO91 7 " + qso.getCall() + " +57 JN18 123"), qsoLine);
    }

    @Test
    void cabrilloExportOfAGeneralLogbookIsRefused() throws Exception {
        Logbook logbook = DbTestData.logbook("Not a contest", Profile.GENERAL);
        String file = dir.resolve("general.log").toString();
        // With the flag false a Cabrillo export is asked for, and a general logbook makes it throw
        // AppException.
        assertThrows(AppException.class, () -> Access.getQSOImportExportService().exportQSOs(file, logbook.getId(), false));
    }
}
