/*
 * Wraps ItemCount in a view row whose identity is its code, so lists and sets of rows treat two
 * rows with the same code as one, whatever their names or counts.
 */
package uk.co.ralsavik.picondo.view.data;

import java.util.Objects;

import uk.co.ralsavik.picondo.model.pojo.ItemCount;

/**
 * Table row of an activity view: a statistic row (code such as a band or region, display name and
 * QSO count). Rows are equal by code alone, so a zero-count row for a code already listed is found
 * by contains.
 */
public class ActivityData extends ItemCount {

    public ActivityData(String code, String name, int count) {
        super(code, name, count);
    }

    /**
     * Copies code, name and count into a new row; ic must not be null.
     */
    public static ActivityData fromItemCount(ItemCount ic) {
        return new ActivityData(ic.getCode(), ic.getName(), ic.getCount());
    }

    @Override
    public boolean equals(Object o) {
        // getClass rather than instanceof, so a plain ItemCount with the same code is never equal
        // to an ActivityData.
        if (o == null || getClass() != o.getClass()) return false;
        ActivityData that = (ActivityData) o;
        return Objects.equals(getCode(), that.getCode());
    }

    @Override
    public int hashCode() {
        // Hashes the code alone to stay consistent with equals; a null code hashes to 0.
        return Objects.hashCode(getCode());
    }
}
