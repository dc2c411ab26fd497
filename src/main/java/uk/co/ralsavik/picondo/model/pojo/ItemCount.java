/*
 * Immutable triple for one statistic row; code, name and count are set once through the
 * constructor.
 */
package uk.co.ralsavik.picondo.model.pojo;

/**
 * A statistic row: a code (band, zone, state or DXCC number), its name when it has one, and how
 * many QSOs it has.
 */
public class ItemCount {

    private final String code;
    private final String name;
    private final int count;

    public ItemCount(String code, String name, int count) {
        this.code = code;
        this.name = name;
        this.count = count;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }
}
