package uk.co.ralsavik.picondo.model.weather;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import uk.co.ralsavik.picondo.LocalServer;
import uk.co.ralsavik.picondo.LocalServer.Reply;
import uk.co.ralsavik.picondo.model.util.PreferUtils;

/**
 * Both NOAA texts fetched from a local HTTP server through the URL preferences.
 */
class NoaaParsersTest {

    /**
     * The past day mentions R2 and the next day R1, so an R level of 1 shows that the parser read
     * the forward-looking paragraph. No S level is mentioned, and the test expects 0.
     */
    private static final String WWV = """
            :Product: Geophysical Alert Message wwv.txt
            :Issued: 2025 Mar 03 0605 UTC
            #
            Solar-terrestrial indices for 02 March follow.
            Solar flux 160 and estimated planetary A-index 8.
            The estimated planetary K-index at 0600 UTC on 03 March was 2.33.

            Space weather for the past 24 hours has been moderate.
            Radio blackouts reaching the R2 level occurred.

            Space weather for the next 24 hours is predicted to be minor.
            Radio blackouts reaching the R1 level are likely.
            """;

    /**
     * The (G1) tag after 5.00 in the 21-00 row checks that a trailing scale tag neither stops the
     * number from being read nor shifts the next column.
     */
    private static final String FORECAST = """
            :Product: 3-Day Forecast
            :Issued: 2025 Mar 03 1230 UTC
            The greatest expected 3 hr Kp for Mar 03-Mar 05 2025 is 5.00 (NOAA Scale G1).

            NOAA Kp index breakdown Mar 03-Mar 05 2025

                         Mar 03       Mar 04       Mar 05
            00-03UT       2.67         3.33         2.00
            03-06UT       2.33         3.00         1.67
            06-09UT       2.00         2.67         1.33
            09-12UT       1.67         2.33         1.33
            12-15UT       1.67         2.67         1.67
            15-18UT       2.00         3.67         2.00
            18-21UT       2.67         4.67         2.33
            21-00UT       3.33         5.00 (G1)    2.67

            Rationale: a coronal hole may raise activity on 04 Mar.
            """;

    /**
     * Static because it is started once in BeforeAll and closed in AfterAll for both tests.
     */
    private static LocalServer server;

    @BeforeAll
    static void serve() throws Exception {
        // Any path other than /wwv.txt gets the forecast, so the exact path of the Kp URL is not
        // checked.
        server = new LocalServer(request -> new Reply(200, request.uri().equals("/wwv.txt") ? WWV : FORECAST));
        PreferUtils.put("NOAA_WWV_URL", server.url("/wwv.txt"));
        PreferUtils.put("NOAA_KP_URL", server.url("/3-day-forecast.txt"));
    }

    @AfterAll
    static void stop() {
        server.close();
        // Removing the URLs keeps later tests from fetching from the closed server.
        PreferUtils.getInstance().remove("NOAA_WWV_URL");
        PreferUtils.getInstance().remove("NOAA_KP_URL");
    }

    @Test
    void spaceWeatherTakesItsLevelsFromTheNext24Hours() throws Exception {
        SpaceWeatherData data = NoaaSpaceWeatherParser.readSpaceWeatherData();

        assertEquals(LocalDateTime.of(2025, 3, 3, 6, 5), data.getUtcDateTime());
        assertEquals(160, data.getSolarFlux());
        assertEquals(8, data.getPlanetaryAIndex());
        // The K-index at 0600 UTC is the only K value in the text.
        assertEquals(2.33, data.getPlanetaryKIndex());
        assertEquals(1, data.getRLevel());
        assertEquals(0, data.getSLevel());
    }

    @Test
    void kpForecastGivesEachDayItsEightRangesInTimeOrder() throws Exception {
        KpForecastData data = NoaaKpIndexParser.fetchAndParse();

        assertEquals(5.00, data.getMaxExpectedKp());
        assertEquals("NOAA Scale G1", data.getNoaaScale());
        List<KpDayForecast> days = data.getDailyForecasts();
        assertEquals(3, days.size());
        // The table rows give no year, and the test expects the current UTC year rather than the
        // year in the header.
        int year = LocalDate.now(ZoneOffset.UTC).getYear();
        assertEquals(LocalDate.of(year, 3, 4), days.get(1).getDate());
        // List.copyOf keeps the iteration order of getUtcRanges, so the ranges must come back in
        // the table's row order.
        assertEquals(List.of("00-03", "03-06", "06-09", "09-12", "12-15", "15-18", "18-21", "21-00"),
                List.copyOf(days.get(1).getUtcRanges()));
        assertEquals(5.00, days.get(1).getKpValue("21-00"));
        // 2.67 is the third column of the row holding the tagged cell, which shows the tag didn't
        // shift it.
        assertEquals(2.67, days.get(2).getKpValue("21-00"));
    }
}
