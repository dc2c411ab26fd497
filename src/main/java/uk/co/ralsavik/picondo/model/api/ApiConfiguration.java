/*
 * Holds the API server's settings. Only enabled and port change per instance; everything else is a
 * constant, except the key, which comes from the stored preferences. The rate limit values set how
 * many requests a client may make in each window. The failed-auth values say how many bad keys
 * within how long lead to a block, and for how many minutes. The key is never cached, so storing a
 * new API_KEY preference takes effect on the next check.
 */
package uk.co.ralsavik.picondo.model.api;

import java.security.SecureRandom;
import java.time.Duration;
import java.util.Base64;

import uk.co.ralsavik.picondo.model.util.PreferUtils;

/**
 * Settings of the API server. The server listens on the loopback address only, and the API key is
 * the API_KEY preference. Only enabled and port can be changed.
 */
public class ApiConfiguration {

    private static final String BIND_ADDRESS = "127.0.0.1";
    private static final int DEFAULT_PORT = 7373;
    /**
     * Thirty-two random bytes encode to 43 Base64 characters: ten groups of three bytes give 40,
     * and the last two bytes give 3 more without padding.
     */
    private static final int API_KEY_BYTES = 32;
    private static final int RATE_LIMIT_MAX_REQUESTS = 100;
    private static final Duration RATE_LIMIT_WINDOW = Duration.ofMinutes(1);
    private static final int MAX_FAILED_AUTH_ATTEMPTS = 5;
    /**
     * 300 seconds, a five-minute window for counting failed key checks.
     */
    private static final long FAILED_AUTH_WINDOW_SECONDS = 300;
    private static final int BLOCK_DURATION_MINUTES = 30;

    /**
     * Off until set, so a new configuration never starts the server by itself.
     */
    private boolean enabled = false;
    private int port = DEFAULT_PORT;

    /**
     * Generate a new random API key
     * 
     * @return 43 URL-safe characters, so the key can also be passed as a query parameter
     */
    public static String generateApiKey() {
        final byte[] bytes = new byte[API_KEY_BYTES];
        new SecureRandom().nextBytes(bytes);
        // The URL-safe alphabet uses '-' and '_' where the plain one has '+' and '/', which would
        // need escaping in a query string.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public int getPort() {
        return port;
    }

    public void setPort(final int port) {
        this.port = port;
    }

    public String getBindAddress() {
        return BIND_ADDRESS;
    }

    /**
     * Read on every call, so a key stored later is used at once. Null while no key is stored.
     * 
     * @return the API key
     */
    public String getApiKey() {
        return PreferUtils.get("API_KEY");
    }

    public boolean isRequireApiKey() {
        return true;
    }

    /**
     * Requests are logged at debug level.
     * 
     * @return true when requests are logged
     */
    public boolean isLogRequests() {
        return true;
    }

    public boolean isRateLimitEnabled() {
        return true;
    }

    /**
     * @return requests allowed to one client in each rate limit window
     */
    public int getRateLimitMaxRequests() {
        return RATE_LIMIT_MAX_REQUESTS;
    }

    public Duration getRateLimitWindow() {
        return RATE_LIMIT_WINDOW;
    }

    public boolean isIpBlockingEnabled() {
        return true;
    }

    /**
     * @return failed key checks within the window after which the address is blocked
     */
    public int getMaxFailedAuthAttempts() {
        return MAX_FAILED_AUTH_ATTEMPTS;
    }

    public long getFailedAuthWindowSeconds() {
        return FAILED_AUTH_WINDOW_SECONDS;
    }

    public int getBlockDurationMinutes() {
        return BLOCK_DURATION_MINUTES;
    }
}
