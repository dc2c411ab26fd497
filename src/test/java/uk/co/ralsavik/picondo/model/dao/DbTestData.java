/*
 * Gives the database tests a one-time migration, random names and callsigns, and a QSO builder.
 * All built QSOs share one day per run, and each builder's time is one second later than the last.
 * The random source, the day and the second counter are static, so every test class in the JVM
 * shares them. Call setUpDatabase before using any Access object.
 */
package uk.co.ralsavik.picondo.model.dao;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Random;

import uk.co.ralsavik.picondo.model.entity.Logbook;
import uk.co.ralsavik.picondo.model.entity.Profile;
import uk.co.ralsavik.picondo.model.entity.QSO;
import uk.co.ralsavik.picondo.model.util.DbUtils;

/**
 * Test data for the database jobs. The test database lives in the build folder and is kept
 * between runs, so names and callsigns carry a random part and no test relies on an empty table.
 */
public final class DbTestData {

    private static final Random RANDOM = new Random();
    /**
     * Picked once when the class loads, anywhere from 2001-01-01 to 8000 days later, so dates from
     * different runs rarely meet.
     */
    private static final LocalDate DAY = LocalDate.of(2001, 1, 1).plusDays(RANDOM.nextInt(8000));
    /**
     * Seconds after 12:00 already handed out. Each call to qso takes the next one.
     */
    private static int second;
    /**
     * Guarded by the synchronized setUpDatabase, so the migration runs once however many test
     * classes call it.
     */
    private static boolean migrated;

    private DbTestData() {
    }

    /**
     * Migrates the test database the way the program does at start-up.
     */
    public static synchronized void setUpDatabase() {
        if (!migrated) {
            DbUtils.handleDbSetup();
            migrated = true;
        }
    }

    public static String unique(String name) {
        // Appends a random non-negative int written in base 36, at most six characters, so
        // repeated runs get fresh names.
        return name + " " + Integer.toString(RANDOM.nextInt(Integer.MAX_VALUE), 36);
    }

    /**
     * A callsign with the given prefix and a random three-letter suffix, e.g. "G4" gives G4QXZ.
     */
    public static String call(String prefix) {
        StringBuilder sb = new StringBuilder(prefix);
        for (int i = 0; i < 3; i++) {
            sb.append((char) ('A' + RANDOM.nextInt(26)));
        }
        return sb.toString();
    }

    public static QSO.Builder qso(String call) {
        // The third call gives 12:00:02. Start and end are the same instant, so two built QSOs
        // never share a start time.
        LocalTime time = LocalTime.of(12, 0).plusSeconds(second++);
        return QSO.builder().call(call).qsoDate(DAY).timeOn(time).qsoDateOff(DAY).timeOff(time)
                .freq("14.074").band("20m").mode("SSB").rstSent("59").rstRcvd("57");
    }

    public static LocalDate day() {
        return DAY;
    }

    /**
     * Creates a logbook as the New dialog does; a contest logbook gets a blank contest.
     */
    public static Logbook logbook(String name, Profile profile) throws Exception {
        Logbook logbook = new Logbook(unique(name));
        // The profile is stored by its ordinal.
        logbook.setProfileId(profile.ordinal());
        // A false result from create becomes an exception, so a failed insert stops the test here
        // instead of later.
        if (!Access.getLogbookAccess().create(logbook)) {
            throw new IllegalStateException("logbook not created");
        }
        return logbook;
    }
}
