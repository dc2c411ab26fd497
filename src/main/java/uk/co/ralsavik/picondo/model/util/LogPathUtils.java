/*
 * Chooses the per-user directory for log files from the detected operating system, preferring an
 * environment variable on Windows and Linux and otherwise building a path under the user's home
 * directory. It only builds the Path and never creates the directory.
 */
package uk.co.ralsavik.picondo.model.util;

import java.nio.file.Path;
import java.nio.file.Paths;

import uk.co.ralsavik.picondo.model.pojo.OS;

/**
 * Cross-platform utility for determining log file directory paths.
 * Uses platform-specific conventions for log storage locations.
 */
public class LogPathUtils {

    /**
     * Get the platform-specific log directory path.
     *
     * @return Path to the log directory
     */
    public static Path getLogDirectory() {
        // Any OS value other than these three, null included, falls through to ~/.picondo/logs.
        OS os = OS.getOS();

        if (os == OS.WINDOWS) {
            return getWindowsLogPath();
        } else if (os == OS.LINUX) {
            return getLinuxLogPath();
        } else if (os == OS.MAC) {
            return getMacLogPath();
        } else {
            // Fallback to user home directory
            return Paths.get(System.getProperty("user.home"), ".picondo", "logs");
        }
    }

    /**
     * Get Windows log directory: %APPDATA%\Picondo\logs
     *
     * @return Path to the Windows log directory
     */
    private static Path getWindowsLogPath() {
        // Try to get APPDATA environment variable
        String appData = System.getenv("APPDATA");
        // Only an unset APPDATA triggers the fallback to AppData\Roaming under the home directory.
        if (appData != null) {
            return Paths.get(appData, "Picondo", "logs");
        }

        // Fallback: construct path from user home
        // Typically C:\Users\<username>\AppData\Roaming
        return Paths.get(System.getProperty("user.home"), "AppData", "Roaming", "Picondo", "logs");
    }

    /**
     * Get Linux log directory: $XDG_DATA_HOME/picondo/logs or
     * ~/.local/share/picondo/logs
     *
     * @return Path to the Linux log directory
     */
    private static Path getLinuxLogPath() {
        // Try XDG_DATA_HOME first (respects user's XDG configuration)
        String xdgData = System.getenv("XDG_DATA_HOME");
        // With XDG_DATA_HOME unset the path becomes ~/.local/share/picondo/logs. The folder name
        // is lowercase here but capitalised on Windows and macOS.
        if (xdgData != null) {
            return Paths.get(xdgData, "picondo", "logs");
        }

        // Fallback to standard location: ~/.local/share/picondo/logs
        return Paths.get(System.getProperty("user.home"), ".local", "share", "picondo", "logs");
    }

    /**
     * Get macOS log directory: ~/Library/Logs/Picondo
     *
     * @return Path to the macOS log directory
     */
    private static Path getMacLogPath() {
        // macOS standard: ~/Library/Logs/<AppName>
        return Paths.get(System.getProperty("user.home"), "Library", "Logs", "Picondo");
    }
}
