/*
 * Callback that receives a lookup outcome as a Callsign plus a message string.
 */
package uk.co.ralsavik.picondo.model.qrz;

public interface QRZClient {

    void qrzLookupResult(Callsign callsign, String message);
}
