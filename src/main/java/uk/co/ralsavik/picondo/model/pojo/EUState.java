/*
 * Lists European Union member states with their full names and DXCC numbers. It resolves a member
 * from its two-letter code, full name or DXCC number. Code and name lookups throw
 * IllegalArgumentException when nothing matches, while the DXCC lookup returns an empty Optional,
 * so it can be used to test membership.
 */
package uk.co.ralsavik.picondo.model.pojo;

import java.util.Arrays;
import java.util.Optional;

public enum EUState {

    AT("Austria", 206),
    BE("Belgium", 209),
    BG("Bulgaria", 212),
    HR("Croatia", 497),
    CY("Cyprus", 215),
    CZ("Czech Republic", 503),
    DK("Denmark", 221),
    EE("Estonia", 52),
    FI("Finland", 224),
    FR("France", 227),
    DE("Federal Republic of Germany", 230),
    GR("Greece", 236),
    HU("Hungary", 239),
    IE("Ireland", 245),
    IT("Italy", 248),
    LV("Latvia", 145),
    LT("Lithuania", 146),
    LU("Luxembourg", 254),
    MT("Malta", 257),
    NL("Netherlands", 263),
    PL("Poland", 269),
    PT("Portugal", 272),
    RO("Romania", 275),
    SK("Slovak Republic", 504),
    SI("Slovenia", 499),
    ES("Spain", 281),
    SE("Sweden", 284);

    private final String fullName;
    private final int dxccNumber;

    EUState(String fullName, int dxccNumber) {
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

    public static EUState fromCode(String code) {
        return Arrays.stream(values())
            .filter(c -> c.name().equalsIgnoreCase(code))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("Invalid EU country code: " + code));
    }

    /**
     * The whole stored name must match, ignoring case. So "germany" throws, because the entry's
     * name is "Federal Republic of Germany".
     */
    public static EUState fromFullName(String name) {
        return Arrays.stream(values())
            .filter(c -> c.fullName.equalsIgnoreCase(name))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("Invalid EU country name: " + name));
    }

    /**
     * Example: 230 returns DE, while 223, which no entry here holds, returns an empty Optional.
     */
    public static Optional<EUState> fromDxccNumber(int dxccNumber) {
        return Arrays.stream(values())
            .filter(c -> c.dxccNumber == dxccNumber)
            .findFirst();
    }
}
