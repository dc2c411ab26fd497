package uk.co.ralsavik.picondo.model.clublog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import uk.co.ralsavik.picondo.model.adif.ADIFWriter;
import uk.co.ralsavik.picondo.model.entity.QSO;
import uk.co.ralsavik.picondo.model.util.PreferUtils;

/**
 * Service class for submitting QSOs directly to Clublog using their real-time upload API.
 * Uses the realtime API endpoint at https://clublog.org/realtime.php
 */
public class ClublogSubmission {

    private static final String CLUBLOG_REALTIME_URL = "https://clublog.org/realtime.php";
    /**
     * Used both as the connect timeout and as the whole-request timeout.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    private final String email;
    private final String password;
    private final String callsign;
    private final String apiKey;

    private final HttpClient httpClient;

    /**
     * Result of a submission operation
     */
    public static class SubmissionResult {
        private final boolean success;
        private final String message;
        private final int responseCode;
        private final Exception exception;

        private SubmissionResult(boolean success, String message, int responseCode, Exception exception) {
            this.success = success;
            this.message = message;
            this.responseCode = responseCode;
            this.exception = exception;
        }

        public static SubmissionResult success(String message, int responseCode) {
            return new SubmissionResult(true, message, responseCode, null);
        }

        public static SubmissionResult failure(String message, Exception exception) {
            // Code 0 marks failures where no HTTP response was received.
            return new SubmissionResult(false, message, 0, exception);
        }

        public static SubmissionResult failure(String message, int responseCode) {
            return new SubmissionResult(false, message, responseCode, null);
        }

        public boolean isSuccess() {
            return success;
        }

        public String getMessage() {
            return message;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public Exception getException() {
            return exception;
        }

        @Override
        public String toString() {
            return String.format("SubmissionResult{success=%b, message='%s', responseCode=%d}",
                    success, message, responseCode);
        }
    }

    /**
     * Constructor for direct API key usage
     *
     * @param email Clublog registration email
     * @param password Clublog password
     * @param callsign Primary callsign for logging
     * @param apiKey Clublog API key for real-time uploads
     */
    public ClublogSubmission(String email, String password, String callsign, String apiKey) {
        this.email = email;
        this.password = password;
        this.callsign = callsign;
        this.apiKey = apiKey;

        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(TIMEOUT)
                .build();
    }

    @Deprecated
    public ClublogSubmission(String email, String password, String callsign) {
        this.email = email;
        this.password = password;
        this.callsign = callsign;
        // With no API key, every submitQSO call returns a failure result, because buildPostData
        // rejects a null key.
        this.apiKey = null; // No API key provided

        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(TIMEOUT)
                .build();
    }

