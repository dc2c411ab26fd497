package uk.co.ralsavik.picondo.view.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Static utilities to provide lists of values for JFX components
 */
public class ContestListUtils {

    /**
     * Provides a list of possible certificate option values.
     *
     * @return the list of certificate options
     */
    public static List<String> getCertificate() {
        // Every getter builds a new mutable list, so a caller may change its copy without
        // affecting others. The empty string is one of the selectable entries.
        List<String> result = new ArrayList<>();
        Collections.addAll(result, "Y", "N", "");
        return result;
    }

    /**
     * Provides a list of possible operator type values.
     *
     * @return the list of operator options
     */
    public static List<String> getOperator() {
        List<String> result = new ArrayList<>();
        // The entries appear in the component in the order they are added.
        Collections.addAll(result, "SINGLE-OP", "MULTI-OP", "CHECKLOG");
        return result;
    }

    /**
     * Provides a list of possible power level values.
     *
     * @return the list of power options
     */
    public static List<String> getPower() {
        List<String> result = new ArrayList<>();
        Collections.addAll(result, "HIGH", "LOW", "QRP");
        return result;
    }

    /**
     * Provides a list of possible assisted entry values.
     *
     * @return the list of assisted options
     */
    public static List<String> getAssisted() {
        List<String> result = new ArrayList<>();
        Collections.addAll(result, "ASSISTED", "NON-ASSISTED");
        return result;
    }

    /**
     * Provides a list of possible transmission mode values.
     *
     * @return the list of mode options
     */
    public static List<String> getMode() {
        List<String> result = new ArrayList<>();
        Collections.addAll(result, "CW", "DIGI", "FM", "RTTY", "SSB", "MIXED");
        return result;
    }

    /**
     * Provides a list of possible station type values.
     *
     * @return the list of station options
     */
    public static List<String> getStation() {
        List<String> result = new ArrayList<>();
        // Order here is display order; add new station types where they should appear in the list.
        Collections.addAll(result, "DISTRIBUTED", "FIXED", "MOBILE", "PORTABLE", "ROVER", "ROVER-LIMITED", "ROVER-UNLIMITED", "EXPEDITION", "HQ", "SCHOOL", "EXPLORER");
        return result;
    }

    /**
     * Provides a list of possible band option values.
     *
     * @return the list of band options
     */
    public static List<String> getBand() {
        List<String> result = new ArrayList<>();
        // The band values are kept exactly as written, so any stored value must match one of these
        // strings to be selected.
        Collections.addAll(result, "ALL", "160M", "80M", "40M", "20M", "15M", "10M", "6M", "4M", "2M", "432");
        return result;
    }

    /**
     * Provides a list of possible operation time values.
     *
     * @return the list of time options
     */
    public static List<String> getTime() {
        List<String> result = new ArrayList<>();
        Collections.addAll(result, "6-HOURS", "8-HOURS", "12-HOURS", "24-HOURS");
        return result;
    }

    /**
     * Provides a list of possible transmitter values.
     *
     * @return the list of transmitter options
     */
    public static List<String> getTransmitter() {
        List<String> result = new ArrayList<>();
        Collections.addAll(result, "ONE", "TWO", "LIMITED", "UNLIMITED", "SWL");
        return result;
    }

    /**
     * Provides a list of possible overlay category values.
     *
     * @return the list of overlay options
     */
    public static List<String> getOverlay() {
        List<String> result = new ArrayList<>();
        Collections.addAll(result, "N/A", "CLASSIC", "ROOKIE", "TB-WIRES", "YOUTH", "NOVICE-TECH", "YL");
        return result;
    }

}
