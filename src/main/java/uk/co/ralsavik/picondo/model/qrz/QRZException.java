/*
 * Checked exception for lookup-service failures, with an optional cause so an underlying error can
 * be wrapped.
 */
package uk.co.ralsavik.picondo.model.qrz;

public class QRZException extends Exception {

    public QRZException(String message) {
        super(message);
    }

    public QRZException(String message, Throwable cause) {
        super(message, cause);
    }

}
