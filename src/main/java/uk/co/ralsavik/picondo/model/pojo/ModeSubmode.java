/*
 * Pairs a mode with an optional submode as an immutable value. Its equals and hashCode both use
 * the two fields, with null allowed in either, so instances work as map keys and set members.
 */
package uk.co.ralsavik.picondo.model.pojo;

import java.util.Objects;

public class ModeSubmode {

    private final String mode;
    private final String submode;

    public ModeSubmode(String mode, String submode) {
        this.mode = mode;
        this.submode = submode;
    }

    public boolean hasSubmode() {
        return submode != null;
    }

    public boolean hasMode() {
        return mode != null;
    }

    public String getMode() {
        return mode;
    }

    public String getSubmode() {
        return submode;
    }

    @Override
    public String toString() {
        // Joins the two with a dot when a submode is set, so mode "A" with submode "B" gives
        // "A.B". With no submode only the mode is shown, and a null mode prints "null".
        return submode != null ? mode + "." + submode : mode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ModeSubmode that = (ModeSubmode) o;
        return Objects.equals(getMode(), that.getMode()) &&
            Objects.equals(getSubmode(), that.getSubmode());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getMode(), getSubmode());
    }

}
