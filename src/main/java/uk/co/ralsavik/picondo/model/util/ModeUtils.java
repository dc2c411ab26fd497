/*
 * Maps amateur-radio bands, mode strings and frequencies onto the mode names the logger uses.
 * getTargetMode turns a band and a coarse Mode name into a concrete mode. getModeSubmode splits a
 * mode string into mode and submode, and getDisplayedMode picks the label shown for a QSO.
 * getModeType groups a mode into phone, CW, digital or RTTY, and detectMode guesses a Mode from a
 * frequency. All methods are static and keep no state; getDisplayedMode is the only one that reads
 * a preference.
 */
package uk.co.ralsavik.picondo.model.util;

import java.util.Arrays;
import java.util.List;

import uk.co.ralsavik.picondo.model.entity.QSO;
import uk.co.ralsavik.picondo.model.pojo.ModeSubmode;

public class ModeUtils {

    /**
     * Short codes returned by getModeType for phone, CW, digital and RTTY; getModeType returns
     * null instead of a value here for any mode it doesn't list.
     */
    public enum ModeType { PH, CW, DG, RY }
    /**
     * Coarse modes produced by detectMode; getTargetMode compares its input against these constant
     * names exactly, so the case of Phone matters.
     */
    public enum Mode { Phone, CW, SSB, Digital, FT8, FT4, Unknown }

    /**
     * Returns a concrete mode for a band name and a Mode name, or null when no rule matches. FT8,
     * FT4 and CW pass through whatever the band. Phone becomes USB on 30m and the listed high
     * bands, LSB on 40m, 80m and 160m, and FM on 2m and 70cm. For example band "40m" with "Phone"
     * gives "LSB", while "Digital", "SSB" or a lowercase "phone" give null. A null mode throws
     * NullPointerException at the first comparison.
     */
    public static String getTargetMode(String band, String mode) {
        List<String> highBands = Arrays.asList("6m", "10m", "12m", "15m", "17m", "20m", "60m");
        List<String> lowBands = Arrays.asList("40m", "80m", "160m");

        if(mode.equals(Mode.FT8.name())) { return "FT8"; }
        if(mode.equals(Mode.FT4.name())) { return "FT4"; }
        if(mode.equals(Mode.CW.name())) { return "CW"; }
        if(band.equals("30m") && mode.equals(Mode.Phone.name())) { return "USB"; }
        if(highBands.contains(band) && mode.equals(Mode.Phone.name())) { return "USB"; }
        if(lowBands.contains(band) && mode.equals(Mode.Phone.name())) { return "LSB"; }
        if ((band.equals("2m") || band.equals("70cm")) && mode.equals(Mode.Phone.name())) { return "FM"; }

        return null;
    }

