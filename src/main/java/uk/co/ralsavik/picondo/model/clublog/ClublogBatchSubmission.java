package uk.co.ralsavik.picondo.model.clublog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import uk.co.ralsavik.picondo.model.adif.ADIFWriter;
import uk.co.ralsavik.picondo.model.entity.QSO;
import uk.co.ralsavik.picondo.model.util.PreferUtils;

/**
 * Service class for batch submitting multiple QSOs to Clublog as ADIF files.
 * Uses the batch upload API endpoint at https://clublog.org/putlogs.php
 *
 * Note: This implementation writes the QSOs to a temporary file and sends it
 * as a multipart/form-data upload.
 */
public class ClublogBatchSubmission {

    private static final String CLUBLOG_BATCH_URL = "https://clublog.org/putlogs.php";
    /**
     * Used both as the connect timeout and as the whole-request timeout.
     */
    private static final Duration TIMEOUT = Duration.ofMinutes(5); // Longer timeout for batch uploads
    /**
     * Fixed once when the class loads, so every instance and every request shares this boundary.
     * Parts are split only on this string, so it must not appear in any field value or in the ADIF
     * text.
     */
    private static final String BOUNDARY = "----FormBoundary" + System.currentTimeMillis();

    private final String email;
    private final String password;
    private final String callsign;
    private final String apiKey;

    private final HttpClient httpClient;

    /**
     * Result of a batch submission operation
     */
    public static class BatchSubmissionResult {
        private final boolean success;
        private final String message;
        private final int responseCode;
        private final Exception exception;
        private final int qsoCount;

        private BatchSubmissionResult(boolean success, String message, int responseCode,
                                      Exception exception, int qsoCount) {
            this.success = success;
            this.message = message;
            this.responseCode = responseCode;
            this.exception = exception;
            this.qsoCount = qsoCount;
        }

        public static BatchSubmissionResult success(String message, int responseCode, int qsoCount) {
            return new BatchSubmissionResult(true, message, responseCode, null, qsoCount);
        }

        /**
         * Failures with no HTTP response use response code 0, which separates them from failures
         * the server returned.
         */
        public static BatchSubmissionResult failure(String message, Exception exception, int qsoCount) {
            return new BatchSubmissionResult(false, message, 0, exception, qsoCount);
        }

        public static BatchSubmissionResult failure(String message, int responseCode, int qsoCount) {
            return new BatchSubmissionResult(false, message, responseCode, null, qsoCount);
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

        public int getQsoCount() {
            return qsoCount;
        }

        @Override
        public String toString() {
            return String.format("BatchSubmissionResult{success=%b, message='%s', responseCode=%d, qsoCount=%d}",
                    success, message, responseCode, qsoCount);
        }
    }

    /**
     * Constructor for batch submission
     *
     * @param email Clublog registration email
     * @param password Clublog password
     * @param callsign Primary callsign for logging
     * @param apiKey Clublog API key
     */
    public ClublogBatchSubmission(String email, String password, String callsign, String apiKey) {
        this.email = email;
        this.password = password;
        this.callsign = callsign;
        this.apiKey = apiKey;

        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(TIMEOUT)
                .build();
    }

    @Deprecated
    public ClublogBatchSubmission(String email, String password, String callsign) {
        this.email = email;
        this.password = password;
        this.callsign = callsign;
        // With no API key, every upload from this instance ends in a failure result, because the
        // request builder rejects a null key.
        this.apiKey = null; // No API key provided

        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(TIMEOUT)
                .build();
    }

    /**
     * Submit a batch of QSOs to Clublog as an ADIF file
     *
     * @param qsos List of QSOs to submit
     * @param clearLog Whether to clear the log before upload (1 = clear, 0 = append)
     * @return BatchSubmissionResult containing the result of the batch operation
     */
    public BatchSubmissionResult submitBatch(List<QSO> qsos, boolean clearLog) {
        // A null or empty list fails without any network call and reports a count of 0.
        if (qsos == null || qsos.isEmpty()) {
            return BatchSubmissionResult.failure(
                    "No QSOs to submit",
                    new IllegalArgumentException("QSO list is empty"),
                    0
            );
        }

        try {
            // Convert QSOs to ADIF format
            String adifContent = buildAdifContent(qsos);

            // Create temporary file for the multipart upload
            Path tempFile = createTempAdifFile(adifContent);

            // The finally block deletes the temporary file whether the send succeeds, throws or is
            // interrupted.
            try {
                // Build and execute the HTTP request
                HttpRequest request = buildMultipartRequest(tempFile, clearLog);
                HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

                return handleResponse(response, qsos.size());

            } finally {
                // Clean up temporary file
                Files.deleteIfExists(tempFile);
            }

        } catch (InterruptedException e) {
            // Restore the interrupt flag so callers further up still see the interruption.
            Thread.currentThread().interrupt();
            return BatchSubmissionResult.failure("Request was interrupted", e, qsos.size());
        } catch (IOException e) {
            return BatchSubmissionResult.failure("Network error: " + e.getMessage(), e, qsos.size());
        } catch (Exception e) {
            // Also catches the IllegalStateException thrown when no API key is set, so a missing
            // key shows up as an "Unexpected error" failure.
            return BatchSubmissionResult.failure("Unexpected error: " + e.getMessage(), e, qsos.size());
        }
    }

