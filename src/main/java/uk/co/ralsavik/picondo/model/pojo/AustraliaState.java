/*
 * Lists Australian states, territories and outlying islands with their full names and callsign
 * prefixes. It resolves an entry from its code, its exact prefix or a whole callsign. Each lookup
 * scans values() in order and throws IllegalArgumentException when nothing matches, rather than
 * returning null.
 */
package uk.co.ralsavik.picondo.model.pojo;

import java.util.Arrays;

public enum AustraliaState {

    AAT("Australian Antarctica, Heard Island, Macquarie Island", "VK0"),
    ACT("Australian Capital Territory", "VK1"),
    CCK("Cocos (Keeling) Islands", "VK9C"),
    LHI("Lord Howe Island", "VK9L"),
    MR("Mellish Reef", "VK9M"),
    NI("Norfolk Island", "VK9N"),
    NT("Northern Territory", "VK8"),
    QLD("Queensland", "VK4"),
    SA("South Australia", "VK5"),
    TAS("Tasmania", "VK7"),
    VIC("Victoria", "VK3"),
    WA("Western Australia", "VK6"),
    WI("Willis Island", "VK9W"),
    XI("Christmas Island", "VK9X"),
    NSW("New South Wales", "VK2");

    private final String fullName;
    private final String hamPrefix;

    AustraliaState(String fullName, String hamPrefix) {
        this.fullName = fullName;
        this.hamPrefix = hamPrefix;
    }

    public String getFullName() {
        return fullName;
    }

    public String getCode() {
        return name();
    }

    public String getHamPrefix() {
        return hamPrefix;
    }

    public static AustraliaState fromCode(String code) {
        return Arrays.stream(values())
            .filter(s -> s.name().equalsIgnoreCase(code))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("Invalid Australian code: " + code));
    }

    /**
     * The whole prefix must match, ignoring case. So "vk9n" finds NI, but "VK9" or a full callsign
     * matches nothing and throws.
     */
    public static AustraliaState fromHamPrefix(String prefix) {
        return Arrays.stream(values())
            .filter(s -> s.hamPrefix.equalsIgnoreCase(prefix))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("Invalid ham prefix: " + prefix));
    }

    /**
     * Example: a callsign starting "vk9n" is upper-cased, the four-character VK9N is tried ahead
     * of every three-character prefix, and NI is returned. A callsign starting "VK9Z" matches no
     * prefix and throws.
     */
    public static AustraliaState fromCallsign(String callsign) {
        if (callsign == null || callsign.isBlank()) {
            throw new IllegalArgumentException("Callsign cannot be null or blank");
        }
        String upper = callsign.toUpperCase();
        // Longest prefixes first so VK9x islands win over shorter matches
        return Arrays.stream(values())
            .sorted((a, b) -> Integer.compare(b.hamPrefix.length(), a.hamPrefix.length()))
            .filter(s -> upper.startsWith(s.hamPrefix))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("No matching AustraliaState for callsign: " + callsign));
    }
}
