/*
 * Finds the file the class was loaded from and opens it as a verifying JarFile. It reads every
 * entry outside META-INF to its end so the JDK checks each digest, and requires a signer on each.
 * The outcome is logged and returned as a boolean; every failure path returns false instead of
 * throwing.
 */
package uk.co.ralsavik.picondo.model.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Checks the signature of the jar the program runs from and logs what it finds. It never ends
 * the run: a build started from its classes folder has no jar to check.
 */
public class SignatureValidatorUtils {

    private static final Logger LOGGER = LogManager.getLogger();

    private SignatureValidatorUtils() {
    }

    /**
     * @return true when every class and resource of the jar is signed and its digest matches
     */
    public static boolean validateJarSignature() {
        try {
            // The code source may be null, as for classes loaded from the boot path.
            CodeSource source = SignatureValidatorUtils.class.getProtectionDomain().getCodeSource();
            // toURI decodes escaped characters such as spaces in the path; a malformed URI lands
            // in the URISyntaxException branch.
            Path location = source == null ? null : Path.of(source.getLocation().toURI());
            // A directory means a build's classes folder; a missing file also returns here.
            if (location == null || !Files.isRegularFile(location)) {
                LOGGER.info("Not running from a jar ({}): no signature to check", location);
                return false;
            }
            // The true flag turns on signature checking for the entries read below.
            try (JarFile jar = new JarFile(location.toFile(), true)) {
                byte[] buffer = new byte[8192];
                Enumeration<JarEntry> entries = jar.entries();
                while (entries.hasMoreElements()) {
                    JarEntry entry = entries.nextElement();
                    // Directories carry no data, and META-INF holds the manifest and signature
                    // files, which are not themselves signed.
                    if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                        continue;
                    }
                    // Reading the entry to its end makes the JarFile check its digest.
                    try (InputStream in = jar.getInputStream(entry)) {
                        // The content is discarded; one shared buffer serves every entry.
                        while (in.read(buffer) != -1) {
                            // read only to verify
                        }
                    }
                    // Signers are known only after the entry has been read to its end, which is
                    // why this check follows the read; one unsigned entry fails the whole jar.
                    if (entry.getCodeSigners() == null) {
                        LOGGER.warn("Jar {} is not signed: {} has no signer", location, entry.getName());
                        return false;
                    }
                }
            }
            LOGGER.info("Jar signature of {} is valid", location);
            return true;
        } catch (SecurityException e) {
            LOGGER.error("Jar signature is invalid: {}", e.getMessage());
        } catch (IOException | URISyntaxException e) {
            LOGGER.warn("Cannot check the jar signature: {}", e.getMessage());
        }
        return false;
    }
}
