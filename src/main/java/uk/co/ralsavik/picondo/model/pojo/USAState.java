/*
 * The fifty states plus the District of Columbia as 51 constants, each with its display name. The
 * two-letter code is the constant name itself, returned by getCode, and fromCode maps a code back
 * by scanning all values.
 */
package uk.co.ralsavik.picondo.model.pojo;

import java.util.Arrays;

/**
 * US states and the District of Columbia. The code is the constant name.
 */
public enum USAState {

    AL("Alabama"),
    AK("Alaska"),
    AZ("Arizona"),
    AR("Arkansas"),
    CA("California"),
    CO("Colorado"),
    CT("Connecticut"),
    DE("Delaware"),
    FL("Florida"),
    GA("Georgia"),
    HI("Hawaii"),
    ID("Idaho"),
    IL("Illinois"),
    IN("Indiana"),
    IA("Iowa"),
    KS("Kansas"),
    KY("Kentucky"),
    LA("Louisiana"),
    ME("Maine"),
    MD("Maryland"),
    MA("Massachusetts"),
    MI("Michigan"),
    MN("Minnesota"),
    MS("Mississippi"),
    MO("Missouri"),
    MT("Montana"),
    NE("Nebraska"),
    NV("Nevada"),
    NH("New Hampshire"),
    NJ("New Jersey"),
    NM("New Mexico"),
    NY("New York"),
    NC("North Carolina"),
    ND("North Dakota"),
    OH("Ohio"),
    OK("Oklahoma"),
    OR("Oregon"),
    PA("Pennsylvania"),
    RI("Rhode Island"),
    SC("South Carolina"),
    SD("South Dakota"),
    TN("Tennessee"),
    TX("Texas"),
    UT("Utah"),
    VT("Vermont"),
    VA("Virginia"),
    WA("Washington"),
    WV("West Virginia"),
    WI("Wisconsin"),
    WY("Wyoming"),
    /**
     * DC comes after the states, so values() lists it last.
     */
    DC("District of Columbia");

    private final String fullName;

    USAState(String fullName) {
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
    public static USAState fromCode(String code) {
        // Scans all 51 values without regard to case: "ny" gives NY, while an empty string, a full
        // name such as "Texas", or null matches nothing and gives null.
        return Arrays.stream(values())
            .filter(s -> s.name().equalsIgnoreCase(code))
            .findFirst()
            .orElse(null);
    }
}
