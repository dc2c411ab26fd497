/*
 * Checks the logbook operations through LogbookAccess and QSOAccess on logbooks with randomised
 * names. Names must be unique regardless of case. Deleting a logbook moves its QSOs to logbook 1
 * and deletes a contest logbook's contest. The last test drives LogbooksController on the JavaFX
 * toolkit and checks that logbook 1 survives an attempted delete.
 */
package uk.co.ralsavik.picondo.model.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import uk.co.ralsavik.picondo.model.entity.Logbook;
import uk.co.ralsavik.picondo.model.entity.Profile;
import uk.co.ralsavik.picondo.model.entity.QSO;
import uk.co.ralsavik.picondo.view.control.LogbooksController;
import uk.co.ralsavik.picondo.view.data.LogbookData;

/**
 * Creating, renaming and deleting logbooks.
 */
class LogbookJobsTest {

    @BeforeAll
    static void setUp() {
        DbTestData.setUpDatabase();
    }

    @Test
    void createAndRenameRefuseATakenNameWhateverItsCase() throws Exception {
        LogbookAccess access = Access.getLogbookAccess();
        Logbook first = DbTestData.logbook("Portable", Profile.GENERAL);
        // Lookup by name ignores case: the upper-cased name finds the same logbook.
        assertEquals(first.getId(), access.findByName(first.getName().toUpperCase()).orElseThrow().getId());

        // A clash is reported by a RuntimeException whose message says "already exists", not by a
        // false return.
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> access.create(new Logbook(first.getName().toUpperCase())));
        assertTrue(e.getMessage().contains("already exists"), e.getMessage());

        Logbook second = DbTestData.logbook("Home", Profile.GENERAL);
        second.setName(first.getName().toLowerCase());
        // A rename onto the first name in lower case is also refused.
        assertThrows(RuntimeException.class, () -> access.update(second));

        String newName = DbTestData.unique("Renamed");
        second.setName(newName);
        assertTrue(access.update(second));
        assertEquals(second.getId(), access.findByName(newName).orElseThrow().getId());
    }

    @Test
    void deletingALogbookMovesItsQsosToDefault() throws Exception {
        Logbook logbook = DbTestData.logbook("Holiday", Profile.GENERAL);
        QSO qso = DbTestData.qso(DbTestData.call("EA8")).build();
        Access.getQSOAccess().create(qso, logbook.getId());

        Access.getQSOAccess().moveAndDeleteLogbook(logbook.getName());

        assertTrue(Access.getLogbookAccess().findByName(logbook.getName()).isEmpty());
        // Logbook 1 is the default logbook, named "Default" as the last test shows.
        assertEquals(1L, Access.getQSOAccess().findById(qso.getId()).orElseThrow().getLogbookId());
    }

    @Test
    void deletingAContestLogbookDeletesItsContest() throws Exception {
        Logbook logbook = DbTestData.logbook("Contest", Profile.CONTEST);
        // The activity id of a contest logbook is the id of its contest row.
        long contestId = logbook.getActivityId();
        assertTrue(Access.getContestAccess().read(contestId).isPresent());
        Access.getQSOAccess().create(DbTestData.qso(DbTestData.call("DL1")).profileId(Profile.CONTEST.ordinal())
                .activityId(contestId).build(), logbook.getId());

        Access.getQSOAccess().moveAndDeleteLogbook(logbook.getName());

        assertFalse(Access.getContestAccess().read(contestId).isPresent());
    }

    @Test
    void defaultLogbookIsNotDeleted() throws Exception {
        // The controller deletes in a JavaFX Task, which runs only once the toolkit is up.
        try {
            // startup throws IllegalStateException when the toolkit is already running, and that
            // case is ignored.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // another test started the toolkit
        }
        // The row given has id 1, the default logbook, though its name reads "DEFAULT".
        new LogbooksController().deleteLogbook(new LogbookData(1L, 0, "DEFAULT", "0", ""));
        // Had the controller started its delete task, wait for it before looking.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("Picondo Delete Logbook Thread")) {
                t.join();
            }
        }

        Logbook defaultLogbook = Access.getLogbookAccess().findById(1L).orElseThrow();
        // The default logbook still exists and keeps its name.
        assertEquals("Default", defaultLogbook.getName());
    }
}
