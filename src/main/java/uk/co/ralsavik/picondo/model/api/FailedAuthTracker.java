package uk.co.ralsavik.picondo.model.api;

import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Tracks failed authentication attempts per IP
 * 
 */
public class FailedAuthTracker {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * computeIfAbsent on this map gives exactly one record per identifier. Records are removed
     * only by clearFailures.
     */
    private final Map<String, FailureRecord> failures = new ConcurrentHashMap<>();
    private final int maxAttempts;
    private final long windowSeconds;

    /**
     * Constructor
     * 
     * @param maxAttempts int
     * @param windowSeconds in seconds
     */
    public FailedAuthTracker(final int maxAttempts, final long windowSeconds) {
        this.maxAttempts = maxAttempts;
        this.windowSeconds = windowSeconds;
    }

    /**
     * Record a failed authentication attempt
     * 
     * @param identifier String
     * 
     * @return boolean true if the attempt exceeds the max
     */
    public boolean recordFailure(final String identifier) {
        // The first failure creates a record whose window starts now, with a count of 0.
        final FailureRecord record = failures.computeIfAbsent(identifier, k -> new FailureRecord());
        final Instant now = Instant.now();

        // The window is measured in whole epoch seconds. With windowSeconds 300, a failure 301 s
        // after the first restarts the count at 1. A failure at exactly 300 s still counts in the
        // old window.
        final boolean exceeded;
        synchronized (record) {
            if ((now.getEpochSecond() - record.firstFailureTime.getEpochSecond()) > windowSeconds) {
                record.reset(now);
            }

            record.incrementCount();
            // Returns true when the count reaches maxAttempts. With maxAttempts 5, the fifth failure
            // inside one window triggers it, and every later failure does too until the record is
            // cleared or the window resets.
            exceeded = record.count >= maxAttempts;
        }

        if (exceeded) {
            LOGGER.warn("Max authentication attempts ({}) exceeded for identifier: {}", maxAttempts, identifier);
        }

        return exceeded;
    }

    /**
     * Clear failures for an identifier
     * 
     * @param identifier String
     */
    public void clearFailures(final String identifier) {
        failures.remove(identifier);
    }

    /**
     * Get current failure count
     * 
     * @param identifier String
     * 
     * @return int number of failures
     */
    public int getFailureCount(final String identifier) {
        final FailureRecord record = failures.get(identifier);
        return record != null ? record.count : 0;
    }

    /**
     * Internal record for tracking failures
     */
    private static class FailureRecord {
        private Instant firstFailureTime;
        private int count;

        public FailureRecord() {
            reset(Instant.now());
        }

        
        /**
         * Reset failure in given time
         * @param time start of the new failure window
         */
        public void reset(final Instant time) {
            this.firstFailureTime = time;
            this.count = 0;
        }

        public void incrementCount() {
            count++;
        }
    }
}
