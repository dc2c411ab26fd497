/*
 * Unchecked, so handler code can throw it without a throws clause; the second constructor keeps
 * the cause for the stack trace.
 */
package uk.co.ralsavik.picondo.model.api;

/**
 * Unchecked exception for a request the API cannot serve. The server answers it with HTTP 400
 * and the exception's message.
 */
public class ApiException extends RuntimeException {

    /**
     * Constructor
     * 
     * @param message message returned to the client
     */
    public ApiException(final String message) {
        super(message);
    }

    /**
     * Constructor
     * 
     * @param message message returned to the client
     * @param cause underlying exception
     */
    public ApiException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
