package uk.co.ralsavik.picondo.model.err;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * AppException class. Custom exception
 *
 */
public class AppException extends RuntimeException {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Constructor
     * @param error throwable exception object
     */
    public AppException(Throwable error) {
        // A null error throws NullPointerException here, before anything is logged or reported.
        this(error.getMessage(), error);
    }

    /**
     * Constructor
     * @param error Error message
     */
    public AppException(String error) {
        this(error, null);
    }

    /**
     * Constructor
     * @param error Error message
     * @param throwable Throwable object
     */
    public AppException(String error, Throwable throwable) {
        super(error, throwable);
        // Every instance logs itself and passes its message to IssueUtils when constructed, so
        // creating one reports it even if it is never thrown.
        LOGGER.error(error, throwable);
        IssueUtils.error(error, throwable);
    }
}
