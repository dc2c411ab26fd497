package uk.co.ralsavik.picondo.view.util;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Utility class for application resource bundle.
 */
public class I18NUtils {

    /** The application's resource bundle. */
    private static final ResourceBundle bundle = ResourceBundle.getBundle("i18n.messages", Locale.getDefault());

    /**
     * Get a string for a given key.
     *
     * @param key message key to be retrieved
     *
     * @return The actual message
     */
    public static String get(String key) {
        // The bundle is loaded once, with the locale in effect at class initialisation. An unknown
        // key throws MissingResourceException.
        return bundle.getString(key);
    }

}
