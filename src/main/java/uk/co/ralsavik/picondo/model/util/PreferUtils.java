/*
 * Thin static wrapper over one java.util.prefs node, pairing each typed getter with a fixed
 * fallback and adding a few named keys. Writes may reach the backing store later; persist forces
 * them. initialiseAppHashcode calls persist so that the password key is written out at once.
 */
package uk.co.ralsavik.picondo.model.util;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Static access to the user's preferences, kept by java.util.prefs under the node of the App
 * package. An unset string reads back as null, an unset int or double as -1.
 */
public class PreferUtils {

    /** What getInt(key) gives for a key that was never written. */
    public static final int INTEGER_DEFAULT = -1;

    /** The folder that file choosers open in until the user picks another. */
    public static final String USER_FOLDER_DEFAULT = System.getProperty("user.home");

    /**
     * A relative path under the user root, so each user has a separate node.
     */
    private static final Preferences PREFERENCES = Preferences.userRoot().node("uk/co/ralsavik/picondo");

    /**
     * Private, as only static members exist.
     */
    private PreferUtils() {
    }

    public static Preferences getInstance() {
        return PREFERENCES;
    }

    public static String get(String key) {
        return PREFERENCES.get(key, null);
    }

    public static String get(String key, String def) {
        return PREFERENCES.get(key, def);
    }

    public static boolean getBool(String key) {
        // An unset boolean reads as false.
        return PREFERENCES.getBoolean(key, false);
    }

    public static boolean getBool(String key, boolean def) {
        return PREFERENCES.getBoolean(key, def);
    }

    public static int getInt(String key) {
        return PREFERENCES.getInt(key, INTEGER_DEFAULT);
    }

    public static int getInt(String key, int def) {
        return PREFERENCES.getInt(key, def);
    }

    public static long getLong(String key) {
        // INTEGER_DEFAULT widens here, so an unset long reads as -1L and an unset double as -1.0.
        return PREFERENCES.getLong(key, INTEGER_DEFAULT);
    }

    public static long getLong(String key, long def) {
        return PREFERENCES.getLong(key, def);
    }

    public static double getDouble(String key) {
        return PREFERENCES.getDouble(key, INTEGER_DEFAULT);
    }

    public static double getDouble(String key, double def) {
        return PREFERENCES.getDouble(key, def);
    }

    /**
     * A null value, as the settings panes give for an empty field, unsets the key.
     */
    public static void put(String key, String value) {
        // Preferences.put throws NullPointerException on a null value, so null becomes a removal,
        // and the next get(key) gives null.
        if (value == null) {
            PREFERENCES.remove(key);
        } else {
            PREFERENCES.put(key, value);
        }
    }

    public static void put(String key, boolean value) {
        PREFERENCES.putBoolean(key, value);
    }

    public static void put(String key, int value) {
        PREFERENCES.putInt(key, value);
    }

    public static void put(String key, long value) {
        PREFERENCES.putLong(key, value);
    }

    public static void put(String key, double value) {
        PREFERENCES.putDouble(key, value);
    }

    /**
     * The station's own locator, as entered in the station settings.
     */
    public static String getMyGridsquare() {
        return get("MY_GRIDSQUARE");
    }

    /**
     * Writes the preferences to their backing store now.
     */
    public static void persist() throws BackingStoreException {
        // Also writes out changes made through any other setter since the last flush.
        PREFERENCES.flush();
    }

    /**
     * Gives the installation its APP_HASHCODE, the key of the stored passwords, when it has none
     * yet, and saves it at once.
     */
    public static void initialiseAppHashcode() throws BackingStoreException {
        // Runs only while no code is stored, so an existing one is never replaced; a new one would
        // leave every stored password undecryptable, since GCM rejects the changed key.
        if (get("APP_HASHCODE") == null) {
            put("APP_HASHCODE", new CryptoUtils().getAppHashcode());
            persist();
        }
    }
}
