package uk.co.ralsavik.picondo.model.weather;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.co.ralsavik.picondo.model.err.AppException;
import uk.co.ralsavik.picondo.model.util.PreferUtils;

/**
 * Parser for NOAA Space Weather Prediction Center's 3-day Kp index forecast.
 */
public class NoaaKpIndexParser {
   private static final String NOAA_URL = "https://services.swpc.noaa.gov/text/3-day-forecast.txt";
    
   /**
    * Fetches and parses the Kp index forecast data from NOAA SWPC.
    * 
    * @return A KpForecastData object with the parsed data
    * @throws IOException If there's an issue fetching the data
    * @throws InterruptedException If the HTTP request is interrupted
    */
   public static KpForecastData fetchAndParse() throws IOException, InterruptedException {
      HttpClient client = HttpClient.newHttpClient();
      HttpRequest request = HttpRequest.newBuilder()
          .uri(URI.create(PreferUtils.get("NOAA_KP_URL", NOAA_URL)))
          .build();
        
      HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
        
      // Only 200 is accepted. A client from newHttpClient does not follow redirects, so a 3xx also
      // ends here.
      if (response.statusCode() != 200) {
         throw new IOException("Failed to fetch data from NOAA. HTTP status: " + response.statusCode());
      }
        
      return parseKpForecastData(response.body());
   }
    
   /**
    * Parses the raw Kp forecast data.
    * 
    * @param rawData The raw text data from NOAA
    * @return A KpForecastData object with the parsed data
    */
   public static KpForecastData parseKpForecastData(String rawData) {
      String[] lines = rawData.split("\n");
        
      // Missing header values fall back to "Unknown" or 0.0; only a missing table throws.
      String issueDate = extractIssueDate(lines);
      double maxExpectedKp = extractMaxExpectedKp(lines);
      String noaaScale = extractNoaaScale(lines);
        
      KpForecastData forecastData = new KpForecastData(issueDate, maxExpectedKp, noaaScale);
        
      int tableStartIndex = findKpTableStart(lines);
      if (tableStartIndex == -1) {
         throw new AppException("Could not find Kp index breakdown table in the data");
      }
        
      // The date header is read two lines below the table title; the line between is skipped.
      List<LocalDate> dates = parseDateHeader(lines[tableStartIndex + 2]);
        
      List<KpDayForecast> dayForecasts = new ArrayList<>();
      for (LocalDate date : dates) {
         dayForecasts.add(new KpDayForecast(date));
      }
        
      // Rows start right after the header. The first blank line, or the first line without "UT",
      // ends the table, so later text is not read.
      for (int i = tableStartIndex + 3; i < lines.length; i++) {
         String line = lines[i].trim();
         if (line.isEmpty() || !line.contains("UT")) {
            break;
         }
            
         parseTimeRangeRow(line, dayForecasts);
      }
        
      for (KpDayForecast dayForecast : dayForecasts) {
         forecastData.addDayForecast(dayForecast);
      }
        
      return forecastData;
   }
    
   /**
    * Extracts the issue date from the raw data.
    */
   private static String extractIssueDate(String[] lines) {
      for (String line : lines) {
         if (line.startsWith(":Issued:")) {
            return line.substring(8).trim();
         }
      }
      return "Unknown";
   }
    
   /**
    * Extracts the maximum expected Kp value from the raw data.
    */
   private static double extractMaxExpectedKp(String[] lines) {
      // The first matching line wins. A value without a decimal point, such as "is 5", does not
      // match and gives 0.0.
      Pattern pattern = Pattern.compile("expected 3 hr Kp.*?is (\\d+\\.\\d+)");
      for (String line : lines) {
         Matcher matcher = pattern.matcher(line);
         if (matcher.find()) {
            return Double.parseDouble(matcher.group(1));
         }
      }
      return 0.0;
   }
    
   /**
    * Extracts the NOAA scale value from the raw data.
    */
   private static String extractNoaaScale(String[] lines) {
      Pattern pattern = Pattern.compile("expected 3 hr Kp.*?\\((NOAA Scale G\\d+)\\)");
      for (String line : lines) {
         Matcher matcher = pattern.matcher(line);
         if (matcher.find()) {
            return matcher.group(1);
         }
      }
      return "Unknown";
   }
    
   /**
    * Finds the starting line index of the Kp index breakdown content.
    */
   private static int findKpTableStart(String[] lines) {
      for (int i = 0; i < lines.length; i++) {
         if (lines[i].contains("NOAA Kp index breakdown")) {
            return i;
         }
      }
      return -1;
   }
    
   /**
    * Parses the date header row to extract the dates.
    */
   private static List<LocalDate> parseDateHeader(String headerLine) {
      List<LocalDate> dates = new ArrayList<>();
      Pattern datePattern = Pattern.compile("(\\w{3} \\d{2})");
      Matcher matcher = datePattern.matcher(headerLine);
        
      // The header has no year, so the current UTC year is used and then corrected below when the
      // year changes.
      int currentYear = LocalDate.now(ZoneOffset.UTC).getYear();
        
      while (matcher.find()) {
         String dateStr = matcher.group(1) + " " + currentYear;
         // Locale.ENGLISH lets month names parse whatever the default locale is.
         DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MMM dd yyyy", Locale.ENGLISH);
         LocalDate date = LocalDate.parse(dateStr, formatter);
         // Header dates are consecutive, so a date earlier than the previous one belongs to the next year
         if (!dates.isEmpty() && date.isBefore(dates.get(dates.size() - 1))) {
            // For "Dec 31 Jan 01", Jan 01 of this year falls before Dec 31, so it moves to next
            // year.
            date = date.plusYears(1);
         }
         dates.add(date);
      }
        
      return dates;
   }
    
   /**
    * Parses a row containing time range and Kp values.
    */
   private static void parseTimeRangeRow(String line, List<KpDayForecast> dayForecasts) {
      Pattern timeRangePattern = Pattern.compile("^(\\d{2}-\\d{2})UT");
      Matcher timeRangeMatcher = timeRangePattern.matcher(line);
        
      if (!timeRangeMatcher.find()) {
         return;
      }
        
      String timeRange = timeRangeMatcher.group(1);
      String valuesLine = line.substring(timeRangeMatcher.end()).trim();
        
      // Only numbers with a decimal point count, so a tag such as "(G1)" is skipped. For "00-03UT
      // 2.67 5.00 (G1) 3.33", days 0, 1 and 2 get 2.67, 5.00 and 3.33.
      Pattern kpPattern = Pattern.compile("(\\d+\\.\\d+)");
      Matcher kpMatcher = kpPattern.matcher(valuesLine);
        
      int dayIndex = 0;
      // Values go to days left to right. Extras past the last day are dropped, and a short row
      // leaves the later days with no value for that range.
      while (kpMatcher.find() && dayIndex < dayForecasts.size()) {
         double kpValue = Double.parseDouble(kpMatcher.group(1));
         dayForecasts.get(dayIndex).setKpValue(timeRange, kpValue);
         dayIndex++;
      }
   }
}
