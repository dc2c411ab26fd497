package uk.co.ralsavik.picondo.model.util;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;

import uk.co.ralsavik.picondo.model.entity.QSO;
import uk.co.ralsavik.picondo.model.entity.Xota;
import uk.co.ralsavik.picondo.model.err.AppException;
import uk.co.ralsavik.picondo.view.util.DXClusterUtils;

public class ValidUtils {

    /**
     * Validate signed (or not) numeric string may contain a decimal point.
     * @param value incoming string.
     * @return true, if contains numerals only and dot, including a sign is permitted,
     * false otherwise.
     */
    public static boolean isDouble(String value) {
        try {
            // Double.parseDouble also accepts "NaN", "Infinity", surrounding whitespace and a
            // trailing 'd' or 'f'. A null value throws NullPointerException, which is not caught
            // here.
            Double.parseDouble(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * QSO validation utility.
     * @param qso QSO to check
     * @return Null if valid, the message as string otherwise.
     */
    public static String isValidQSO(QSO qso) {
        // Every failed rule adds its own line, separated by '\n', so the caller sees all problems
        // at once; the qso argument itself must not be null.
        StringBuilder result = new StringBuilder();
        if(ValidUtils.getIfPresent(qso.getCall()) == null) {
            result.append("Missing callsign.");
        }
        if(qso.getQsoDate() == null){
            if(!result.isEmpty()) {
                result.append("\n");
            }
            result.append("Missing QSO date.");
        }else{
            // The date is compared with today's date in UTC, not the local date.
            if(qso.getQsoDate().isAfter(LocalDate.now(ZoneOffset.UTC))){
                if(!result.isEmpty()) {
                    result.append("\n");
                }
                result.append("QSO date should be in the past. ");
                result.append(qso.getQsoDate());
                result.append(" Now:");
                result.append(LocalDate.now(ZoneOffset.UTC));
                result.append(".");
            }
        }
        if(qso.getTimeOn() == null){
            if(!result.isEmpty()) {
                result.append("\n");
            }
            result.append("Missing QSO start time.");
        }else{
            // Date and time are combined before comparing, and a start time up to 3 seconds past
            // the current UTC instant is still accepted. This check is skipped when the date is
            // missing.
            if(qso.getQsoDate() != null && LocalDateTime.of(qso.getQsoDate(), qso.getTimeOn())
                    .isAfter(LocalDateTime.now(ZoneOffset.UTC)
                    .plusSeconds(3))){
                if(!result.isEmpty()) {
                    result.append("\n");
                }
                result.append("QSO start time should be in the past. ");
                result.append(qso.getTimeOn());
                result.append(" Now:");
                result.append(LocalTime.now(ZoneOffset.UTC));
                result.append(".");
            }
        }
        if(ValidUtils.getIfPresent(qso.getFreq()) == null){
            if(!result.isEmpty()) {
                result.append("\n");
            }
            result.append("Missing frequency.");
        }
        if(ValidUtils.getIfPresent(qso.getMode()) == null){
            if(!result.isEmpty()) {
                result.append("\n");
            }
            result.append("Missing mode.");
        }
        return !result.isEmpty() ? result.toString() : null;
    }

    /**
     * Truncate a message down to 50 characters followed by an ellipsis.
     * @param error error message
     * @return truncated message.
     */
    public static String truncatedStatusMessage(String error){
        // The result is at most 53 characters: 50 kept plus "...". A null error throws.
        return error.length() <= 50 ?
                error : error.substring(0, 50) + "...";
    }

    /**
     * Validate and get signed (or not) numeric string may contain a decimal point.
     * @param value incoming string.
     * @return double, or -1 if invalid
     */
    public static double getDouble(String value) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            // A return of -1 cannot be told apart from a parsed "-1", so callers must only rely on
            // it for values that cannot be negative.
            return -1d;
        }
    }

    /**
     * Validate and get signed (or not) numeric string may NOT contain a decimal point.
     * @param value incoming string.
     * @return int, or -1 if invalid
     */
    public static int getInteger(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Ensure the incoming value matches an IPv4 address.
     * @param input incoming string
     * @return true, if it matches an IPv4 address
     */
    public static boolean isValidIp(String input) {
        String ipRegex = "\\b(?:(?:25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)\\.){3}(?:25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)\\b";
        return input.matches(ipRegex);
    }

    /**
     * Ensure the incoming value matches an IPv4 multicast address.
     * Includes class D range 224.0.0.0 to 239.255.255.255.
     * @param input incoming string
     * @return true, if it matches an IPv4 multicast address.
     */
    public static boolean isValidMulticastIp(String input) {
        // The first octet must be 224 to 239, the class D range; the other octets follow the same
        // rule as isValidIp.
        String multicastRegex =
                "\\b(?:22[4-9]|23\\d)\\.(?:25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)\\."
                        + "(?:25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)\\."
                        + "(?:25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)\\b";
        return input.matches(multicastRegex);
    }

    /**
     * Validate the incoming yyyy-mm-dd string.
     * @param value incoming string.
     * @return true, if valid, false otherwise.
     */
    public static boolean isValidDate(String value) {
        // An empty string counts as valid, and the year is limited to 1900 to 2099. Days 01 to 31
        // are allowed whatever the month.
        return value.isEmpty() ||
                value.matches("^(?:19|20)\\d\\d-(0[1-9]|1[0-2])-(0[1-9]|[12]\\d|3[01])$");
    }

    /**
     * Validate the incoming yyyy-mm-dd string and ensure it's not in the future.
     * @param value incoming string.
     * @return true, if valid, false otherwise.
     */
    public static boolean isValidDateNotFuture(String value) {
        // Operator precedence makes this empty || (pattern && not-future), so LocalDate.parse only
        // runs once the pattern has matched.
        try {
            return value.isEmpty() ||
                    value.matches("^(?:19|20)\\d\\d-(0[1-9]|1[0-2])-(0[1-9]|[12]\\d|3[01])$") &&
                    !LocalDate.parse(value).isAfter(LocalDate.now(ZoneOffset.UTC));
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    /**
     * Validate RST signal grade strings, including signed dB reports
     * from FT8 and other digital modes.
     * @param value incoming string.
     * @return true, if valid, false otherwise.
     */
    public static boolean isValidRST(String value) {
        // Accepts two digits (1-5 then 1-9), optionally followed by a third digit or by "+dd", as
        // in "59", "599" and "59+20". It also accepts a signed two-digit dB report such as "-12"
        // or "+05". A one-digit report such as "-5" fails.
        return value != null && !value.isBlank() &&
                value.matches("^(?:[1-5][1-9](?:[0-9]|\\+\\d{2})?|[+-]\\d{2})$");
    }

    /**
     * Validate the incoming hh:mm:ss string.
     * @param value incoming string.
     * @return true, if valid, false otherwise.
     */
    public static boolean isValidTime(String value) {
        // Time uses the 24-hour clock with seconds required, so "23:59" without seconds fails; an
        // empty string passes.
        return value.isEmpty()
                || value.matches("^(?:[01]\\d|2[0-3]):[0-5]\\d:[0-5]\\d$");
    }

    /**
     * Validate the incoming email address string.
     * @param value incoming string.
     * @return true, if valid, false otherwise.
     */
    public static boolean isValidEmail(String value) {
        return value.matches("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");
    }

    /**
     * Verify any string is a valid location format for the given XOTA type.
     * @param xota POTA/SOTA/WWFF
     * @param location location string
     * @param required whether a location must be present
     * @return true, if valid, false otherwise.
     */
    public static boolean isValidXota(Xota xota, String location, boolean required) {
        // Example matches: "US-1234" or "K-0001A" for POTA, "G/LD-001" for SOTA and "GFF-0001" for
        // WWFF. The value is trimmed first but must already be upper case.
        String potaRegex = "^[A-Z0-9]{1,3}-[0-9]{4,}[A-Z]?$";
        String sotaRegex = "^[A-Z0-9]{1,3}/[A-Z]{2}-[0-9]{3}$";
        String wwffRegex = "^[A-Z0-9]{1,3}FF-\\d{4}$";

        if (xota == Xota.POTA) {
            return getIfPresent(location) != null
            ? location.trim().matches(potaRegex) : !(required);
        } else if (xota == Xota.SOTA) {
            return getIfPresent(location) != null
            ? location.trim().matches(sotaRegex) : !(required);
        } else if (xota == Xota.WWFF) {
            return getIfPresent(location) != null
                    ? location.trim().matches(wwffRegex) : !(required);
        }
        // For any other Xota value, including null, the location is not inspected at all; only the
        // required flag decides.
        return !(required);
    }

    /**
     * Verify any string is a valid location format for the given XOTA type.
     * @param xota POTA/SOTA/WWFF
     * @param location location string
     * @return true, if valid, false otherwise.
     */
    public static boolean isValidXota(Xota xota, String location) {
        return isValidXota(xota, location, false);
    }

    /**
     * Get trimmed string if it isn't null or blank.
     * @param value incoming string
     * @return null, if null or blank, trimmed string otherwise.
     */
    public static String getIfPresent(String value) {
        return value == null || value.isBlank() ? null : value.trim();
    }

    /**
     * Is the incoming string (only) a signed (or not) numeric integer?.
     * @param value incoming string.
     * @return true, if contains numerals only, including a sign
     */
    public static boolean isInteger(String value) {
        try {
            //noinspection ResultOfMethodCallIgnored
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Is the incoming string (only) a 0 or positive 1... unsigned integer.
     * Possibly used for IDs.
     * @param value incoming string.
     * @return true, if contains numerals only, excluding a sign.
     */
    public static boolean isPositiveInteger(String value) {
        try {
            int num = Integer.parseInt(value);
            // Zero counts as valid here, and a leading '+' still parses, so "+5" is accepted.
            return num >= 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Is the incoming string a valid gridsquare (e.g. IO90[xx]).
     * @param gs potential grid square string
     * @return true if a valid gridsquare, false otherwise.
     */
    public static boolean isValidGridsquare(String gs) {
        //AA
        //AA00
        //AA00aa
        return gs.matches("^(?i)(?:[A-R]{2}|[A-R]{2}[0-9]{2}|[A-R]{2}[0-9]{2}[A-X]{2})$");
    }

    /**
     * Is the incoming string a valid (or entirely absent) gridsquare (e.g. IO90[xx]).
     * @param gs potential grid square string
     * @return true if a valid gridsquare, false otherwise.
     */
    public static boolean isValidGridsquareOrNone(String gs) {
        // Null or blank counts as valid. Otherwise the pattern is case-insensitive: 2, 4 or 6
        // characters, field letters A-R and subsquare letters A-X, e.g. "IO90" or "io90ab".
        if(getIfPresent(gs) == null) {
            return true;
        }
        //AA
        //AA00
        //AA00aa
        return gs.matches("^(?i)(?:[A-R]{2}|[A-R]{2}[0-9]{2}|[A-R]{2}[0-9]{2}[A-X]{2})$");
    }

    /**
     * Determine the Amateur Band from Frequency Strings.
     * @param frequency A MHz or kHz String.
     * @return A band string.
     * @throws AppException if NaN
     */
    public static String getBandFromFrequency(String frequency) throws AppException {
        double freq;
        try {
            freq = Double.parseDouble(frequency);
        }catch(NumberFormatException e) {
            // Only a parse failure is wrapped; a null frequency makes parseDouble throw
            // NullPointerException, which is not caught.
            throw new AppException(e.getMessage(), e);
        }
        // Values of 1000 or more are read as kHz, so "14074" becomes 14.074 MHz before the band
        // lookup.
        if(freq >= 1000d){
            freq /= 1000d; //Fix from kHz
        }
        return DXClusterUtils.getBandForMHzFrequencyRange(freq);
    }

    /**
     * Append the target extension to the file name if it's missing.
     * @param selectedFile File.
     * @param targetExtension Extension.
     * @return File with extension.
     */
    public static File getValidFileExtension(File selectedFile, String targetExtension) {
        // The lower-cased name is compared with targetExtension as given, so the extension must be
        // passed in lower case including its dot, e.g. ".adi"; then "LOG.ADI" is left unchanged.
        if (selectedFile != null &&
                !selectedFile.getName().toLowerCase().endsWith(targetExtension)) {
            selectedFile = new File(selectedFile.getAbsolutePath() + targetExtension);
        }
        return selectedFile;
    }

    /**
     * Get User's Folder, falling back to the default folder if it doesn't exist.
     * @param targetPath Folder.
     * @return File as Folder.
     */
    public static File getValidFolder(String targetPath) {
        // If the stored folder no longer exists, the preference is reset to the default so later
        // reads also get the default. The default folder itself is not checked for existence.
        if(!new File(PreferUtils.get(targetPath, PreferUtils.USER_FOLDER_DEFAULT)).exists()) {
            PreferUtils.put(targetPath, PreferUtils.USER_FOLDER_DEFAULT);
        }
        return new File(PreferUtils.get(targetPath, PreferUtils.USER_FOLDER_DEFAULT));
    }

    /**
     * Validates a server address (hostname or IP address).
     * Supports both IPv4 and IPv6 addresses, and hostnames with subdomains.
     *
     * @param address The server address to validate
     * @return true if the address is valid, false otherwise
     */
    public static boolean isValidServerAddress(String address) {
        if (address == null || address.isBlank()) {
            return false;
        }

        // Remove leading/trailing whitespace
        address = address.trim();

        // Try to parse as IP address (both IPv4 and IPv6)
        if (isValidIpAddress(address)) {
            return true;
        }

        // If not an IP address, validate as hostname
        return isValidHostname(address);
    }

    /**
     * Validates if the address is a valid IPv4 or IPv6 address.
     */
    private static boolean isValidIpAddress(String address) {
        try {
            // For a hostname this performs a name lookup and may block. A resolved hostname never
            // equals its address string, so it returns false here and falls through to the
            // hostname check.
            InetAddress inetAddress = InetAddress.getByName(address);
            // Only accept a literal address, not a hostname resolved to one
            return address.equals(inetAddress.getHostAddress()) ||
                    address.equals("[" + inetAddress.getHostAddress() + "]");
        } catch (UnknownHostException e) {
            return false;
        }
    }

    /**
     * Validates if the address is a valid hostname according to RFC 1123.
     */
    private static boolean isValidHostname(String hostname) {
        // Check total length (max 253 characters)
        if (hostname.length() > 253) {
            // The 253-character limit applies to the whole name; the pattern below limits each
            // dot-separated label to 63 characters.
            return false;
        }

        // RFC 1123 hostname pattern
        // - Must contain only alphanumeric characters, hyphens, and dots
        // - Each label (between dots) must start and end with alphanumeric character
        // - Each label must be 1-63 characters long
        String hostnamePattern = "^([a-zA-Z0-9]([a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])?\\.)*[a-zA-Z0-9]([a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])?$";

        return hostname.matches(hostnamePattern);
    }
}