    /**
     * Submit a QSO directly to Clublog using the real-time API
     *
     * @param qso The QSO to submit
     * @return SubmissionResult containing the result of the submission
     */
    public SubmissionResult submitQSO(QSO qso) {
        try {
            // Build the HTTP POST request
            String postData = buildPostData(qso);

            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(PreferUtils.get("CLUBLOG_REALTIME_URL", CLUBLOG_REALTIME_URL)))
                    .timeout(TIMEOUT)
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .header("User-Agent", "JavaHamRadioApp/1.0")
                    .POST(HttpRequest.BodyPublishers.ofString(postData))
                    .build();

            // Send the POST request
            HttpResponse<String> response = httpClient.send(request,
                    HttpResponse.BodyHandlers.ofString());

            // Handle the response
            return handleResponse(response);

        } catch (InterruptedException e) {
            // Restore the interrupt flag so callers further up still see the interruption.
            Thread.currentThread().interrupt();
            return SubmissionResult.failure("Request was interrupted", e);
        } catch (IOException e) {
            return SubmissionResult.failure("Network error: " + e.getMessage(), e);
        } catch (Exception e) {
            return SubmissionResult.failure("Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Submit a QSO asynchronously
     *
     * @param qso The QSO to submit
     * @return CompletableFuture<SubmissionResult> for async processing
     */
    public CompletableFuture<SubmissionResult> submitQSOAsync(QSO qso) {
        // Runs on the common fork-join pool, and the blocking send can hold one of its threads for
        // up to the 30-second timeout.
        return CompletableFuture.supplyAsync(() -> submitQSO(qso));
    }

    /**
     * Submit multiple QSOs in sequence with a short delay between requests
     *
     * @param qsos List of QSOs to submit
     * @return List of SubmissionResults in the same order as input QSOs
     */
    public List<SubmissionResult> submitMultipleQSOs(List<QSO> qsos) {
        List<SubmissionResult> results = new ArrayList<>();

        // QSOs are sent one at a time, in input order, and each result is added before the pause.
        for (QSO qso : qsos) {
            SubmissionResult result = submitQSO(qso);
            results.add(result);

            // Small delay between submissions
            try {
                // The pause follows every submission, including the last, so n QSOs add about n ×
                // 100 ms.
                Thread.sleep(100); // 100ms delay between requests
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // After an interrupt, the remaining QSOs are skipped and this extra failure is
                // appended. The list then no longer lines up one-to-one with the input.
                results.add(SubmissionResult.failure("Batch submission interrupted", e));
                break;
            }
        }

        return results;
    }

    /**
     * Build the POST data string for Clublog
     */
    private String buildPostData(QSO qso) throws UnsupportedEncodingException {
        // HashMap iteration order is unspecified, so the parameter order in the body varies; the
        // fields are told apart only by name.
        Map<String, String> params = new HashMap<>();

        // Required parameters per Clublog API
        params.put("email", email);
        params.put("password", password);
        params.put("callsign", callsign);

        // API key is required for Clublog realtime uploads
        if (apiKey == null || apiKey.trim().isEmpty()) {
            // The credentials are already in the map, but nothing is sent when this throws.
            // submitQSO turns it into an "Unexpected error" failure.
            throw new IllegalStateException("API key is required for Clublog realtime uploads. " +
                    "Please use the constructor with API key parameter.");
        }
        params.put("api", apiKey);

        // QSO data in ADIF format
        String adifRecord = buildAdifRecord(qso);
        params.put("adif", adifRecord);

        // Build URL-encoded form data
        StringBuilder postData = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (!first) {
                postData.append("&");
            }
            // URLEncoder escapes '&', '=' and spaces, so ADIF text cannot break the form fields. A
            // null email, password or callsign makes encode throw a NullPointerException, which
            // submitQSO reports as an "Unexpected error".
            postData.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8))
                    .append("=")
                    .append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
            first = false;
        }

        return postData.toString();
    }

    /**
     * Build an ADIF record from a QSO using the existing ADIFWriter
     */
    private String buildAdifRecord(QSO qso) {
        // Use the existing ADIFWriter to generate the record
        ADIFWriter writer = new ADIFWriter();

        // Convert single QSO to list for the writer
        List<QSO> qsos = new ArrayList<>();
        qsos.add(qso);

        // Generate ADIF content
        return writer.writeToString(qsos);
    }

    /**
     * Handle the HTTP response from Clublog
     *
     * @param response HTTP response
     * @return SubmissionResult based on response
     */
    private SubmissionResult handleResponse(HttpResponse<String> response) {
        int statusCode = response.statusCode();
        String responseBody = response.body();

        switch (statusCode) {
            case 200:
                // Success or duplicate - parse response for specific status
                if (responseBody.toLowerCase().contains("qso ok")) {
                    return SubmissionResult.success(
                            "QSO uploaded successfully: " + responseBody,
                            statusCode
                    );
                } else if (responseBody.toLowerCase().contains("qso duplicate")) {
                    return SubmissionResult.success(
                            "QSO already exists (duplicate): " + responseBody,
                            statusCode
                    );
                } else if (responseBody.toLowerCase().contains("qso modified")) {
                    return SubmissionResult.success(
                            "QSO uploaded with modifications: " + responseBody,
                            statusCode
                    );
                } else {
                    // Default success response
                    return SubmissionResult.success(
                            "QSO processed: " + responseBody,
                            statusCode
                    );
                }

            case 400:
                // Bad request - QSO was rejected
                return SubmissionResult.failure(
                        "QSO rejected - invalid data: " + responseBody,
                        statusCode
                );

            case 403:
                // Forbidden - authentication or authorization issues
                return SubmissionResult.failure(
                        "Access denied - check credentials, API key, or callsign permissions: " + responseBody,
                        statusCode
                );

            case 500:
                // Server error
                return SubmissionResult.failure(
                        "Clublog server error (retry later): " + responseBody,
                        statusCode
                );

            // This endpoint has no 413 case; any status not listed, including other 2xx codes, is
            // a failure.
            default:
                // Unknown response code
                return SubmissionResult.failure(
                        "Unexpected HTTP status " + statusCode + ": " + responseBody,
                        statusCode
                );
        }
    }

    /**
     * Close the HTTP client (Java 11 HttpClient doesn't need explicit closing)
     */
    public void close() {
        // Java 11 HttpClient doesn't require explicit closing
    }
}
