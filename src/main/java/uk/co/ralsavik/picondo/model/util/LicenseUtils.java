/*
 * Decides whether the locally stored license is active, first offline and then against a remote
 * server, and passes the outcome to the application controller. checkLicense reads the callsign
 * and key from PreferUtils and decodes them with LicenseKeyUtils. If the key is genuine and
 * unexpired, it starts a background Task that posts a timestamped HMAC passkey and the key through
 * validateLicenseWithServer. The server's expired and revoked flags are written back to
 * preferences, which isLicenseActive and isFreeUser read later. Decisions reach the UI through
 * applyLicenseStatus, which hands over to the JavaFX thread.
 */
package uk.co.ralsavik.picondo.model.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.concurrent.ExecutionException;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.model.err.AppException;
import uk.co.ralsavik.picondo.view.control.ControllerRegistry;

/**
 * Utility class for validating Picondo licenses with automatic key rotation
 */
public class LicenseUtils {

    /**
     * Stored without a trailing slash and used as the whole request URI, so any query string in it
     * is sent unchanged.
     */
    private final String baseUrl;
    private final HttpClient httpClient;
    private final ObjectMapper objectMapper;

    /** The application logger */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Constructor
     *
     * @param baseUrl Base URL of the license server
     */
    public LicenseUtils(String baseUrl) {
        // Remove trailing slash from base URL
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        // Built once per instance and reused for every request. This 10-second limit covers
        // connecting only, while each request sets its own 10-second response timeout.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .build();
        this.objectMapper = new ObjectMapper();
        // JavaTimeModule lets this mapper handle java.time types, but response dates here are
        // still parsed by hand with LocalDate.parse.
        this.objectMapper.registerModule(new JavaTimeModule());
    }

