package uk.co.ralsavik.picondo.model.err;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

import javafx.concurrent.Task;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.App;
import uk.co.ralsavik.picondo.model.util.CallsignUtils;
import uk.co.ralsavik.picondo.model.util.NetworkUtils;
import uk.co.ralsavik.picondo.model.util.PreferUtils;
import uk.co.ralsavik.picondo.model.util.RotatingKeyUtils;

/**
 * IssueUtils Class - Issue Report Utility Methods
 *
 */
public class IssueUtils {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Generates a time-based passkey using a secret key and HMAC-SHA256 algorithm.
     *
     * <p>The generated passkey is in the format: "&lt;timestamp&gt;_&lt;hexhash&gt;", where {@code timestamp}
     * is the number of seconds since the Unix epoch (January 1, 1970), and {@code hexhash} is the hexadecimal
     * representation of the HMAC-SHA256 hash of the timestamp using the provided secret key.</p>
     *
     * @param secretKey The secret key used for HMAC-SHA256 hashing.
     * @return A timestamp-signature passkey in the format "&lt;timestamp&gt;_&lt;hexhash&gt;".
     * @throws RuntimeException If an error occurs during the passkey generation (e.g., NoSuchAlgorithmException,
     *                          InvalidKeyException).
     */
    private static String generatePasskey(String secretKey) {
        // The timestamp is in whole seconds, and the HMAC covers its decimal text. The result is
        // that text, an underscore, and 64 lowercase hex characters from the 32-byte digest.
        try {
            long timestamp = System.currentTimeMillis() / 1000;
            Mac mac = Mac.getInstance("HmacSHA256");
            SecretKeySpec secretKeySpec = new SecretKeySpec(
                    secretKey.getBytes(StandardCharsets.UTF_8),
                    "HmacSHA256"
            );
            mac.init(secretKeySpec);
            byte[] hashBytes = mac.doFinal(String.valueOf(timestamp).getBytes(StandardCharsets.UTF_8));
            StringBuilder hexString = new StringBuilder();
            for (byte b : hashBytes) {
                // Masking with 0xFF turns the signed byte into 0..255. Single digits are
                // zero-padded, so byte 0x0A becomes "0a", and every byte adds exactly two
                // characters.
                String hex = Integer.toHexString(0xFF & b);
                if (hex.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(hex);
            }
            return timestamp + "_" + hexString;
        } catch (Exception e) {
            LOGGER.error("Error generating passkey: {}", e.getMessage());
            throw new RuntimeException(String.format("Error generating passkey: %s", e.getMessage()), e);
        }
    }

    /**
     * Retrieves the URL for reporting issues.
     *
     * <p>The method first attempts to retrieve the URL from the preferences using the key {@code "ISSUE_URL"}.
     * If the preference is not found, it falls back to a default URL.</p>
     *
     * @return The issue reporting URL. This URL is where issues should be submitted.
     */
    public static String getIssueURL() {
        // A stored ISSUE_URL preference takes precedence over the built-in default.
        return PreferUtils.get("ISSUE_URL", "https://issues.example/report_issue.php");
    }

    /**
     * Reports an error by sending the error message, stack trace, etc, to a remote server.
     * The report is sent using an HTTP POST request in a separate thread.
     *
     * <p>The following data is included in the report:
     * <ul>
     *     <li>The error message.</li>
     *     <li>The stack trace of the provided throwable.</li>
     *     <li>A dynamically generated passkey.</li>
     *     <li>The application version.</li>
     * </ul>
     *
     * @param message   A custom message describing the error.
     * @param exception The throwable (exception) that caused the error.
     */
    public static void error(String message, Throwable exception) {
        error(message, getStackTrace(exception));
    }

    /**
     * Returns at once. The report is built and sent on a separate thread, and any failure there
     * ends the Task in its failed state rather than reaching the caller.
     */
    public static void error(String message, String log) {

        // Check to see if we are reporting issues
        if (!PreferUtils.getBool("REPORT_ISSUES")) {
            return;
        }

        // Send out a request to the remote PHP script
        Task<Void> task = new Task<>() {
            @Override
            protected Void call() throws AppException {

                // Check the internet connection
                if (!NetworkUtils.isReachable(NetworkUtils.Remote.RALSAVIK)) {
                    return null;
                }

                // Get the issue report URL
                String ISSUE_URL = getIssueURL();

                // Generate a passkey so our server-side script trusts us
                String secretKey = RotatingKeyUtils.getCurrentSecretKey();
                String validPasskey = generatePasskey(secretKey);

                // Get a random station callsign
                String userCall = CallsignUtils.getRandomStationCall();

                // Encode callsign, message, and description
                String encodedCallsign = Base64.getEncoder().encodeToString(userCall.getBytes(StandardCharsets.UTF_8));
                String encodedMessage = Base64.getEncoder().encodeToString(message.getBytes(StandardCharsets.UTF_8));
                String encodedDescription = Base64.getEncoder().encodeToString(log.getBytes(StandardCharsets.UTF_8));

                // Build our JSON payload
                String jsonPayload = String.format("""
                        {
                            "passkey": "%s",
                            "callsign": "%s",
                            "message": "%s",
                            "description": "%s",
                            "version": "%s"
                        }
                        """, validPasskey, encodedCallsign, encodedMessage, encodedDescription,
                        App.APP_VERSION_PART
                );

                // Send a POST request to the PHP endpoint to report the issue
                try (HttpClient client = HttpClient.newBuilder()
                        .connectTimeout(Duration.ofSeconds(10))
                        .build()) {

                    HttpRequest request = HttpRequest.newBuilder()
                            .uri(URI.create(ISSUE_URL))
                            .header("Content-Type", "application/json; charset=UTF-8")
                            .header("Accept", "application/json")
                            .header("User-Agent", "Picondo/" + App.APP_VERSION_PART)
                            .POST(HttpRequest.BodyPublishers.ofString(jsonPayload, StandardCharsets.UTF_8))
                            .timeout(Duration.ofSeconds(30))
                            .build();

                    HttpResponse<String> response = client.send(request,
                            HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));

                    // The status code is only logged. A non-success response does not fail the
                    // task.
                    LOGGER.info("Response Status: {}", response.statusCode());
                    LOGGER.debug("Response Headers: {}", response.headers().map());
                    LOGGER.debug("Response Body: {}", response.body());

                } catch (Exception e) {
                    LOGGER.error("Error sending request", e);
                    // Rethrowing marks the Task as failed. No retry is made.
                    throw new RuntimeException("Error sending request", e);
                }
                return null;
            }
        };

        // A new thread is started for every report, and nothing limits how many run at once.
        new Thread(task, "Picondo Online License Checking Thread").start();
    }

    /**
     * Converts a {@link Throwable}'s stack trace into a string.
     *
     * <p>The returned string includes the full stack trace of the throwable,
     * including any nested causes. If the stack trace's string representation
     * exceeds ~5000 characters (UTF-16 code units), it will be truncated.</p>
     *
     * @param e The throwable whose stack trace should be converted to a string.
     * @return A string representation of the stack trace, or "No exception provided."
     *         if the throwable is null. Truncated to ~5000 characters if necessary.
     */
    public static String getStackTrace(Throwable e) {
        if (e == null) {
            return "No exception provided.";
        }
        // printStackTrace includes chained causes and suppressed exceptions.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        String trace = sw.toString();

        // Truncate the stack trace at ~5000 UTF-16 characters
        if (trace.length() > 5000) {
            trace = trace.substring(0, 4999);
        }

        return trace;
    }

}
