/*
 * Profile lists operating profiles with display text.
 */
package uk.co.ralsavik.picondo.model.entity;

import uk.co.ralsavik.picondo.view.util.I18NUtils;

public enum Profile {

    GENERAL, CONTEST, POTA, SOTA, WWFF, QOTA;

    /**
     * Indexed by ordinal, so entries must follow the constant order. A new constant without a new
     * entry fails in getText.
     */
    private final String[] text = {
            I18NUtils.get("profile.general"),
            I18NUtils.get("profile.contest"),
            "POTA",
            "SOTA",
            "WWFF",
            "? on the Air"
    };

    public String getText() {
        return text[this.ordinal()];
    }

}
