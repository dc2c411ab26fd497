/*
 * Covers the QSO lifecycle through QSOAccess and QSOSearchRepository: create, duplicate refusal,
 * update, delete, move between logbooks and search. Each test makes its own logbooks or random
 * calls, because the database keeps rows from earlier runs. Searches filter on the run's random
 * day or on the test's own callsign.
 */
package uk.co.ralsavik.picondo.model.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import uk.co.ralsavik.picondo.model.entity.Contest;
import uk.co.ralsavik.picondo.model.entity.Logbook;
import uk.co.ralsavik.picondo.model.entity.Profile;
import uk.co.ralsavik.picondo.model.entity.QSO;
import uk.co.ralsavik.picondo.model.err.AppException;

/**
 * Logging, editing, deleting, moving and searching QSOs.
 */
class QSOJobsTest {

    @BeforeAll
    static void setUp() {
        DbTestData.setUpDatabase();
    }

    @Test
    void createEditAndDeleteAQso() throws Exception {
        QSOAccess access = Access.getQSOAccess();
        Logbook logbook = DbTestData.logbook("Log", Profile.GENERAL);
        QSO qso = DbTestData.qso(DbTestData.call("G4")).comment("first").build();
        assertTrue(access.create(qso, logbook.getId()));
        // A successful create sets the QSO's id.
        assertNotNull(qso.getId());
        // Same call, date and start time as the first QSO. The explicit timeOn replaces the
        // next-second time the builder would give.
        QSO copy = DbTestData.qso(qso.getCall()).qsoDate(qso.getQsoDate()).timeOn(qso.getTimeOn()).build();
        // The duplicate is refused with an AppException rather than a false return.
        assertThrows(AppException.class, () -> access.create(copy, logbook.getId()));

        QSO stored = access.findById(qso.getId()).orElseThrow();
        assertEquals(qso.getTimeOn(), stored.getTimeOn());
        stored.setComment("edited");
        stored.setBand("40m");
        assertTrue(access.update(stored));
        QSO edited = access.findById(qso.getId()).orElseThrow();
        assertEquals("edited", edited.getComment());
        assertEquals("40m", edited.getBand());
        // An update sets the updated-at time.
        assertNotNull(edited.getUpdatedAt());

        assertTrue(access.deleteById(qso.getId()));
        assertTrue(access.findById(qso.getId()).isEmpty());
    }

    @Test
    void moveQsosToAContestLogbook() throws Exception {
        QSOAccess access = Access.getQSOAccess();
        Logbook from = DbTestData.logbook("From", Profile.GENERAL);
        Logbook to = DbTestData.logbook("To", Profile.CONTEST);
        QSO qso = DbTestData.qso(DbTestData.call("F5")).build();
        access.create(qso, from.getId());

        // The target's profile and activity ids are applied to the moved QSOs, turning a general
        // QSO into a contest one.
        access.moveQSOsToLogbook(List.of(qso.getId()), to.getId(), to.getProfileId(), to.getActivityId());

        QSO moved = access.findById(qso.getId()).orElseThrow();
        assertEquals(to.getId(), moved.getLogbookId());
        assertEquals(Profile.CONTEST.ordinal(), moved.getProfileId());
        assertEquals(to.getActivityId(), moved.getActivityId());
        // Nothing is left in the source logbook after the move.
        assertEquals(0, access.countByLogbook(from.getId()));
    }

    @Test
    void searchByCallsignFindsPortableCallsWithinTheDates() throws Exception {
        QSOAccess access = Access.getQSOAccess();
        String call = DbTestData.call("ON4");
        // All four go into logbook 1 on the same day. The ON5 call can never contain the ON4 call.
        for (String c : List.of(call, call + "/P", "F/" + call, DbTestData.call("ON5"))) {
            access.create(DbTestData.qso(c).build(), 1L);
        }
        // Same call, but 30 days later, so it falls outside the single-day range below.
        access.create(DbTestData.qso(call).qsoDate(DbTestData.day().plusDays(30)).build(), 1L);

        SearchCriteria criteria = new SearchCriteria();
        criteria.setCallsign(call.toLowerCase());
        // A lower-case search finds the base call, /P, F/ and the later QSO, which makes four; the
        // ON5 call is not included.
        assertEquals(4, Access.getQSOSearchRepository().search(criteria).size());
        criteria.setStartDate(DbTestData.day());
        criteria.setEndDate(DbTestData.day());
        // Limited to the run's day, the later QSO drops out, leaving three.
        assertEquals(3, Access.getQSOSearchRepository().search(criteria).size());
    }

    @Test
    void searchByContestFindsTheQsosOfThatContest() throws Exception {
        Logbook logbook = DbTestData.logbook("Sweepstakes", Profile.CONTEST);
        Contest contest = Access.getContestAccess().read(logbook.getActivityId()).orElseThrow();
        contest.setContestTypeId("ARRL-SS-SSB");
        Access.getContestAccess().update(contest);
        QSO qso = DbTestData.qso(DbTestData.call("W1")).profileId(Profile.CONTEST.ordinal())
                .activityId(contest.getId()).build();
        Access.getQSOAccess().create(qso, logbook.getId());

        SearchCriteria criteria = new SearchCriteria();
        // The search uses the contest's display name, which ARRL-SS-SSB is expected to have.
        // Earlier runs may match too, so the QSO is picked out by its call.
        criteria.setContest("November Sweepstakes SSB");
        List<QSO> found = Access.getQSOSearchRepository().search(criteria);
        QSO match = found.stream().filter(q -> q.getCall().equals(qso.getCall())).findFirst().orElseThrow();
        assertEquals(qso.getId(), match.getId());
        assertEquals(qso.getQsoDate(), match.getQsoDate());
    }
}
