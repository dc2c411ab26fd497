/*
 * Checks QSOAccessUtils.getNextStx for the logbook named by CURRENT_LOGBOOK_ID. With no QSOs in
 * that logbook it gives null. After serials 1, 3 and 2 are stored out of order it gives 4, one
 * above the highest rather than above the last one stored or the count. A serial of 50 in another
 * contest logbook must not count.
 */
package uk.co.ralsavik.picondo.model.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import uk.co.ralsavik.picondo.model.dao.Access;
import uk.co.ralsavik.picondo.model.dao.DbTestData;
import uk.co.ralsavik.picondo.model.entity.Logbook;
import uk.co.ralsavik.picondo.model.entity.Profile;

/**
 * The next contest serial of the open logbook.
 */
class QSOAccessUtilsTest {

    @BeforeAll
    static void setUp() {
        DbTestData.setUpDatabase();
    }

    @Test
    void nextSerialFollowsTheHighestSentInTheOpenLogbook() throws Exception {
        Logbook contest = DbTestData.logbook("Serials", Profile.CONTEST);
        Logbook other = DbTestData.logbook("Other serials", Profile.CONTEST);
        PreferUtils.put("CURRENT_LOGBOOK_ID", contest.getId());
        assertNull(QSOAccessUtils.getNextStx());

        // Stored out of order so that 4 can only come from the maximum: the last one stored, 2,
        // would give 3.
        for (int stx : new int[] {1, 3, 2}) {
            Access.getQSOAccess().create(DbTestData.qso(DbTestData.call("SP5")).stx(stx).build(), contest.getId());
        }
        Access.getQSOAccess().create(DbTestData.qso(DbTestData.call("SP6")).stx(50).build(), other.getId());

        assertEquals(4, QSOAccessUtils.getNextStx());
    }
}