    /**
     * Submit a batch of QSOs asynchronously
     *
     * @param qsos List of QSOs to submit
     * @param clearLog Whether to clear the log before upload
     * @return CompletableFuture<BatchSubmissionResult> for async processing
     */
    public CompletableFuture<BatchSubmissionResult> submitBatchAsync(List<QSO> qsos, boolean clearLog) {
        // Runs on the common fork-join pool, and the blocking send can hold one of its threads for
        // up to the five-minute timeout. submitBatch returns failures as results, so the future
        // normally completes with a result.
        return CompletableFuture.supplyAsync(() -> submitBatch(qsos, clearLog));
    }

    /**
     * Submit a pre-existing ADIF file to Clublog
     *
     * @param adifFilePath Path to the ADIF file
     * @param clearLog Whether to clear the log before upload
     * @return BatchSubmissionResult containing the result
     */
    public BatchSubmissionResult submitAdifFile(Path adifFilePath, boolean clearLog) {
        // Only existence is checked here. An unreadable or non-UTF-8 file fails later, when its
        // content is read into the body.
        if (!Files.exists(adifFilePath)) {
            return BatchSubmissionResult.failure(
                    "ADIF file does not exist: " + adifFilePath,
                    new FileNotFoundException(adifFilePath.toString()),
                    0
            );
        }

        try {
            // Build and execute the HTTP request
            HttpRequest request = buildMultipartRequest(adifFilePath, clearLog);
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

            // Any HTTP response, success or failure, carries a count of -1. The exception branches
            // below report 0 instead.
            return handleResponse(response, -1); // QSO count unknown for file upload

        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return BatchSubmissionResult.failure("Request was interrupted", e, 0);
        } catch (IOException e) {
            return BatchSubmissionResult.failure("Network error: " + e.getMessage(), e, 0);
        } catch (Exception e) {
            return BatchSubmissionResult.failure("Unexpected error: " + e.getMessage(), e, 0);
        }
    }

    /**
     * Build ADIF content from QSOs using the existing ADIFWriter
     *
     * @param qsos List of QSOs to convert
     * @return ADIF formatted string
     */
    private String buildAdifContent(List<QSO> qsos) {
        ADIFWriter writer = new ADIFWriter();
        return writer.writeToString(qsos);
    }

    /**
     * Create a temporary ADIF file for upload
     *
     * @param adifContent ADIF content to write
     * @return Path to the temporary file
     * @throws IOException if file creation fails
     */
    private Path createTempAdifFile(String adifContent) throws IOException {
        // Create temporary file
        Path tempFile = Files.createTempFile("clublog_batch_", ".adi");

        // Write ADIF content to file
        Files.write(tempFile, adifContent.getBytes(StandardCharsets.UTF_8));

        return tempFile;
    }

    /**
     * Build the HTTP request for multipart upload
     *
     * @param adifFilePath Path to the ADIF file
     * @param clearLog Whether to clear the log first
     * @return HttpRequest ready to send
     * @throws IOException if file reading fails
     */
    private HttpRequest buildMultipartRequest(Path adifFilePath, boolean clearLog) throws IOException {
        // Ensure API key is provided for Clublog upload
        if (apiKey == null || apiKey.trim().isEmpty()) {
            // Thrown before the file is read or anything is sent.
            throw new IllegalStateException("API key is required for Clublog batch uploads. " +
                    "Please use the constructor with API key parameter.");
        }

        // Build multipart form data
        String multipartBody = buildMultipartBody(adifFilePath, clearLog);

        // The whole body, file included, is built as one in-memory string, so memory use grows
        // with the ADIF size.
        return HttpRequest.newBuilder()
                .uri(URI.create(PreferUtils.get("CLUBLOG_BATCH_URL", CLUBLOG_BATCH_URL)))
                .timeout(TIMEOUT)
                .header("Content-Type", "multipart/form-data; boundary=" + BOUNDARY)
                .header("User-Agent", "JavaHamRadioApp/1.0")
                .POST(HttpRequest.BodyPublishers.ofString(multipartBody))
                .build();
    }

