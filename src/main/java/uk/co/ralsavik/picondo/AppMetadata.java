/*
 * Reads build information once, in a static initialiser, from the version.properties classpath
 * resource and exposes it as constants. If the resource is missing the properties stay empty and
 * each constant is null; a read failure is printed to standard error and the class still
 * initialises.
 */
package uk.co.ralsavik.picondo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class AppMetadata {

    private static final Properties PROPERTIES;

    public static final String APP_NAME;
    public static final String APP_VERSION;

    /**
     * Package-private, so only classes in this package, such as App, read these directly.
     */
    static final String APP_VERSION_PART;
    static final String APP_DATE;
    static final String APP_BUILD;

    static {
        PROPERTIES = new Properties();
        try (InputStream input = AppMetadata.class.getResourceAsStream("/version.properties")) {
            if (input != null) {
                PROPERTIES.load(input);
            }
        } catch (IOException e) {
            System.err.println("Failed to load version.properties" + e);
        }

        APP_NAME = PROPERTIES.getProperty("applicationName");
        APP_VERSION = PROPERTIES.getProperty("version");

        APP_VERSION_PART = PROPERTIES.getProperty("versionPart");
        APP_DATE = PROPERTIES.getProperty("buildDate");
        APP_BUILD = PROPERTIES.getProperty("buildNumber");
    }

    private AppMetadata() {
    }

}
