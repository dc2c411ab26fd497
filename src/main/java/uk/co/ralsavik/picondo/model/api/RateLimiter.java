/*
 * Counts requests per client identifier in fixed windows. allowRequest opens or reuses the
 * client's window and counts the request, while getRemainingRequests and getTimeUntilReset only
 * read the window and never open one. Windows live in a concurrent map and end by time alone. An
 * ended window stays in the map until that client's next request replaces it.
 */
package uk.co.ralsavik.picondo.model.api;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts requests per client in fixed time windows. A client's window starts with its first
 * request and a new one starts with the first request after it ends.
 */
public class RateLimiter {

    /**
     * One entry per identifier seen; allowRequest replaces an entry once its window has ended.
     */
    private final Map<String, Window> windows = new ConcurrentHashMap<>();
    private final int maxRequests;
    private final Duration window;

    /**
     * Constructor
     * 
     * @param maxRequests requests allowed in each window
     * @param window length of the window
     */
    public RateLimiter(final int maxRequests, final Duration window) {
        this.maxRequests = maxRequests;
        this.window = window;
    }

    /**
     * Count a request
     * 
     * @param identifier client
     * 
     * @return true while the client has made no more than the maximum in its window; a refused
     *         request counts too
     */
    public boolean allowRequest(final String identifier) {
        // compute runs atomically per key, so two simultaneous first requests share one new window
        // instead of each creating one. Example with maxRequests 100: the 100th call gets count
        // 100 and true, the 101st gets 101 and false.
        final Window current = windows.compute(identifier, (k, w) -> w == null || w.hasEnded() ? new Window() : w);
        return current.count.incrementAndGet() <= maxRequests;
    }

    /**
     * Get the requests the client may still make in its window
     * 
     * @param identifier client
     * 
     * @return remaining requests, never below 0
     */
    public int getRemainingRequests(final String identifier) {
        final Window current = windows.get(identifier);
        if (current == null || current.hasEnded()) {
            return maxRequests;
        }
        // Refused requests push the count past the maximum, so without Math.max the remainder
        // would go negative.
        return Math.max(0, maxRequests - current.count.get());
    }

    /**
     * Get the time until the client's window ends
     * 
     * @param identifier client
     * 
     * @return time left, rounded up to whole seconds; zero when the client has no running window
     */
    public Duration getTimeUntilReset(final String identifier) {
        final Window current = windows.get(identifier);
        if (current == null || current.hasEnded()) {
            return Duration.ZERO;
        }
        // Example: 1500 ms left gives (1500 + 999) / 1000 = 2 s, and exactly 1000 ms gives 1 s, so
        // a client is never told to retry before the window ends.
        final long millis = Duration.between(Instant.now(), current.end).toMillis();
        return Duration.ofSeconds((millis + 999) / 1000);
    }

    /**
     * One client's window
     */
    private class Window {
        /**
         * Window is an inner class so it can read the enclosing limiter's window length; the end
         * is fixed when the window is created.
         */
        private final Instant end = Instant.now().plus(window);
        private final AtomicInteger count = new AtomicInteger();

        boolean hasEnded() {
            // At the exact end instant the window already counts as ended.
            return !Instant.now().isBefore(end);
        }
    }
}
