/*
 * Checks CountryLookup against the bundled cty.csv and the country table in the migrated test
 * database. Parameterised cases cover case-insensitive prefixes, longest-prefix precedence and
 * exact whole-call entries. A final sweep resolves every cty.csv entry by its DXCC number and
 * confirms a flag resource exists for it.
 */
package uk.co.ralsavik.picondo.model.country;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import uk.co.ralsavik.picondo.model.dao.DbTestData;
import uk.co.ralsavik.picondo.model.entity.Country;

/**
 * Finding the DXCC entity of a callsign from /data/cty.csv and the country table.
 */
class CountryLookupTest {

    private static CountryLookup lookup;

    @BeforeAll
    static void setUp() {
        // The database must be migrated before the lookup is built, because the lookup reads the
        // country table.
        DbTestData.setUpDatabase();
        lookup = new CountryLookup();
    }

    @ParameterizedTest
    @CsvSource({
        "g4abc, England, GB",        // prefix, in any case
        "GM4ABC, Scotland, GB",      // a longer prefix beats G
        "KH6XYZ, Hawaii, US",        // and KH6 beats K
        "K1ABC, United States of America, US",
        "KC4AAA, Antarctica, AQ",    // an exact =CALL entry beats the K prefix
        "4U1UN, United Nations HQ, US"
    })
    void callsignsFindTheirEntity(String call, String name, String code) {
        // For example, "GM4ABC" matches both G and GM, and the longer GM wins, giving Scotland.
        Country country = lookup.lookupCountry(call);
        assertEquals(name, country.getName());
        assertEquals(code, country.getCode());
    }

    @Test
    void unknownCallsignsFindNothing() {
        // A call that matches no entry gives null rather than a placeholder country.
        assertNull(lookup.lookupCountry("QQ1ABC"));
        // An exact entry does not act as a prefix.
        assertNull(lookup.lookupCountry("4U1UNX"));
    }

    @Test
    void everyEntityOfCtyHasItsCountryRowAndFlag() throws Exception {
        String cty;
        try (InputStream is = getClass().getResourceAsStream("/data/cty.csv")) {
            cty = new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Entries are split on ';' and fields on ','. Field 0 is used as a prefix, field 1 as the
        // name and field 2 as the DXCC number. A blank piece, such as the one after a trailing
        // ';', is skipped.
        for (String entry : cty.split(";")) {
            if (entry.isBlank()) {
                continue;
            }
            String[] fields = entry.trim().split(",");
            Country country = lookup.lookupCountryByDxcc(Integer.parseInt(fields[2]));
            assertEquals(fields[1], country.getName());
            // A callsign is built from the prefix, so prefix "G" gives "G1AB". The returned value
            // is a classpath path that must resolve to a resource.
            String flag = lookup.getCountryFlag(country.getCode(), fields[0] + "1AB");
            assertNotNull(getClass().getResource(flag), flag);
        }
    }
}
