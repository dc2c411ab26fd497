/*
 * Accepts spots whose frequency lies inside an inclusive range, with both bounds in the same unit
 * as DXSpot frequencies. The band string is only a label returned by getBand and plays no part in
 * matching.
 */
package uk.co.ralsavik.picondo.model.dxcluster;

public class FrequencyRangeFilter implements DXFilter {

    private final double minFreq;
    private final double maxFreq;
    private final String band;

    public FrequencyRangeFilter(double minFreq, double maxFreq, String band) {
        this.minFreq = minFreq;
        this.maxFreq = maxFreq;
        this.band = band;
    }

    public boolean accept(DXSpot spot) {
        double freq = spot.getFrequency();

        return (freq >= minFreq && freq <= maxFreq);
    }

    /**
     * Converts MHz to the filter's unit before the inclusive check: 14.074 becomes 14074.0.
     */
    public boolean isInMHzRange(double mhz_freq) {
        double freq = mhz_freq * 1000;

        return getMinFreq() <= freq && getMaxFreq() >= freq;
    }

    public boolean isInKHzRange(double khzFreq) {
        return getMinFreq() <= khzFreq && getMaxFreq() >= khzFreq;
    }

    public double getMaxFreq() {
        return maxFreq;
    }

    public double getMinFreq() {
        return minFreq;
    }

    public String getBand() {
        return band;
    }
}
