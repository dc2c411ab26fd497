/*
 * Sorts the running operating system into one of four families by its os.name property.
 */
package uk.co.ralsavik.picondo.model.pojo;

import java.util.Locale;

/**
 * The operating system families the program tells apart. OTHER covers anything else.
 */
public enum OS {

    WINDOWS, LINUX, MAC, OTHER;

    /**
     * Read from the os.name system property.
     */
    public static OS getOS() {
        // A missing property reads as "" and so becomes OTHER; Locale.ROOT keeps lower-casing
        // independent of the user's locale, so "Windows 11" becomes "windows 11" and matches
        // WINDOWS.
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (name.startsWith("windows")) {
            return WINDOWS;
        } else if (name.startsWith("linux")) {
            return LINUX;
        } else if (name.startsWith("mac")) {
            return MAC;
        }
        return OTHER;
    }
}
