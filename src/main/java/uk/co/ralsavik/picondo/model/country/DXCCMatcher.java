package uk.co.ralsavik.picondo.model.country;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 * DXCCMatcher class for finding DXCC entity numbers based on callsign
 *
 * Features:
 *
 * Exact callsign matching (prefixed with =)
 *
 * Prefix matching (longest prefix wins)
 *
 * Follows exception notation rules (removes text in parentheses and brackets)
 *
 * Returns the DXCC number for a given callsign
 */
public class DXCCMatcher {

    /**
     * Keys are uppercased full callsigns from "=" tokens. They are checked before any prefix.
     */
    private final Map<String, Integer> exactCallsigns;
    /**
     * Sorted once after parsing, longest prefix first, so findDXCC can stop at the first hit.
     */
    private final List<PrefixEntry> prefixes;
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     *
     * Record to store prefix information
     */
    private record PrefixEntry(String prefix, int dxcc) implements Comparable<PrefixEntry> {

        /**
         * Longest first, with ties ordered alphabetically, e.g. "VK9" sorts before "VK" and "VK"
         * before "VP". Equal prefixes compare as 0 and keep their input order, since
         * Collections.sort is stable.
         */
        @Override
            public int compareTo(PrefixEntry other) {
                // Sort by prefix length in descending order (longest prefixes first)
                // If same length, sort alphabetically
                int lengthCompare = Integer.compare(other.prefix.length(), this.prefix.length());
                return lengthCompare != 0 ? lengthCompare : this.prefix.compareTo(other.prefix);
            }
    }

    /**
     * Constructor - parses the DXCC data string
     */
    public DXCCMatcher(String dxccData) {
        this.exactCallsigns = new HashMap<>();
        this.prefixes = new ArrayList<>();
        parseDXCCData(dxccData);
    }

    /**
     * Parse the DXCC data string
     */
    private void parseDXCCData(String dxccData) {
        // Entries are separated by ';' and fields by ','. An extra comma inside an entry shifts
        // which text lands in field 9.
        String[] entries = dxccData.split(";");

        for (String entry : entries) {
            entry = entry.trim();
            if (entry.isEmpty()) {
                continue;
            }

            // Split by comma
            String[] fields = entry.split(",");

            // A short entry is logged and skipped, and parsing continues with the next one.
            if (fields.length < 10) {
                LOGGER.error("Warning: Entry has less than 10 fields: {}", entry);
                continue;
            }

            try {
                // Field 1: CQ Zone
                fields[1].trim();

                // Field 2: DXCC number
                String dxccStr = fields[2].trim();
                // A non-numeric DXCC number lands in the catch below and drops only this entry.
                int dxcc = Integer.parseInt(dxccStr);

                // Field 9: Callsign list
                String callsignData = fields[9].trim();

                // Process the callsign data
                processCallsignData(callsignData, dxcc);

            } catch (NumberFormatException e) {
                LOGGER.error("Warning: Invalid DXCC number in entry: {}", entry);
                LOGGER.error("Exception: {}", e.getMessage());
                if (fields.length > 2) {
                    LOGGER.error("Field 2 contains: '{}'", fields[2]);
                }
            }
        }

        // Sort prefixes by length (longest first) for proper matching
        Collections.sort(prefixes);
    }

    /**
     * Process the callsign data field
     */
    private void processCallsignData(String callsignData, int dxcc) {
        // Tokens are separated by whitespace. An "=" token is a full callsign; any other token is
        // a prefix.
        String[] callsigns = callsignData.split("\\s+"); // Split by whitespace

        for (String callsign : callsigns) {
            callsign = callsign.trim();
            if (callsign.isEmpty()) {
                continue;
            }

            // Handle exact callsign notation (prefixed with =)
            if (callsign.startsWith("=")) {
                String exactCallsign = callsign.substring(1); // Remove =
                exactCallsign = cleanCallsign(exactCallsign);
                if (!exactCallsign.isEmpty()) {
                    // A repeated exact callsign keeps the DXCC of the last entry, because put
                    // overwrites.
                    exactCallsigns.put(exactCallsign.toUpperCase(), dxcc);
                }
            }
            else {
                // Handle regular prefix
                String prefix = cleanCallsign(callsign);
                // A token is dropped if it is empty after cleaning, longer than six characters, or
                // holds anything but letters and digits, such as "/".
                if (!prefix.isEmpty() && isValidPrefix(prefix)) {
                    prefixes.add(new PrefixEntry(prefix.toUpperCase(), dxcc));
                }
            }
        }
    }

    /**
     * Clean callsign by removing exception notations
     */
    private String cleanCallsign(String callsign) {
        // Remove text in parentheses (CQ zone exceptions)
        callsign = callsign.replaceAll("\\([^)]*\\)", "");

        // Remove text in square brackets (ITU zone exceptions)
        callsign = callsign.replaceAll("\\[[^]]*\\]", "");

        // For example, "G(14)[27]" becomes "G".
        return callsign.trim();
    }

    /**
     * Check if a prefix is valid
     */
    private boolean isValidPrefix(String prefix) {
        // Allow alphanumeric characters only, one to six characters long
        return Pattern.matches("^[A-Z0-9]+$", prefix.toUpperCase()) && prefix.length() >= 1 && prefix.length() <= 6;
    }

    /**
     * Find DXCC number for a given callsign
     */
    public int findDXCC(String inputCallsign) {
        // -1 stands for both blank input and no match.
        if (inputCallsign == null || inputCallsign.trim().isEmpty()) {
            return -1; // Invalid input
        }

        String upperCallsign = inputCallsign.trim().toUpperCase();

        // Check for exact callsign match first
        if (exactCallsigns.containsKey(upperCallsign)) {
            // An exact entry overrides every prefix, even a longer one that also matches.
            return exactCallsigns.get(upperCallsign);
        }

        // Check for prefix matches (longest prefix wins)
        for (PrefixEntry prefixEntry : prefixes) {
            // The first hit is the longest matching prefix, e.g. "VK9ABC" matches "VK9" before
            // "VK". When a prefix appears twice, the entry parsed first wins.
            if (upperCallsign.startsWith(prefixEntry.prefix())) {
                return prefixEntry.dxcc();
            }
        }

        return -1; // Not found
    }

    /**
     * Get statistics about loaded data
     */
    public String getStats() {
        // Counts only the entries kept after parsing; skipped tokens and entries are not included.
        return String.format("Loaded %d exact callsigns and %d prefixes",
                exactCallsigns.size(), prefixes.size());
    }

}