    /**
     * Build the multipart form body manually
     *
     * @param adifFilePath Path to the ADIF file
     * @param clearLog Whether to clear the log first
     * @return Multipart body string
     * @throws IOException if file reading fails
     */
    private String buildMultipartBody(Path adifFilePath, boolean clearLog) throws IOException {
        StringBuilder body = new StringBuilder();

        // Add form fields
        addFormField(body, "email", email);
        addFormField(body, "password", password);
        addFormField(body, "callsign", callsign);
        addFormField(body, "api", apiKey);
        // Sent as 1 to clear and 0 to append, following clearLog.
        addFormField(body, "clear", clearLog ? "1" : "0");

        // Add file field
        addFileField(body, "file", adifFilePath);

        // End boundary
        body.append("--").append(BOUNDARY).append("--\r\n");

        // The closing delimiter is the boundary followed by two dashes; without it the form is
        // unterminated.
        return body.toString();
    }

    /**
     * Add a form field to the multipart body
     */
    private void addFormField(StringBuilder body, String name, String value) {
        body.append("--").append(BOUNDARY).append("\r\n");
        body.append("Content-Disposition: form-data; name=\"").append(name).append("\"\r\n");
        body.append("\r\n");
        body.append(value).append("\r\n");
    }

    /**
     * Add a file field to the multipart body
     */
    private void addFileField(StringBuilder body, String name, Path filePath) throws IOException {
        String filename = filePath.getFileName().toString();
        // The file must be valid UTF-8. Otherwise reading throws an IOException and the upload is
        // reported as a network error.
        String fileContent = Files.readString(filePath, StandardCharsets.UTF_8);

        body.append("--").append(BOUNDARY).append("\r\n");
        body.append("Content-Disposition: form-data; name=\"").append(name)
                .append("\"; filename=\"").append(filename).append("\"\r\n");
        body.append("Content-Type: application/octet-stream\r\n");
        body.append("\r\n");
        // The trailing CRLF puts the closing delimiter on its own line.
        body.append(fileContent).append("\r\n");
    }

    /**
     * Handle the HTTP response from Clublog batch upload
     *
     * @param response HTTP response
     * @param qsoCount Number of QSOs in the batch (for reporting)
     * @return BatchSubmissionResult based on response
     */
    private BatchSubmissionResult handleResponse(HttpResponse<String> response, int qsoCount) {
        int statusCode = response.statusCode();
        String responseBody = response.body();

        // Every 200 counts as success; the body text only changes the message.
        switch (statusCode) {
            case 200:
                // Success - inspect the body for the specific outcome
                if (responseBody.toLowerCase().contains("upload successful") ||
                        responseBody.toLowerCase().contains("records processed")) {
                    return BatchSubmissionResult.success(
                            "Batch upload successful: " + responseBody,
                            statusCode,
                            qsoCount
                    );
                } else if (responseBody.toLowerCase().contains("duplicate")) {
                    return BatchSubmissionResult.success(
                            "Batch upload completed with duplicates: " + responseBody,
                            statusCode,
                            qsoCount
                    );
                } else {
                    return BatchSubmissionResult.success(
                            "Batch upload processed: " + responseBody,
                            statusCode,
                            qsoCount
                    );
                }

            case 400:
                // Bad request - file format or data issues
                return BatchSubmissionResult.failure(
                        "Batch upload rejected - invalid data: " + responseBody,
                        statusCode,
                        qsoCount
                );

            case 403:
                // Forbidden - authentication or authorization issues
                return BatchSubmissionResult.failure(
                        "Access denied - check credentials, API key, or callsign permissions: " + responseBody,
                        statusCode,
                        qsoCount
                );

            case 413:
                // File too large
                return BatchSubmissionResult.failure(
                        "File too large - reduce batch size: " + responseBody,
                        statusCode,
                        qsoCount
                );

            case 500:
                // Server error
                return BatchSubmissionResult.failure(
                        "Clublog server error (retry later): " + responseBody,
                        statusCode,
                        qsoCount
                );

            // Any status not listed above is a failure, including other 2xx codes.
            default:
                // Unknown response code
                return BatchSubmissionResult.failure(
                        "Unexpected HTTP status " + statusCode + ": " + responseBody,
                        statusCode,
                        qsoCount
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
