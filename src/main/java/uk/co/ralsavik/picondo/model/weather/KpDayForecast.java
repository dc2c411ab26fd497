/*
 * Holds one day's Kp forecast as a map from UTC range text to value. Callers fill it with
 * setKpValue and read it back by iterating getUtcRanges and looking each range up with getKpValue.
 */
package uk.co.ralsavik.picondo.model.weather;

import java.time.LocalDate;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Represents the forecast Kp values of one day, one value per 3-hour UTC range.
 *
 */
public class KpDayForecast {
   /**
    * Only a label: nothing ties the ranges to this day.
    */
   private final LocalDate date;
   /**
    * Ranges such as "00-03" sort as text into time order.
    */
   private final Map<String, Double> kpValues = new TreeMap<>();

   /**
    * Creates a new KpDayForecast instance.
    *
    * @param date The day of the forecast
    */
   public KpDayForecast(LocalDate date) {
      this.date = date;
   }

   /**
    * Gets the day of the forecast.
    *
    * @return The date
    */
   public LocalDate getDate() {
      return date;
   }

   /**
    * Sets the Kp value of a UTC range. Setting a range again replaces its value.
    *
    * @param utcRange The UTC range, e.g. "00-03"
    * @param kp The forecast Kp value
    */
   public void setKpValue(String utcRange, double kp) {
      // The range text is not checked, so "0-3" and "00-03" would be kept as separate entries.
      kpValues.put(utcRange, kp);
   }

   /**
    * Gets the UTC ranges that have a value.
    *
    * @return The ranges in time order
    */
   public Set<String> getUtcRanges() {
      // A live view of the map in key order: later setKpValue calls show through it, and removing
      // a range from it removes its value.
      return kpValues.keySet();
   }

   /**
    * Gets the Kp value of a UTC range.
    *
    * @param utcRange The UTC range
    * @return The Kp value, or null when the range has none
    */
   public Double getKpValue(String utcRange) {
      return kpValues.get(utcRange);
   }

   @Override
   public String toString() {
      // Lists the values in range order.
      return "KpDayForecast{date=" + date + ", kpValues=" + kpValues + "}";
   }
}