    /**
     * Generates a passkey based on current timestamp and secret key
     * Format: timestamp_hash (hash of timestamp)
     *
     * @param secretKey The key used for the HMAC
     * @return The generated passkey
     */
    private static String generatePasskey(String secretKey) {
        try {
            // Seconds since the epoch, so two passkeys made within the same second are identical.
            long timestamp = System.currentTimeMillis() / 1000;

            // Generate HMAC-based hash
            Mac mac = Mac.getInstance("HmacSHA256");
            SecretKeySpec secretKeySpec = new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
            mac.init(secretKeySpec);

            // HMAC-SHA256 of the decimal timestamp text gives 32 bytes, which become 64 hex
            // characters.
            byte[] hashBytes = mac.doFinal(String.valueOf(timestamp).getBytes(StandardCharsets.UTF_8));

            // Convert to hex string
            StringBuilder hexString = new StringBuilder();
            for (byte b : hashBytes) {
                // Masking with 0xff maps a negative byte into 0-255, so -1 gives "ff". A single
                // digit such as 5 is padded to "05", so every byte takes two characters.
                String hex = Integer.toHexString(0xff & b);
                if (hex.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(hex);
            }

            // For example, timestamp 1000 yields "1000_" followed by the 64-character digest.
            return timestamp + "_" + hexString;

        } catch (Exception e) {
            LOGGER.error("Error generating passkey: {}", e.getMessage());
            // Failures surface as an unchecked exception; inside the check task it reaches the
            // catch that wraps it in AppException.
            throw new RuntimeException(String.format("Error generating passkey: %s", e.getMessage()), e);
        }
    }

    /**
     * Does the local database store license details for the current logged in
     * user.
     *
     * @return True if a license exists.
     */
    private static boolean existsLicense() {
        String callsign = PreferUtils.get("LICENSE_CALLSIGN");
        String key = PreferUtils.get("LICENSE_KEY");
        String expiry = PreferUtils.get("LICENSE_EXPIRY_DATE");

        // All three preferences must be present. The stored expiry date is only tested for
        // presence, since checkLicense takes the date from the decrypted key instead.
        return ValidUtils.getIfPresent(callsign) != null
                && ValidUtils.getIfPresent(key) != null
                && ValidUtils.getIfPresent(expiry) != null;
    }

    /**
     * Is the current licence active? License must be present in the local
     * database and remain active after the last check.
     *
     * @return True if the license is present, not invalid, not revoked and not expired.
     */
    public static boolean isLicenseActive() {
        // Reads only cached flags and makes no network call, so the answer reflects the last check
        // that wrote LICENSE_EXPIRED and LICENSE_REVOKED.
        return existsLicense() && !PreferUtils.getBool("LICENSE_KEY_INVALID")
                && !PreferUtils.getBool("LICENSE_EXPIRED")
                && !PreferUtils.getBool("LICENSE_REVOKED");
    }

    /**
     * Is the current user a free user? True if the current license is not active.
     *
     * @return True if there is no active license.
     */
    public static boolean isFreeUser() {
        return !isLicenseActive();
    }

    public static void checkLicense() {
        // Runs the same check with no caller waiting for the server's reply.
        checkLicense(null);
    }

    public static void checkLicense(LicenseCheckCallback callback) {
        // Does a license exist in the local DB?
        if (existsLicense()) {
            // Yes, get the supplied license details
            final String callsign = PreferUtils.get("LICENSE_CALLSIGN");
            final String key = PreferUtils.get("LICENSE_KEY");

            // Returns null for a malformed key, or for one whose embedded callsign differs from
            // the stored callsign ignoring case; that leads to the final else branch.
            LicenseKeyUtils.LicenseInfo licenseInfo = LicenseKeyUtils.validateLicenseKey(key, callsign);

            if (licenseInfo != null) {
                LocalDate expiryDate = licenseInfo.getExpiryDate();

                // Has it expired?
                if (expiryDate.isBefore(LocalDate.now(ZoneOffset.UTC))) {
                    LOGGER.info("License has expired");
                    // Persisted so that isLicenseActive reports false without repeating the check;
                    // no server call is made on this path.
                    PreferUtils.put("LICENSE_EXPIRED", true);
                    // Expired, remove Picondo features
                    applyLicenseStatus(false);
                    return;
                }

                // Not expired, check it against the online server
                Task<Boolean> task = new Task<Boolean>() {
                    @Override
                    protected Boolean call() throws AppException {
                        // Starts as active, so a 404 from the server (null info) keeps the license
                        // active and leaves the stored flags unchanged.
                        boolean result = true;
                        if (NetworkUtils.isReachable(NetworkUtils.Remote.RALSAVIK)) {
                            LicenseUtils client = new LicenseUtils(LicenseUtils.getLicenceValidationURL());
                            ServerLicenseInfo serverInfo = null;
                            try {
                                serverInfo = client.validateLicenseWithServer(key);
                            } catch (Exception e) {
                                // The thrown exception puts the task in the failed state. Only an
                                // onSucceeded handler is set, so no status is applied in that
                                // case.
                                throw new AppException("Remote license check failed", e);
                            }

                            if (serverInfo != null) {
                                // Both flags are stored before the result is decided, so
                                // isLicenseActive agrees with the server even before the UI update
                                // runs.
                                PreferUtils.put("LICENSE_EXPIRED", serverInfo.isExpired());
                                PreferUtils.put("LICENSE_REVOKED", serverInfo.isRevoked());

                                if (serverInfo.isExpired()) {
                                    LOGGER.info("Server Response: License expired is {}", serverInfo.isExpired());

                                    result = false;
                                }
                                if (serverInfo.isRevoked()) {
                                    LOGGER.info("Server Response: License revoked is {}", serverInfo.isRevoked());
                                    result = false;
                                }
                            }
                            if (callback != null) {
                                // Runs on this background thread, not the JavaFX thread, and
                                // passes null when the server has no record.
                                callback.setServerLicenseInfo(serverInfo);
                            }
                        } else {
                            // Defaults to true, so with the server unreachable and no flag ever
                            // stored the license counts as inactive; a stored false keeps it
                            // active offline.
                            if (PreferUtils.getBool("LICENSE_EXPIRED", true)) {
                                // Server unreachable, treat as expired if marked as such (or unknown)
                                // in the local DB
                                result = false;
                            }
                        }
                        return result;
                    }
                };

                task.setOnSucceeded((WorkerStateEvent evt) -> {
                    try {
                        // This handler runs on the JavaFX application thread after the task has
                        // succeeded, so get returns the finished result without blocking.
                        if (!task.get()) {
                            // No active license, remove Picondo features
                            applyLicenseStatus(false);
                            LOGGER.info("No active license");
                        } else {
                            applyLicenseStatus(true);
                            LOGGER.info("License check found active license for {}", callsign);
                        }
                    } catch (InterruptedException | ExecutionException e) {
                        throw new AppException(e);
                    }
                });

                (new Thread(task, "Picondo Online License Checking Thread")).start();
            } else {
                // Not valid, remove Picondo features
                applyLicenseStatus(false);
            }
        }
    }

    /**
     * Apply or remove Picondo features based on license status
     *
     * @param subscriber True to grant access
     */
    private static void applyLicenseStatus(boolean subscriber) {
        // The argument only picks the log message; both branches queue the same controller call.
        if (subscriber) {
            LOGGER.info("Applying features for subscriber");
        } else {
            LOGGER.info("Removing features for non-subscriber");
        }

        // runLater queues the call on the JavaFX thread whichever thread calls this method, so
        // controllers are only touched there.
        Platform.runLater(() -> {
            ControllerRegistry.getInstance()
                    .getAppController()
                    .applyLicenseFeatures();
        });
    }

    /**
     * Returns the endpoint URL used to validate the license against. If
     * configured in application settings use that, or fallback to the
     * default production server endpoint.
     *
     * @return The License validation URL
     */
    public static String getLicenceValidationURL() {
        // A LICENSE_VALID_URL preference overrides the built-in endpoint.
        return PreferUtils.get("LICENSE_VALID_URL", "https://www.license-server.example/picondo/license_server.php?action=validate");
    }

    /**
     * Validate a license with the server using auto-generated passkey
     *
     * @param licenseKey The license key to validate
     * @return ServerLicenseInfo as reported by the server, null if not found
     * @throws IOException If network error occurs or the server reports an error
     * @throws InterruptedException If request is interrupted
     */
    public ServerLicenseInfo validateLicenseWithServer(String licenseKey) throws IOException, InterruptedException {
        // Fetched for each request, so a rotated key takes effect on the next validation without
        // rebuilding this client.
        String secretKey = RotatingKeyUtils.getCurrentSecretKey();
        String validPasskey = generatePasskey(secretKey);

        // Create request body
        ObjectNode requestBody = objectMapper.createObjectNode();
        // The JSON body carries exactly two fields, passkey and license_key.
        requestBody.put("passkey", validPasskey);
        requestBody.put("license_key", licenseKey);

        // Build HTTP request
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl))
                .header("Content-Type", "application/json")
                .timeout(Duration.ofSeconds(10))
                .POST(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(requestBody)))
                .build();

        // Send request
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

        LOGGER.debug("License Response Status: {}", response.statusCode());
        // Writes the whole body, whatever the server returns, at debug level.
        LOGGER.debug("Response Body: {}", response.body());

        // Handle response
        if (response.statusCode() == 401) {
            throw new IOException("Unauthorized: Invalid or expired passkey");
        }

        if (response.statusCode() != 200) {
            if (response.statusCode() == 404) {
                // License not found
                return null;
            }
            throw new IOException("Server returned status " + response.statusCode() + ": " + response.body());
        }

        // Parse response
        JsonNode json = objectMapper.readTree(response.body());

        // Check if there's an error in the response
        if (json.has("error")) {
            throw new IOException("Server error: " + json.get("error").asText());
        }

        // Verify response has required fields
        if (!json.has("full_name") || !json.has("callsign") || !json.has("expiry_date")
                || !json.has("is_revoked") || !json.has("is_expired")) {
            throw new IOException("Invalid server response format. Response: " + response.body());
        }

        return new ServerLicenseInfo(
                json.get("full_name").asText(),
                json.get("callsign").asText(),
                LocalDate.parse(json.get("expiry_date").asText()),
                json.get("is_revoked").asBoolean(),
                json.get("is_expired").asBoolean()
        );

    }

    /**
     * Container class for server license validation response
     */
    public static class ServerLicenseInfo {

        /**
         * An immutable snapshot of one server reply; nothing here re-checks the dates locally.
         */
        private final String fullName;
        private final String callsign;
        private final LocalDate expiryDate;
        private final boolean isRevoked;
        private final boolean isExpired;

        public ServerLicenseInfo(String fullName, String callsign, LocalDate expiryDate,
                boolean isRevoked, boolean isExpired) {
            this.fullName = fullName;
            this.callsign = callsign;
            this.expiryDate = expiryDate;
            this.isRevoked = isRevoked;
            this.isExpired = isExpired;
        }

        public String getFullName() {
            return fullName;
        }

        public String getCallsign() {
            return callsign;
        }

        public LocalDate getExpiryDate() {
            return expiryDate;
        }

        public boolean isRevoked() {
            return isRevoked;
        }

        public boolean isExpired() {
            return isExpired;
        }

        /**
         * True only when the server marked the license neither revoked nor expired; checkLicense
         * reads the two flags directly instead.
         */
        public boolean isValid() {
            return !isRevoked && !isExpired;
        }

        @Override
        public String toString() {
            // The stored full name and callsign are not printed, and the name shows as '***'.
            return "ServerLicenseInfo{"
                    + "fullName='***"
                    + "', callsign='" + CallsignUtils.getRandomStationCall()
                    + "', expiryDate=" + expiryDate
                    + ", isRevoked=" + isRevoked
                    + ", isExpired=" + isExpired
                    + ", valid=" + isValid()
                    + '}';
        }
    }

    /**
     * Lets a caller of checkLicense receive the raw server reply. It is called on the check
     * thread, and only when the server was reachable.
     */
    public interface LicenseCheckCallback {

        public abstract void setServerLicenseInfo(ServerLicenseInfo serverInfo);
    }

}