    /**
     * Splits a mode string into an upper-cased mode and submode. A dotted value is split on the
     * dot, so "mfsk.ft4" gives MFSK and FT4. Otherwise a known submode is mapped to its parent
     * mode, such as "usb" to SSB with submode USB, and anything else becomes a mode with a null
     * submode.
     */
    public static ModeSubmode getModeSubmode(String mode) {
        if(mode.contains(".")) {
            String[] split = mode.toUpperCase().split("\\.");

            // String.split drops trailing empty strings, so "USB." yields one element and becomes
            // USB with no submode, while ".USB" yields an empty mode with submode USB. A value
            // with two or more dots, or a lone "." whose split has zero elements, skips both
            // branches and falls through to the switch, where the default keeps the whole string
            // as the mode.
            if(split.length == 2) {
                return new ModeSubmode(split[0], split[1]);
            } else if(split.length == 1) {
                return new ModeSubmode(split[0], null);
            }
        }

        String upperMode = mode.toUpperCase();

        // Matching is on the upper-cased string, so the case labels must stay upper-case; the JT9
        // fast variants contain a space, as in "JT9E FAST".
        return switch (upperMode) {
            case "USB", "LSB" -> new ModeSubmode("SSB", upperMode);
            case "C4FM", "DSTAR", "DMR", "FREEDV", "M17" -> new ModeSubmode("DIGITALVOICE", upperMode);
            case "JT4A", "JT4B", "JT4C", "JT4D", "JT4E", "JT4F", "JT4G" -> new ModeSubmode("JT4", upperMode);
            case "JT65A", "JT65B", "JT65B2", "JT65C", "JT65C2" -> new ModeSubmode("JT65", upperMode);
            case "JT9-1", "JT9-2", "JT9-5", "JT9-10", "JT9-30", "JT9A", "JT9B", "JT9C", "JT9D", "JT9E", "JT9E FAST", "JT9F", "JT9F FAST", "JT9G", "JT9G FAST", "JT9H", "JT9H FAST" -> new ModeSubmode("JT9", upperMode);
            // FT4 and the other weak-signal modes listed here are filed under the MFSK parent
            // mode.
            case "JS8", "FT4", "FST4", "FST4W", "Q65", "FSQCALL", "JTMS", "MFSK4", "MFSK8", "MFSK11", "MFSK16", "MFSK22", "MFSK31", "MFSK32", "MFSK64", "MFSK64L", "MFSK128", "MFSK128L" -> new ModeSubmode("MFSK", upperMode);
            case "PSK31", "PSK63", "PSK125" -> new ModeSubmode("PSK", upperMode);
            case "PCW" -> new ModeSubmode("CW", upperMode);
            default -> new ModeSubmode(upperMode, null);
        };
    }

    /**
     * Chooses the label for a QSO. If it has a submode and the comma-separated MODES preference
     * contains "mode.submode", that dotted form is used; otherwise the submode alone is used, or
     * the mode when there is no submode. With the default list, mode SSB and submode USB gives
     * "USB", since "SSB.USB" isn't listed.
     */
    public static String getDisplayedMode(QSO qso) {
        List<String> modesList = Arrays.asList(PreferUtils.get("MODES", "USB,LSB,FT8,FT4,CW,FM,AM").split(","));
        String mode;

        if(qso.getSubMode() != null && modesList.contains(qso.getMode() + "." + qso.getSubMode())) {
            mode = qso.getMode() + "." + qso.getSubMode();
        } else if(qso.getSubMode() != null) {
            mode = qso.getSubMode();
        } else {
            mode = qso.getMode();
        }

        return mode;
    }

    /**
     * Classifies a mode case-insensitively. Any mode not listed, such as MFSK or DIGITALVOICE from
     * getModeSubmode, gives null, so callers must handle a null result.
     */
    public static ModeType getModeType(String mode) {
        return switch(mode.toUpperCase()) {

            case "SSB", "USB", "LSB", "FM", "AM" -> ModeType.PH;
            case "CW" -> ModeType.CW;
            case "RTTY" -> ModeType.RY;
            case "PSK31", "PSK63", "PSK125", "FT8", "FT4", "FST4", "JT4", "JT9", "JT65", "Q65", "MSK144", "FST4W", "WSPR", "ECHO", "FREQCAL" -> ModeType.DG;
            default -> null;
        };
    }

