/*
 * Lists the four UK home nations with their full names and DXCC numbers and looks one up by code,
 * full name or DXCC number. An unknown code or name throws IllegalArgumentException, while an
 * unknown number returns an empty Optional.
 */
package uk.co.ralsavik.picondo.model.pojo;

import java.util.Arrays;
import java.util.Optional;

public enum UKState {

    ENG("England", 223),
    NI("Northern Ireland", 265),
    SCT("Scotland", 279),
    WLS("Wales", 294);

    private final String fullName;
    private final int dxccNumber;

    UKState(String fullName, int dxccNumber) {
        this.fullName = fullName;
        this.dxccNumber = dxccNumber;
    }

    public String getFullName() {
        return fullName;
    }

    public String getCode() {
        return name();
    }

    public int getDxccNumber() {
        return dxccNumber;
    }

    /**
     * Case is ignored, so "sct" returns SCT, while "UK" matches no entry and throws.
     */
    public static UKState fromCode(String code) {
        return Arrays.stream(values())
            .filter(p -> p.name().equalsIgnoreCase(code))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("Invalid UK region code: " + code));
    }

    public static UKState fromFullName(String name) {
        return Arrays.stream(values())
            .filter(c -> c.fullName.equalsIgnoreCase(name))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("Invalid UK region name: " + name));
    }

    public static Optional<UKState> fromDxccNumber(int dxccNumber) {
        return Arrays.stream(values())
            .filter(c -> c.dxccNumber == dxccNumber)
            .findFirst();
    }
}
