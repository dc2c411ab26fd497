package uk.co.ralsavik.picondo.model.country;

import java.util.List;

import uk.co.ralsavik.picondo.model.entity.Country;

/**
 *
 * DXCC lookup helper interface
 *
 */
public interface CountryLookupService {

    /**
     *
     * Retrieve the country for the specified callsign
     *
     * @param callsign callsign of DX station
     * @return country
     */
    Country lookupCountry(String callsign);

    /**
     *
     * Retrieve the flag image location for the specified country code
     *
     * @param countryCode country code
     * @param callsign callsign
     * @return flag image location
     */
    String getCountryFlag(String countryCode, String callsign);

    /**
     *
     * Retrieve country information for the specified starts character
     *
     * @param starts starts character
     * @return country
     */
    List<Country> getCountryByStarts(String starts);

    /**
     *
     * Retrieve country information for the given DXCC code
     *
     * @param dxcc DXCC code
     * @return country
     */
    Country lookupCountryByDxcc(int dxcc);

    /**
     *
     * Read configured country alerts from preferences
     *
     * @return list of countries
     */
    List<Country> readAlerts();

}
