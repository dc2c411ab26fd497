package uk.co.ralsavik.picondo.model.weather;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.model.err.AppException;
import uk.co.ralsavik.picondo.model.util.PreferUtils;
import uk.co.ralsavik.picondo.model.util.ValidUtils;

/**
 * Parser for NOAA space weather data.
 */
public class NoaaSpaceWeatherParser {
    private static final String NOAA_URL = "https://services.swpc.noaa.gov/text/wwv.txt";
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Reads and parses the space weather data from NOAA SWPC.
     *
     * @return SpaceWeatherData object containing the parsed information
     * @throws IOException In case of fetch issues.
     * @throws InterruptedException Threading problems.
     */
    public static SpaceWeatherData readSpaceWeatherData() 
            throws IOException, InterruptedException {
        String content = fetchUrlContent(PreferUtils.get("NOAA_WWV_URL", NOAA_URL));
        return parseSpaceWeatherData(content);
    }

    /**
     * Fetches content from the specified URL.
     *
     * @param urlString URL to fetch content from
     * @return Content as string
     */
    private static String fetchUrlContent(String urlString) 
            throws IOException, InterruptedException {
        URI uri;
        try {
            // URI.create reports a bad string with IllegalArgumentException. It is rewrapped so
            // callers handle only IOException.
            uri = URI.create(urlString);
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid URL: " + urlString, e);
        }
        // Connecting and the whole request are each limited to 10 seconds; on expiry send throws a
        // subtype of IOException.
        HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();
             
        HttpRequest request = HttpRequest.newBuilder()
            .uri(uri)
            .timeout(Duration.ofSeconds(10))
            .GET()
            .build();
             
        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
             
        // This client does not follow redirects, so any status other than 200, including a 3xx,
        // throws here.
        if (response.statusCode() != 200) {
            throw new IOException("HTTP error code: " + response.statusCode());
        }
             
        return response.body();
    }

    /**
     * Parses the raw space weather data.
     *
     * @param content Raw content from the NOAA source
     */
    private static SpaceWeatherData parseSpaceWeatherData(String content) {
        // Any failure while reading the date, including an unknown month or an impossible day, is
        // logged and rethrown as AppException. The other values fall back to markers instead of
        // failing.
        try {
            LocalDateTime utcDateTime = extractDateTime(content);
            
            int[] fluxAndAIndex = extractSolarFluxAndAIndex(content);
            int solarFlux = fluxAndAIndex[0];
            int planetaryAIndex = fluxAndAIndex[1];
            
            double planetaryKIndex = extractPlanetaryKIndex(content);
            
            int sLevel = extractSLevel(content);
            int rLevel = extractRLevel(content);

            return new SpaceWeatherData(
                solarFlux, 
                planetaryAIndex, 
                planetaryKIndex, 
                sLevel, 
                rLevel, 
                utcDateTime
            );
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            throw new AppException(ex);
        }
    }

    /**
     * Extracts the date and time from the content
     * 
     * @param content Raw content from the NOAA source
     * @return LocalDateTime object
     */
    private static LocalDateTime extractDateTime(String content) {
        Pattern pattern = Pattern.compile(
            ":Issued: (\\d{4}) (\\w{3}) (\\d{1,2}) (\\d{4}) UTC"
        );
        Matcher matcher = pattern.matcher(content);
        
        if (matcher.find()) {
            int year = Integer.parseInt(matcher.group(1));
            String monthStr = matcher.group(2);
            int day = Integer.parseInt(matcher.group(3));
            String timeStr = matcher.group(4);
            
            // The month abbreviation is matched without regard to case; anything else throws
            // IllegalArgumentException.
            int month = convertMonthToNumber(monthStr);
            
            // The four-digit time splits into hour and minute, so "0105" gives 01:05.
            int hour = Integer.parseInt(timeStr.substring(0, 2));
            int minute = Integer.parseInt(timeStr.substring(2, 4));
            
            // Throws DateTimeException for a day the month lacks, such as 31 in a 30-day month.
            return LocalDateTime.of(year, month, day, hour, minute);
        }
        
        throw new IllegalArgumentException("Could not parse UTC date and time from content");
    }

    /**
     * Extracts solar flux and planetary A-index from the content.
     * 
     * @param content Raw content from the NOAA source
     * @return Array containing [solarFlux, planetaryAIndex]
     */
    private static int[] extractSolarFluxAndAIndex(String content) {
        Pattern pattern = Pattern.compile(
            "Solar flux (\\d+) and estimated planetary A-index (\\d+)"
        );
        Matcher matcher = pattern.matcher(content);
        
        // -1 marks a missing value. When the line is absent, both stay -1 and the failure is only
        // logged, not thrown.
        int solarFlux = -1;
        int aIndex = -1;
        
        if (matcher.find()) {
            // Digits rejected by ValidUtils.isInteger give -1 for that value rather than an
            // exception.
            solarFlux = (ValidUtils.isInteger(matcher.group(1))) ? Integer.parseInt(matcher.group(1)) : -1;
            aIndex = (ValidUtils.isInteger(matcher.group(2))) ? Integer.parseInt(matcher.group(2)) : -1;
            
            return new int[]{solarFlux, aIndex};
        }
        
        // The AppException is built only to carry the message into the log; it is never thrown.
        LOGGER.error(new AppException("Could not parse solar flux and planetary A-index from content. Content: " + content));
        
        return new int[]{solarFlux, aIndex};
    }

