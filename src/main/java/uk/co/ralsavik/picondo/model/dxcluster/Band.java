package uk.co.ralsavik.picondo.model.dxcluster;

import uk.co.ralsavik.picondo.model.util.ValidUtils;

public enum Band {
    SEVENTY_CM("70cm"),
    TWO("2m"),
    SIX("6m"),
    TEN("10m"),
    TWELVE("12m"),
    FIFTEEN("15m"),
    SEVENTEEN("17m"),
    TWENTY("20m"),
    THIRTY("30m"),
    FORTY("40m"),
    SIXTY("60m"),
    EIGHTY("80m"),
    A_HUNDRED_SIXTY("160m");

    private final String meters;

    Band(String meters) {
        this.meters = meters;
    }

    public final String meters() {
        return meters;
    }

    /**
     * True only for the 160m, 80m and 40m labels.
     */
    public static boolean isLSBMode(String band) {
        return  A_HUNDRED_SIXTY.meters().equals(band) ||
                EIGHTY.meters().equals(band) ||
                FORTY.meters().equals(band);
    }

    public static boolean isUSBMode(String band) {
        return  SIXTY.meters().equals(band) ||
                THIRTY.meters().equals(band) ||
                TWENTY.meters().equals(band) ||
                SEVENTEEN.meters().equals(band) ||
                FIFTEEN.meters().equals(band) ||
                TWELVE.meters().equals(band) ||
                TEN.meters().equals(band) ||
                SIX.meters().equals(band);
    }

    public static boolean isFMMode(String band) {
        return SEVENTY_CM.meters().equals(band) ||
                TWO.meters().equals(band);
    }

    /**
     * The band is matched exactly against the meters labels such as "20m". An unknown label
     * returns null. USB is tested first, but the three groups share no label, so the order does
     * not change the result.
     */
    public static String getMode(String band) {
        if (ValidUtils.getIfPresent(band) == null)
            return null;

        if (isUSBMode(band))
            return "USB";

        if (isLSBMode(band))
            return "LSB";

        if (isFMMode(band))
            return "FM";

        return null;
    }
}
