/*
 * Provides contest helpers for the view layer. Three enums of exchange-field choices are turned
 * into arrays of display labels. The remaining methods are thin wrappers over the data access
 * layer that rethrow SQLException as the unchecked AppException. contestTypeInDb reads a contest
 * type and creates it when it is absent. getCurrentContestOptions follows the current-logbook
 * preference to its logbook, then to the contest named by that logbook's activity id.
 */
package uk.co.ralsavik.picondo.view.util;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import uk.co.ralsavik.picondo.model.country.CountryLookup;
import uk.co.ralsavik.picondo.model.dao.Access;
import uk.co.ralsavik.picondo.model.entity.Contest;
import uk.co.ralsavik.picondo.model.entity.ContestType;
import uk.co.ralsavik.picondo.model.entity.Country;
import uk.co.ralsavik.picondo.model.entity.Logbook;
import uk.co.ralsavik.picondo.model.err.AppException;
import uk.co.ralsavik.picondo.model.pojo.ContestOptions;
import uk.co.ralsavik.picondo.model.util.PreferUtils;

public class ContestUtils {

    public enum OneOption {
        RST("RST/Signal Report"),
        SERIAL("Serial Number"),
        GRID("Gridsquare"),
        CALL("Callsign"),
        IDENTIFIER("Identifier"),
        /**
         * BLANK carries a single space rather than empty text, and sits last here but first in the
         * other two enums.
         */
        BLANK(" ");

        private final String text;

        OneOption(String text) {
            this.text = text;
        }

        public String getText() {
            return this.text;
        }
    }

    public enum TwoOption {
        BLANK(" "),
        SERIAL("Serial Number"),
        CQZ("CQ Zone"),
        ITUZ("ITU Zone"),
        SECTION("Section"),
        STATE("State/Province"),
        GRID("Gridsquare"),
        POWER("Power Level"),
        AGE("Age"),
        NAME("Name"),
        CLASS("Class"),
        COUNTY("County"),
        IDENTIFIER("Identifier"),
        CHECK("Check");

        private final String text;

        TwoOption(String text) {
            this.text = text;
        }

        public String getText() {
            return this.text;
        }
    }

    public enum ThreeOption {
        BLANK(" "),
        CQZ("CQ Zone"),
        ITUZ("ITU Zone"),
        SECTION("Section"),
        STATE("State/Province"),
        POWER("Power Level"),
        AGE("Age"),
        NAME("Name"),
        COUNTY("County"),
        CHECK("Check"),
        PREC("Precedence"),
        IDENTIFIER("Identifier");

        private final String text;

        ThreeOption(String text) {
            this.text = text;
        }

        public String getText() {
            return this.text;
        }
    }

    /**
     * Labels follow constant declaration order, so index 0 here is the RST label and the last is
     * the blank entry; reordering the constants changes every index in the returned array.
     */
    public static String[] getOptionOne() {
        return Arrays.stream(OneOption.values())
                .map(OneOption::getText)
                .toArray(String[]::new);
    }

    public static String[] getOptionTwo() {
        return Arrays.stream(TwoOption.values())
                .map(TwoOption::getText)
                .toArray(String[]::new);
    }

    public static String[] getOptionThree() {
        return Arrays.stream(ThreeOption.values())
                .map(ThreeOption::getText)
                .toArray(String[]::new);
    }

    public static Country getMyCountry() {
        // The country comes from the STATION_CALLSIGN preference through a fresh CountryLookup on
        // each call.
        return new CountryLookup().lookupCountry(PreferUtils.get("STATION_CALLSIGN"));
    }

    public static ContestType contestTypeInDb(String id, String description) {
        // A null id returns null before any database access.
        if (id == null) return null;

        try {
            ContestType ct = Access.getContestTypeAccess().read(id).orElse(null);
            // An existing row is returned as stored, so a different description passed in is
            // ignored rather than written back; for example, id "X" absent creates and returns
            // ContestType("X", description).
            if (ct == null) {
                // not in db so add it new so a foreign key can be created
                ct = new ContestType(id, description);
                Access.getContestTypeAccess().create(ct);
            }
            return ct;
        } catch (SQLException e) {
            // Wrap in a runtime exception and let someone else handle it
            throw new AppException(e);
        }
    }

    public static ContestOptions getCurrentContestOptions() {
        try {
            // The logbook id comes from the CURRENT_LOGBOOK_ID preference.
            Logbook currentLogbook = Access.getLogbookAccess()
                    .findById(PreferUtils.getInt("CURRENT_LOGBOOK_ID")).orElse(null);
            // Null is returned when no logbook matches that id, when the logbook has no activity
            // id, or when no contest matches the activity id.
            if (currentLogbook != null && currentLogbook.getActivityId() != null) {
                // The logbook's activity id is used directly as the contest key.
                Contest contest = Access.getContestAccess().read(currentLogbook.getActivityId()).orElse(null);
                return contest == null ? null : contest.getContestOptions();
            }
        } catch (SQLException e) {
            throw new AppException(e);
        }
        return null;
    }

    public static List<ContestType> getContestTypesForLetter(String letter) {
        try {
            // The letter is passed through unchanged; the result list is whatever the access layer
            // returns.
            return Access.getContestTypeAccess().readAllForLetter(letter);
        } catch (SQLException e) {
            throw new AppException(e);
        }
    }

    public static Optional<Contest> readLatestByContestType(String type) {
        try {
            // Only SQLException is wrapped here; the Optional from the access layer is returned
            // untouched.
            return Access.getContestAccess().readLatestByContestType(type);
        } catch (SQLException e) {
            throw new AppException(e);
        }
    }

    public static List<ContestType> getContestTypes() {
        try {
            // Reads every contest type with no filtering, wrapping database errors in AppException
            // like the other helpers.
            return Access.getContestTypeAccess().readAll();
        } catch (SQLException e) {
            throw new AppException(e);
        }
    }
}