    /**
     * Extracts planetary K-index from the content.
     * 
     * @param content Raw content from the NOAA source
     * @return Planetary K-index
     */
    private static double extractPlanetaryKIndex(String content) {
        // Patterns go from strictest to loosest and the first that matches wins. If its number
        // does not parse, -1 is returned without trying the next pattern. This form needs a period
        // after the value; the greedy group backs off one character, so "2.33." gives "2.33".
        Pattern pattern = Pattern.compile("The estimated planetary K-index at \\d{4} UTC on \\d{1,2} \\w{3} was ([\\d.]+)\\.");
        Matcher matcher = pattern.matcher(content);

        // -1 marks a K-index that could not be read.
        double kIndexError = -1;
        
        if (matcher.find()) {
            String kIndexStr = matcher.group(1);
            try {
                return Double.parseDouble(kIndexStr);
            } catch (NumberFormatException e) {
                LOGGER.error(new AppException("Debug - Failed to parse K-index:" +  kIndexStr, e));
                return kIndexError;
            }
        }
        
        // If the first pattern fails, try a more lenient pattern as fallback
        Pattern altPattern1 = Pattern.compile("planetary K-index.*?was ([\\d.]+)");
        Matcher altMatcher1 = altPattern1.matcher(content);
        
        if (altMatcher1.find()) {
            // Clean up the captured value to remove any trailing period
            String kIndexStr = altMatcher1.group(1).replaceAll("\\.$", "");
            try {
                return Double.parseDouble(kIndexStr);
            } catch (NumberFormatException e) {
                LOGGER.error(new AppException("Debug - Failed to parse K-index (alt 1):" +  kIndexStr, e));
                return kIndexError;
            }
        }
        
        // Last resort, very lenient pattern
        Pattern altPattern2 = Pattern.compile("K-index.*?([\\d.]+)");
        Matcher altMatcher2 = altPattern2.matcher(content);
        
        if (altMatcher2.find()) {
            String kIndexStr = altMatcher2.group(1).replaceAll("\\.$", "");
            try {
                return Double.parseDouble(kIndexStr);
            } catch (NumberFormatException e) {
                LOGGER.error(new AppException("Debug - Failed to parse K-index (alt 2):" +  kIndexStr, e));
                return kIndexError;
            }
        }
        
        LOGGER.error(new AppException("Could not parse planetary K-index from content. Content: " + content));
        
        return kIndexError;
    }

    /**
     * Extracts the highest predicted S level.
     * 
     * @param content Raw content from the NOAA source
     * @return Predicted S level (0 if no predictions)
     */
    private static int extractSLevel(String content) {
        // Only the text after the first "Space weather for the next 24 hours", up to any repeat of
        // it, is searched. Without the heading the result is 0, the same as no predicted storm.
        // With several matches the highest of S1 to S5 wins.
        String[] sections = content.split("Space weather for the next 24 hours");
        if (sections.length > 1) {
            String predictionSection = sections[1];
            Pattern pattern = Pattern.compile(
                "Solar radiation storms reaching the S([1-5]) level"
            );
            Matcher matcher = pattern.matcher(predictionSection);
            
            int maxSLevel = 0;
            while (matcher.find()) {
                int sLevel = Integer.parseInt(matcher.group(1));
                maxSLevel = Math.max(maxSLevel, sLevel);
            }
            
            return maxSLevel;
        }
        
        return 0;
    }

    /**
     * Extracts the highest predicted R level.
     * 
     * @param content Raw content from the NOAA source
     * @return Predicted R level (0 if no predictions)
     */
    private static int extractRLevel(String content) {
        // Same rule as extractSLevel, for R1 to R5.
        String[] sections = content.split("Space weather for the next 24 hours");
        if (sections.length > 1) {
            String predictionSection = sections[1];
            Pattern pattern = Pattern.compile(
                "Radio blackouts reaching the R([1-5]) level"
            );
            Matcher matcher = pattern.matcher(predictionSection);
            
            int maxRLevel = 0;
            while (matcher.find()) {
                int rLevel = Integer.parseInt(matcher.group(1));
                maxRLevel = Math.max(maxRLevel, rLevel);
            }
            
            return maxRLevel;
        }
        
        return 0;
    }

    /**
     * Converts a three-letter month abbreviation to a number.
     * 
     * @param monthStr Three-letter month abbreviation
     * @return Month number (1-12)
     */
    private static int convertMonthToNumber(String monthStr) {
        switch (monthStr.toLowerCase()) {
            case "jan": return 1;
            case "feb": return 2;
            case "mar": return 3;
            case "apr": return 4;
            case "may": return 5;
            case "jun": return 6;
            case "jul": return 7;
            case "aug": return 8;
            case "sep": return 9;
            case "oct": return 10;
            case "nov": return 11;
            case "dec": return 12;
            default: 
                throw new IllegalArgumentException("Unknown month abbreviation: " + monthStr);
        }
    }
}
