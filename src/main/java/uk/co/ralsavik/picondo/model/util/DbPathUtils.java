/*
 * Picks the per-OS location of picondo.db, preferring APPDATA on Windows and XDG_DATA_HOME on
 * Linux and otherwise falling back to folders under user.home. Any other OS uses a .picondo folder
 * in the home directory. The application folder is always the database file's parent, so it
 * follows the same rules.
 */
package uk.co.ralsavik.picondo.model.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import uk.co.ralsavik.picondo.model.err.AppException;
import uk.co.ralsavik.picondo.model.pojo.OS;

public class DbPathUtils {

	public static Path getApplicationPath() {
		return getDatabasePath().getParent();
	}

	public static String getApplicationPathName() {
		return getApplicationPath().toAbsolutePath().toString();
	}

	public static Path getDatabasePath() {
		OS os = OS.getOS();
		if (os == OS.WINDOWS) {
			return getWindowsDatabasePath();
		} else if (os == OS.LINUX) {
			return getLinuxDatabasePath();
		} else if (os == OS.MAC) {
			return getMacDatabasePath();
		}
		return Paths.get(System.getProperty("user.home"), ".picondo", "picondo.db");
	}

	private static Path getWindowsDatabasePath() {
		// getenv returns null only when the variable is unset, so a variable that is set but empty
		// is still used.
		String appData = System.getenv("APPDATA");
		if (appData != null) {
			return Paths.get(appData, "Picondo", "picondo.db");
		}
		String userHome = System.getProperty("user.home");
		return Paths.get(userHome, "AppData", "Roaming", "Picondo", "picondo.db");
	}

	private static Path getLinuxDatabasePath() {
		String xdgData = System.getenv("XDG_DATA_HOME");
		if (xdgData != null) {
			return Paths.get(xdgData, "picondo", "picondo.db");
		}
		String userHome = System.getProperty("user.home");
		return Paths.get(userHome, ".local", "share", "picondo", "picondo.db");
	}

	private static Path getMacDatabasePath() {
		String userHome = System.getProperty("user.home");
		return Paths.get(userHome, "Library", "Application Support", "Picondo", "picondo.db");
	}

	/**
	 * createDirectories also makes missing parent folders and does nothing if they already exist;
	 * any IOException is rethrown as AppException.
	 */
	public static void ensureDatabaseDirectoryExists() {
		Path dbPath = getDatabasePath();
		try {
			Files.createDirectories(dbPath.getParent());
		} catch (IOException e) {
			throw new AppException(e);
		}
	}

}
