/*
 * The ten Canadian provinces and three territories as constants, each carrying its display name.
 * getCode returns the constant name, and fromCode maps a code back by scanning all values.
 */
package uk.co.ralsavik.picondo.model.pojo;

import java.util.Arrays;

/**
 * Canadian provinces and territories. The code is the constant name.
 */
public enum CanadaState {

    AB("Alberta"),
    BC("British Columbia"),
    MB("Manitoba"),
    NB("New Brunswick"),
    NL("Newfoundland and Labrador"),
    NS("Nova Scotia"),
    ON("Ontario"),
    PE("Prince Edward Island"),
    QC("Quebec"),
    SK("Saskatchewan"),
    NT("Northwest Territories"),
    NU("Nunavut"),
    YT("Yukon");

    private final String fullName;

    CanadaState(String fullName) {
        this.fullName = fullName;
    }

    public String getFullName() {
        return fullName;
    }

    public String getCode() {
        return name();
    }

    /**
     * Matches the constant name ignoring case. A null or unknown code gives null.
     */
    public static CanadaState fromCode(String code) {
        // A linear scan over thirteen values: "qc" and "QC" both give QC, and equalsIgnoreCase
        // returns false for null, so null reaches orElse.
        return Arrays.stream(values())
            .filter(s -> s.name().equalsIgnoreCase(code))
            .findFirst()
            .orElse(null);
    }
}
