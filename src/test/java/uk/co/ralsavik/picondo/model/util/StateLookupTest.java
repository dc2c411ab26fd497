package uk.co.ralsavik.picondo.model.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Optional;

import org.junit.jupiter.api.Test;

import uk.co.ralsavik.picondo.model.pojo.CanadaState;

/**
 * The state a logged QSO gets from its gridsquare, and the name the activity views show for it.
 */
class StateLookupTest {

    @Test
    void gridsquaresGiveTheirStateCodeAndName() {
        assertEquals("TX", USAUtils.getContactState("EM10"));
        assertEquals(Optional.of("Texas"), USAUtils.getCountryState("EM10"));
        assertNull(CanadaState.fromCode("XX"));
        // Canada's lookup keeps to Canada's outlines even after the US ones are loaded.
        assertEquals("AB", CanadaUtils.getContactState("DO33"));
        assertNull(CanadaUtils.getContactState("EM10"));
        assertEquals("PE", CanadaUtils.getContactState("FN86")); // Prince Edward Island, inside Nova Scotia's outline
    }

    @Test
    void territoriesInsideAStateAndRingsNearTheDateLineOrPoleKeepToTheirOwnArea() {
        assertEquals("ACT", AustraliaUtils.getContactState("QF44nr")); // Canberra
        assertEquals("DC", USAUtils.getContactState("FM18lv")); // Washington
        assertNull(USAUtils.getContactState("JO59")); // Oslo
        assertNull(AustraliaUtils.getContactState("GC05")); // Antarctic Peninsula
    }
}
