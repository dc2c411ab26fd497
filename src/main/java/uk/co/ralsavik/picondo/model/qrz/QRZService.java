/*
 * Declares a login that returns a Session and lookups of callsigns and DXCC records by key; each
 * may throw QRZException or IOException.
 */
package uk.co.ralsavik.picondo.model.qrz;

import java.io.IOException;

public interface QRZService {

    Session authenticate(String username, String password, String agent) throws QRZException, IOException;

    Callsign lookupCallsign(String callsign, String key) throws QRZException, IOException;

    DXCC lookupDXCC(String countryCode, String key) throws QRZException, IOException;

}
