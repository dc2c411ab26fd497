/*
 * Resolves callsigns and DXCC numbers to Country records and flag image paths. The constructor
 * reads the /data/cty.csv classpath resource into a DXCCMatcher, which getDxccCode uses to map a
 * callsign to its entity number. lookupCountry, lookupCountryByDxcc, readAlerts and
 * getCountryByStarts then query the country data access object, and any exception it throws is
 * rethrown as AppException.
 */
package uk.co.ralsavik.picondo.model.country;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.model.dao.Access;
import uk.co.ralsavik.picondo.model.entity.Country;
import uk.co.ralsavik.picondo.model.err.AppException;
import uk.co.ralsavik.picondo.model.util.PreferUtils;
import uk.co.ralsavik.picondo.model.util.ValidUtils;

/**
 * DXCC lookup helper
 */
public class CountryLookup implements CountryLookupService {

    /**
     * Built once per instance from the resource; every callsign lookup goes through it.
     */
    private final DXCCMatcher dxccMatcher;
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Constructor
     */
    public CountryLookup() {
        String content = null;
        try (InputStream is = getClass().getResourceAsStream("/data/cty.csv")
        ) {
            // If the resource is absent, content stays null and is handed to DXCCMatcher as it is.
            if (is != null) {
                // The whole file is read as one UTF-8 string; DXCCMatcher splits entries on ";"
                // and fields on ",".
                content = new String(is.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        catch (IOException e) {
            // An IOException is rethrown as the unchecked AppException, so callers of the
            // constructor need no checked handling.
            throw new AppException(e.getMessage(), e);
        }
        dxccMatcher = new DXCCMatcher(content);
    }

    /**
     * Retrieve the DXCC entity number for the given callsign
     * @param callsign callsign of DX station
     * @return DXCC entity number
     */
    public int getDxccCode(String callsign) {
        // Uses the same -1 that DXCCMatcher returns for "not found", so callers test one value.
        if (callsign == null || callsign.trim().isEmpty())
            return -1;
        return dxccMatcher.findDXCC(callsign);
    }

    private boolean isNumeric(String str) {
        // Accepts an optional minus sign, digits and an optional decimal part; on the single
        // character it is given here, it is a digit test.
        return str.matches("-?\\d+(\\.\\d+)?");
    }

    /**
     * Retrieve the flag image location for the given country code
     * @param countryCode country code
     * @param callsign callsign
     * @return flag image location
     */
    @Override
    public String getCountryFlag(String countryCode, String callsign) {
        if (countryCode == null || countryCode.isEmpty()) {
            LOGGER.warn("Country code cannot be null or empty");
            return null;
        }
        
        // Convert to lowercase for image filename
        String lowerCountryCode = countryCode.toLowerCase();

        // Only "gb" gets regional flags, chosen by callsign prefix. The two-character Scottish,
        // Welsh and Northern Irish prefixes are tested before the England rule: "GM4ABC" gives
        // gb-sct.png, "G4ABC" gives gb-eng.png, and "GB2XYZ" falls through to gb.png.
        if (lowerCountryCode.equals("gb")) {
            // Scotland
            if (callsign.startsWith("MM") || callsign.startsWith("GM") || callsign.startsWith("2M")) {
                return "/image/flag/" + lowerCountryCode + "-sct.png";
            }
            // Wales
            else if (callsign.startsWith("MW") || callsign.startsWith("GW") || callsign.startsWith("2W")) {
                return "/image/flag/" + lowerCountryCode + "-wls.png";
            }
            // Northern Ireland
            else if (callsign.startsWith("MI") || callsign.startsWith("GI") || callsign.startsWith("2I")) {
                return "/image/flag/" + lowerCountryCode + "-nir.png";
            }
            // England
            else if ((callsign.startsWith("M") && isNumeric(callsign.substring(1, 2))) ||
                    (callsign.startsWith("G") && isNumeric(callsign.substring(1, 2))) ||
                    callsign.startsWith("2E")) {
                return "/image/flag/" + lowerCountryCode + "-eng.png";
            }
            return "/image/flag/" + lowerCountryCode + ".png";
        }

        // Other countries
        return "/image/flag/" + lowerCountryCode + ".png";
    }

    /**
     * Read the list of countries to trigger alerts for
     *
     * @return list of countries for alerts
     */
    @Override
    public List<Country> readAlerts() {
        List<Country> countries = new ArrayList<>();
        // The preference holds comma-separated DXCC numbers: for example "223,279" yields two
        // countries, each looked up by its number. An entry that does not parse as an int throws
        // NumberFormatException.
        String alertPrefer = PreferUtils.get("DX_CLUSTER_ALERTS");

        if (ValidUtils.getIfPresent(alertPrefer) == null) {
            return countries;
        }

        String[] alertCountries = alertPrefer.split(",");
        for (String c : alertCountries) {
            Country country = lookupCountryByDxcc(Integer.parseInt(c));
            countries.add(country);
        }
        return countries;
    }

    @Override
    public Country lookupCountryByDxcc(int dxcc) {
        Country country = null;
        try {
            // Any exception from the data access layer is wrapped in AppException with the same
            // message.
            country = Access.getCountryAccess().getCountryByDxccCode(dxcc);
        }
        catch (Exception e) {
            throw new AppException(e.getMessage(), e);
        }
        return country;
    }

    @Override
    public Country lookupCountry(String callsign) {
        if (callsign == null || callsign.trim().isEmpty()) {
            throw new AppException("Callsign cannot be null or empty");
        }
        Country country = null;
        try {
            // An unmatched callsign resolves to -1, and that value is passed to the data access
            // object unchanged.
            country = Access.getCountryAccess().getCountryByDxccCode(getDxccCode(callsign));
        }
        catch (Exception e) {
            throw new AppException(e.getMessage(), e);
        }
        return country;
    }

    @Override
    public List<Country> getCountryByStarts(String starts) {
        List<Country> result = new ArrayList<>();
        // Only single-character inputs are queried; anything longer, or a missing value, returns
        // an empty list without touching the data access object.
        if ((ValidUtils.getIfPresent(starts) == null) || (starts.length() != 1)) {
            return result;
        }
        try {
            result = Access.getCountryAccess().getCountryByStarts(starts);
        }
        catch (Exception e) {
            throw new AppException(e.getMessage(), e);
        }
        return result;
    }

}
