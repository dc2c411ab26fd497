/*
 * Turns a 64-character Base64 license key back into a callsign and expiry date, and answers
 * whether that date has passed. validateLicenseKey drives the path: decrypt derives an AES-128 key
 * from the SHA-256 digest of SECRET_KEY, decrypts the Base64 bytes and hands the text to
 * unpadData. parseLicenseData then splits the result into a LicenseInfo, which is kept only if its
 * callsign matches. Every failure comes back as null rather than an exception, and expiry is
 * judged separately by isLicenseValid or LicenseInfo.isExpired.
 */
package uk.co.ralsavik.picondo.model.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Utility class for validating license keys
 */
public class LicenseKeyUtils {

    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    /**
     * 64 Base64 characters decode to exactly 48 bytes (64 / 4 * 3), which is three 16-byte AES
     * blocks as the NoPadding cipher requires; a key ending in '=' decodes to fewer bytes, and
     * doFinal rejects it.
     */
    private static final int KEY_LENGTH = 64;
    // Largest padding length accepted when unpadding decrypted data
    private static final int DATA_BLOCK_SIZE = 48;

    // Secret key - must match the one used in server generation
    private static final String SECRET_KEY = "CHANGE_ME_LICENSE_SECRET_KEY";

    /**
     * Validates a license key and returns the callsign and expiry date if valid
     *
     * @param licenseKey The 64-character base64 encoded license key
     * @param expectedCallsign The expected callsign to verify against
     * @return LicenseInfo object if valid, null otherwise
     */
    public static LicenseInfo validateLicenseKey(String licenseKey, String expectedCallsign) {
        if (licenseKey == null || licenseKey.length() != KEY_LENGTH) {
            return null;
        }

        try {
            // Decrypt the license key
            String decrypted = decrypt(licenseKey, SECRET_KEY);
            if (decrypted == null) {
                return null;
            }

            // Parse the decrypted data: callsign|YYYY-MM-DD
            LicenseInfo info = parseLicenseData(decrypted);
            if (info == null) {
                return null;
            }

            // Verify callsign matches
            if (!info.getCallsign().equalsIgnoreCase(expectedCallsign)) {
                return null;
            }

            return info;

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Checks if a license key is still valid (not expired)
     *
     * @param licenseInfo The license info object
     * @return true if license is valid and not expired
     */
    public static boolean isLicenseValid(LicenseInfo licenseInfo) {
        if (licenseInfo == null) {
            return false;
        }

        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        // Uses the UTC calendar date and counts the expiry day itself as valid; only from the next
        // day does this return false.
        return !today.isAfter(licenseInfo.getExpiryDate());
    }

    /**
     * Decrypt using AES with the secret key
     */
    private static String decrypt(String encryptedData, String secretKey) {
        try {
            // Generate proper key from secret
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] keyBytes = sha.digest(secretKey.getBytes(StandardCharsets.UTF_8));
            byte[] aesKeyBytes = new byte[16]; // 128 bits
            // SHA-256 yields 32 bytes and only the first 16 become the AES-128 key, so the same
            // secret string always gives the same key.
            System.arraycopy(keyBytes, 0, aesKeyBytes, 0, 16);

            SecretKeySpec secretKeySpec = new SecretKeySpec(aesKeyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);

            byte[] decodedBytes = Base64.getDecoder().decode(encryptedData);
            byte[] decryptedBytes = cipher.doFinal(decodedBytes);
            String decrypted = new String(decryptedBytes, StandardCharsets.UTF_8);

            // Remove padding
            return unpadData(decrypted);

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Remove PKCS7-style padding
     */
    private static String unpadData(String data) {
        if (data == null || data.isEmpty()) {
            return null;
        }

        // The last character's code is taken as the pad length, so a final character with code 3
        // strips three characters. A code of 0 or above 48 leaves the text whole, and a length
        // longer than the text throws inside decrypt's catch, which gives null.
        int padLength = data.charAt(data.length() - 1);
        if (padLength > 0 && padLength <= DATA_BLOCK_SIZE) {
            return data.substring(0, data.length() - padLength);
        }

        return data; // No valid padding found
    }

    /**
     * Parse the decrypted license data
     * Format: callsign|YYYY-MM-DD
     */
    private static LicenseInfo parseLicenseData(String data) {
        try {
            // The pipe is escaped because split takes a regex. Trailing empty pieces are dropped,
            // so "abc|" yields one part and is rejected, as is any text with a second pipe.
            String[] parts = data.split("\\|");
            if (parts.length != 2) {
                return null;
            }

            String callsign = parts[0];
            // Only a strict yyyy-MM-dd date parses; any other form throws, and the catch turns
            // that into null.
            LocalDate expiryDate = LocalDate.parse(parts[1], DATE_FORMATTER);

            return new LicenseInfo(callsign, expiryDate);

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Container class for license information
     */
    public static class LicenseInfo {
        private final String callsign;
        private final LocalDate expiryDate;

        public LicenseInfo(String callsign, LocalDate expiryDate) {
            this.callsign = callsign;
            this.expiryDate = expiryDate;
        }

        public String getCallsign() {
            return callsign;
        }

        public LocalDate getExpiryDate() {
            return expiryDate;
        }

        /**
         * Inverse of isLicenseValid on the same UTC date, so this is false on the expiry day
         * itself.
         */
        public boolean isExpired() {
            return LocalDate.now(ZoneOffset.UTC).isAfter(expiryDate);
        }

        @Override
        public String toString() {
            return "LicenseInfo{callsign='" + CallsignUtils.getRandomStationCall() + "', expiryDate=" + expiryDate + ", expired=" + isExpired() + '}';
        }
    }
}
