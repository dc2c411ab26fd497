/*
 * Checks PreferUtils reads and writes. For an unset key, get gives null, the two-argument get
 * gives its default, getInt gives INTEGER_DEFAULT, getDouble gives -1 and getBool gives false.
 * Int, long, double and boolean values stored with put and then persisted read back unchanged.
 * initialiseAppHashcode creates APP_HASHCODE again after it has been removed.
 */
package uk.co.ralsavik.picondo.model.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class PreferUtilsTest {

    @Test
    void unsetKeysGiveTheirDefaultsAndWrittenValuesKeepTheirTypes() throws Exception {
        assertNull(PreferUtils.get("TEST_UNSET"));
        assertEquals("N0CALL", PreferUtils.get("TEST_UNSET", "N0CALL"));
        assertEquals(PreferUtils.INTEGER_DEFAULT, PreferUtils.getInt("TEST_UNSET"));
        assertEquals(-1, PreferUtils.getDouble("TEST_UNSET"));
        assertFalse(PreferUtils.getBool("TEST_UNSET"));

        PreferUtils.put("TEST_INT", 7300);
        // Five billion is above Integer.MAX_VALUE (2147483647), so this checks that a long is not
        // narrowed to an int on the way through.
        PreferUtils.put("TEST_LONG", 5_000_000_000L);
        PreferUtils.put("TEST_DOUBLE", 0.3);
        PreferUtils.put("TEST_BOOL", true);
        PreferUtils.persist();
        assertEquals(7300, PreferUtils.getInt("TEST_INT"));
        assertEquals(5_000_000_000L, PreferUtils.getLong("TEST_LONG"));
        // The default 0.7 is given so that a match with 0.3 can only come from the stored value.
        assertEquals(0.3, PreferUtils.getDouble("TEST_DOUBLE", 0.7));
        assertEquals(true, PreferUtils.getBool("TEST_BOOL"));

        PreferUtils.getInstance().remove("APP_HASHCODE");
        PreferUtils.initialiseAppHashcode();
        assertNotNull(PreferUtils.get("APP_HASHCODE"));
    }
}
