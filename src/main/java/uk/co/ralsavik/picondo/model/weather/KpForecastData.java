package uk.co.ralsavik.picondo.model.weather;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represents the Kp forecast data for a 3-day period.
 *
 */
public class KpForecastData {
   /**
    * Kept as the issued text, not parsed into a date.
    */
   private final String issueDate;
   private final double maxExpectedKp;
   private final String noaaScale;
   private final List<KpDayForecast> dailyForecasts;
    
   /**
    * Creates a new KpForecastData instance.
    *
    * @param issueDate The date this forecast was issued
    * @param maxExpectedKp The maximum expected Kp value
    * @param noaaScale The NOAA scale value (e.g., "NOAA Scale G1")
    */
   public KpForecastData(String issueDate, double maxExpectedKp, String noaaScale) {
      this.issueDate = issueDate;
      this.maxExpectedKp = maxExpectedKp;
      this.noaaScale = noaaScale;
      // Starts empty; days are added afterwards, one at a time, in the order they should be
      // listed.
      this.dailyForecasts = new ArrayList<>();
   }
    
   /**
    * Adds a day forecast to this forecast data.
    *
    * @param dayForecast The day forecast to add
    */
   public void addDayForecast(KpDayForecast dayForecast) {
      // No null or duplicate check; the call order is the order returned and printed.
      dailyForecasts.add(dayForecast);
   }
    
   /**
    * Gets the list of daily forecasts.
    *
    * @return The daily forecasts
    */
   public List<KpDayForecast> getDailyForecasts() {
      // Returns a read-only view of the live list, so days added later still show up here, but
      // callers cannot change it.
      return Collections.unmodifiableList(dailyForecasts);
   }
    
   /**
    * Gets the date this forecast was issued.
    *
    * @return The issue date
    */
   public String getIssueDate() {
      return issueDate;
   }
    
   /**
    * Gets the maximum expected Kp value.
    *
    * @return The maximum expected Kp
    */
   public double getMaxExpectedKp() {
      return maxExpectedKp;
   }
    
   /**
    * Gets the NOAA scale value.
    *
    * @return The NOAA scale (e.g., "NOAA Scale G1")
    */
   public String getNoaaScale() {
      return noaaScale;
   }
    
   @Override
   public String toString() {
     StringBuilder sb = new StringBuilder();
     sb.append("KpForecastData{\n");
     sb.append("  issueDate='").append(issueDate).append("'\n");
     sb.append("  maxExpectedKp=").append(maxExpectedKp).append("\n");
     sb.append("  noaaScale='").append(noaaScale).append("'\n");
     sb.append("  dailyForecasts=[\n");
     
     for (KpDayForecast forecast : dailyForecasts) {
       sb.append("    ").append(forecast).append("\n");
     }
     
     sb.append("  ]\n");
     sb.append("}");
     return sb.toString();
   }
}
