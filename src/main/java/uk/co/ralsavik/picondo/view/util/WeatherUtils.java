/*
 * Turns space-weather readings into display indicators, each holding a localised title, a measure
 * text, the value as text, a localised severity label and a hex colour. Every method sorts its
 * input into a severity band, picks a colour from a shared set of constants named GREEN through
 * MAGENTA, and fetches its labels through I18NUtils. The methods share only these constants and
 * keep no state.
 */
package uk.co.ralsavik.picondo.view.util;

import uk.co.ralsavik.picondo.view.data.WeatherIndicatorData;

public class WeatherUtils {

  private static final String GREEN = "#57B757";
  private static final String YELLOW = "#DBAC1C";
  private static final String ORANGE = "#FBA71B";
  private static final String ORANGE_RED = "#F3622D";
  private static final String RED = "#C7171E";
  private static final String PURPLE = "#9A42C8";
  private static final String MAGENTA = "#C84164";

  /**
   * The value is truncated to an int to choose the band, so 4.9 falls in the index-4 band but is
   * still shown as 4.9. Indexes outside 0 to 8, such as 9 or -1, take the default band.
   */
  public static WeatherIndicatorData getKappaIndicator(double value) {
    String color;
    String scale;
    int index = (int) value;
    switch(index) {
      // Indexes 0 and 1 share the lowest band.
      case 0, 1: {
        color = GREEN;
        scale = I18NUtils.get("weather.k_very_quiet");
        break;
      }
      case 2: {
        color = GREEN;
        scale = I18NUtils.get("weather.k_quiet");
        break;
      }
      case 3: {
        color = YELLOW;
        scale = I18NUtils.get("weather.k_unsettled");
        break;
      }
      case 4: {
        color = ORANGE;
        scale = I18NUtils.get("weather.k_active");
        break;
      }
      case 5: {
        color = ORANGE_RED;
        scale = I18NUtils.get("weather.k_g1");
        break;
      }
      case 6: {
        color = RED;
        scale = I18NUtils.get("weather.k_g2");
        break;
      }
      case 7: {
        color = PURPLE;
        scale = I18NUtils.get("weather.k_g3");
        break;
      }
      case 8: {
        color = MAGENTA;
        scale = I18NUtils.get("weather.k_g4");
        break;
      }
      default: {
        color = MAGENTA;
        scale = I18NUtils.get("weather.k_g5");
        break;
      }
    }
    // String.format uses the default locale with one decimal place, so 3.25 may show as 3.3, or as
    // 3,3 where the locale uses a decimal comma.
    return new WeatherIndicatorData(I18NUtils.get("weather.indicators_k"), I18NUtils.get("weather.measures_k"), String.format("%.1f", value), scale, color);
  }

  /**
   * The thresholds are inclusive upper bounds: 0 to 7, 8 to 15, 16 to 29, 30 to 49, 50 to 99, then
   * 100 and above; negative values fall in the first band. For example, 30 gives ORANGE_RED with
   * the weather.k_g1 label. The severity labels reuse the K-index keys.
   */
  public static WeatherIndicatorData getAlphaIndicator(int value) {
    String color;
    String scale;
    if (value <= 7) {
      color = GREEN;
      scale = I18NUtils.get("weather.k_quiet");
    } else if (value <= 15) {
      color = YELLOW;
      scale = I18NUtils.get("weather.k_unsettled");
    } else if (value <= 29) {
      color = ORANGE;
      scale = I18NUtils.get("weather.k_active");
    } else if (value <= 49) {
      color = ORANGE_RED;
      scale = I18NUtils.get("weather.k_g1");
    } else if (value <= 99) {
      color = RED;
      scale = I18NUtils.get("weather.k_g2");
    } else {
      color = PURPLE;
      scale = I18NUtils.get("weather.k_g3");
    }
    return new WeatherIndicatorData(I18NUtils.get("weather.indicators_a"), I18NUtils.get("weather.measures_a"), String.valueOf(value), scale, color);
  }

  /**
   * Here higher values rank better, so the bands are inclusive lower bounds: 100 and above, 90 to
   * 99, 80 to 89, and below 80.
   */
  public static WeatherIndicatorData getSolarFluxIndicator(int value) {
    String color;
    String scale;
    if (value >= 100) {
      color = GREEN;
      scale = I18NUtils.get("weather.sfi_hi");
    } else if (value >= 90) {
      color = GREEN;
      scale = I18NUtils.get("weather.sfi_mod");
    } else if (value >= 80) {
      color = YELLOW;
      scale = I18NUtils.get("weather.sfi_low");
    } else {
      color = ORANGE_RED;
      scale = I18NUtils.get("weather.sfi_vlow");
    }
    return new WeatherIndicatorData(I18NUtils.get("weather.indicators_sf"), I18NUtils.get("weather.measures_sf"), String.valueOf(value), scale, color);
  }

  /**
   * sIndex only chooses between the S and R title and measure keys; both share the same 0 to 4
   * bands and colours. Values above 4, and negative values, take the default band.
   */
  public static WeatherIndicatorData getSRIndicator(int value, boolean sIndex) {
    String color;
    String scale;
    String indicator = sIndex ? I18NUtils.get("weather.indicators_sr") : I18NUtils.get("weather.indicators_rb");
    String measure = sIndex ? I18NUtils.get("weather.measures_sr") : I18NUtils.get("weather.measures_rb");
    switch(value) {
      case 0: {
        color = GREEN;
        scale = I18NUtils.get("weather.sr_none");
        break;
      }
      case 1: {
        color = YELLOW;
        scale = I18NUtils.get("weather.sr_min");
        break;
      }
      case 2: {
        color = ORANGE;
        scale = I18NUtils.get("weather.sr_mod");
        break;
      }
      case 3: {
        color = ORANGE_RED;
        scale = I18NUtils.get("weather.sr_str");
        break;
      }
      case 4: {
        color = RED;
        scale = I18NUtils.get("weather.sr_sev");
        break;
      }
      // This is the last label in the switch, so it needs no break.
      default: {
        color = PURPLE;
        scale = I18NUtils.get("weather.sr_extr");
      }
    }
    return new WeatherIndicatorData(indicator, measure, String.valueOf(value), scale, color);
  }

}