    /**
     * Guesses a Mode from a frequency by testing each band's range in turn, then the sub-ranges
     * inside that band in a fixed order where the first match wins. All bounds are inclusive, so a
     * value on a shared edge goes to the earlier check: 14.070 is CW on 20m, not Digital. A
     * frequency outside every listed band gives Unknown.
     */
    public static Mode detectMode(double frequencyMHz) {
        // Auto-convert from kHz if detected
        if (frequencyMHz > 1000) {
            // 14074 becomes 14.074, which then falls in the 20m FT8 window.
            frequencyMHz = frequencyMHz / 1000.0;
        }

        // 6 Metre Band (50.000 MHz – 54.000 MHz)
        if (frequencyMHz >= 50.000 && frequencyMHz <= 54.000) {
            // The narrow FT8 and FT4 windows are tested before the wider CW and Digital ranges. A
            // frequency inside the band but in no sub-range is Phone.
            if (between(frequencyMHz, 50.313, 50.316)) return Mode.FT8;
            if (between(frequencyMHz, 50.318, 50.321)) return Mode.FT4;
            if (between(frequencyMHz, 50.000, 50.100)) return Mode.CW;
            if (between(frequencyMHz, 50.100, 50.600)) return Mode.Digital;
            return Mode.Phone;
        }

        // 10 Metre Band (28.000 MHz – 29.700 MHz)
        if (frequencyMHz >= 28.000 && frequencyMHz <= 29.700) {
            if (between(frequencyMHz, 28.074, 28.077)) return Mode.FT8;
            if (between(frequencyMHz, 28.180, 28.183)) return Mode.FT4;
            if (between(frequencyMHz, 28.000, 28.070)) return Mode.CW;
            if (between(frequencyMHz, 28.300, 28.700)) return Mode.Digital;
            return Mode.Phone;
        }

        // 12 Metre Band (24.890 MHz – 24.990 MHz)
        if (frequencyMHz >= 24.890 && frequencyMHz <= 24.990) {
            if (between(frequencyMHz, 24.915, 24.918)) return Mode.FT8;
            if (between(frequencyMHz, 24.919, 24.922)) return Mode.FT4;
            if (between(frequencyMHz, 24.890, 24.915)) return Mode.CW;
            if (between(frequencyMHz, 24.918, 24.930)) return Mode.Digital;
            return Mode.Phone;
        }

        // 15 Metre Band (21.000 MHz – 21.450 MHz)
        if (frequencyMHz >= 21.000 && frequencyMHz <= 21.450) {
            if (between(frequencyMHz, 21.074, 21.077)) return Mode.FT8;
            if (between(frequencyMHz, 21.140, 21.143)) return Mode.FT4;
            if (between(frequencyMHz, 21.000, 21.070)) return Mode.CW;
            if (between(frequencyMHz, 21.070, 21.150)) return Mode.Digital;
            return Mode.Phone;
        }

        // 17 Metre Band (18.068 MHz – 18.168 MHz)
        if (frequencyMHz >= 18.068 && frequencyMHz <= 18.168) {
            if (between(frequencyMHz, 18.100, 18.103)) return Mode.FT8;
            if (between(frequencyMHz, 18.104, 18.107)) return Mode.FT4;
            if (between(frequencyMHz, 18.068, 18.095)) return Mode.CW;
            if (between(frequencyMHz, 18.095, 18.110)) return Mode.Digital;
            return Mode.Phone;
        }

        // 20 Metre Band (14.000 MHz – 14.350 MHz)
        if (frequencyMHz >= 14.000 && frequencyMHz <= 14.350) {
            if (between(frequencyMHz, 14.074, 14.077)) return Mode.FT8;
            if (between(frequencyMHz, 14.080, 14.083)) return Mode.FT4;
            if (between(frequencyMHz, 14.000, 14.070)) return Mode.CW;
            if (between(frequencyMHz, 14.070, 14.150)) return Mode.Digital;
            return Mode.Phone;
        }

        // 30 Metre Band (10.100 MHz – 10.150 MHz)
        if (frequencyMHz >= 10.100 && frequencyMHz <= 10.150) {
            // On 30m there is no Phone result: anything that isn't FT8, FT4 or CW is Digital.
            // 10.140 matches FT4 because that check runs before the CW range that also ends there.
            if (between(frequencyMHz, 10.136, 10.139)) return Mode.FT8;
            if (between(frequencyMHz, 10.140, 10.143)) return Mode.FT4;
            if (between(frequencyMHz, 10.100, 10.140)) return Mode.CW;
            return Mode.Digital;
        }

        // 40 Metre Band (7.000 MHz – 7.300 MHz)
        if (frequencyMHz >= 7.000 && frequencyMHz <= 7.300) {
            if (between(frequencyMHz, 7.074, 7.077)) return Mode.FT8;
            // This FT4 window lies inside the Digital range below, so it must be tested first;
            // 7.049 gives FT4.
            if (between(frequencyMHz, 7.0475, 7.0505)) return Mode.FT4;
            if (between(frequencyMHz, 7.000, 7.040)) return Mode.CW;
            if (between(frequencyMHz, 7.040, 7.125)) return Mode.Digital;
            return Mode.Phone;
        }

        // 60 Metre Band (5.3305 MHz – 5.4065 MHz)
        if (frequencyMHz >= 5.3305 && frequencyMHz <= 5.4065) {
            // Every frequency in the 60m range is treated as Phone.
            return Mode.Phone;
        }

        // 80 Metre Band (3.500 MHz – 4.000 MHz)
        if (frequencyMHz >= 3.500 && frequencyMHz <= 4.000) {
            if (between(frequencyMHz, 3.573, 3.576)) return Mode.FT8;
            if (between(frequencyMHz, 3.575, 3.578)) return Mode.FT4;
            if (between(frequencyMHz, 3.500, 3.570)) return Mode.CW;
            if (between(frequencyMHz, 3.570, 3.600)) return Mode.Digital;
            return Mode.Phone;
        }

        // 160 Metre Band (1.800 MHz – 2.000 MHz)
        if (frequencyMHz >= 1.800 && frequencyMHz <= 2.000) {
            if (between(frequencyMHz, 1.840, 1.843)) return Mode.FT8;
            if (between(frequencyMHz, 1.810, 1.838)) return Mode.CW;
            return Mode.Phone;
        }

        // 2 Metre Band (144.000 MHz – 148.000 MHz)
        if (frequencyMHz >= 144.000 && frequencyMHz <= 148.000) {
            if (between(frequencyMHz, 144.174, 144.177)) return Mode.FT8;
            if (between(frequencyMHz, 144.170, 144.173)) return Mode.FT4;
            if (between(frequencyMHz, 144.000, 144.150)) return Mode.CW;
            // Frequencies from 144.100 to 144.150 match the CW check first, so this check yields
            // SSB only from just above 144.150 up to 144.300.
            if (between(frequencyMHz, 144.100, 144.300)) return Mode.SSB;
            return Mode.Phone;
        }

        // 70 cm Band (420.000 MHz – 450.000 MHz)
        if (frequencyMHz >= 420.000 && frequencyMHz <= 450.000) {
            if (between(frequencyMHz, 432.174, 432.176)) return Mode.FT8;
            return Mode.Phone;
        }

        return Mode.Unknown;
    }

    /**
     * Returns the FT8 dial frequency in hertz for a band name, matched case-insensitively, or -1
     * for null or an unknown band. For example "20M" gives 14_074_000, the lower edge of the 20m
     * FT8 window that detectMode uses at 14.074 MHz.
     */
    public static long getFT8BaseFrequency(String band) {
        if (band == null) return -1;

        switch (band.toLowerCase()) {
            case "160m": return 1_840_000;
            case "80m":  return 3_573_000;
            case "60m":  return 5_357_000;
            case "40m":  return 7_074_000;
            case "30m":  return 10_136_000;
            case "20m":  return 14_074_000;
            case "17m":  return 18_100_000;
            case "15m":  return 21_074_000;
            case "12m":  return 24_915_000;
            case "10m":  return 28_074_000;
            case "6m":   return 50_313_000;
            case "4m":   return 70_100_000;
            case "2m":   return 144_174_000;
            case "70cm": return 432_174_000;
            default:     return -1;
        }
    }

    /**
     * Inclusive on both ends, which is why adjacent ranges sharing an edge resolve to whichever
     * check runs first.
     */
    private static boolean between(double value, double min, double max) {
        return value >= min && value <= max;
    }
}
