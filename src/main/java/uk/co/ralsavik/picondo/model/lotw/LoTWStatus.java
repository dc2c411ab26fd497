/*
 * Asks LoTW whether one QSO has been confirmed and stores the answer. updateStatus first checks
 * the QSO table and returns early when the row already holds status 2. Otherwise it reads the
 * username and the encrypted password from preferences, decrypts the password and sends a report
 * query for the given callsign, date, band and mode. It then maps the reply to a code and writes
 * that code to the upload tracking table. Failures in the table, decryption and HTTP steps are
 * rethrown as AppException.
 */
package uk.co.ralsavik.picondo.model.lotw;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.model.dao.Access;
import uk.co.ralsavik.picondo.model.dao.QSOUploadTrackingRepository;
import uk.co.ralsavik.picondo.model.entity.QSO;
import uk.co.ralsavik.picondo.model.err.AppException;
import uk.co.ralsavik.picondo.model.util.CryptoUtils;
import uk.co.ralsavik.picondo.model.util.PreferUtils;

public class LoTWStatus {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Returns 2 when the reply reports a received QSL and 1 when it holds a record without one.
     * Returns null when the reply is not HTTP 200 or holds no record.
     */
    public static Integer updateStatus(
        long id,
        String callsign,
        LocalDate date,
        String band,
        String mode) throws AppException {

        Integer code = null;

        // Return the existing status to save the API call:

        try {

            // A QSO id that is not found is not an error: the method goes on to the remote query
            // using the supplied details.
            Optional<QSO> oQSO = Access.getQSOAccess().findById(id);
            if (oQSO.isPresent()) {

                QSO dbQSO = oQSO.get();

                // The null test must come first because comparing the Integer with 2 unboxes it. A
                // null would throw NullPointerException, which the catch below would turn into
                // AppException.
                if (dbQSO.getLotwUpload() != null &&
                    dbQSO.getLotwUpload() == 2) {

                    // QSO has been confirmed, this will not change
                    
                    return dbQSO.getLotwUpload();
                    
                }

            }

        } catch (Exception ex) {

            // Failed to access QSO table

            throw new AppException(ex.getMessage(), ex);
            
        }

        // Check we have some credentials

        String username = PreferUtils.get("LOTW_USERNAME");
        String encryptedPassword = PreferUtils.get("LOTW_PASSWORD");

        if (username != null && encryptedPassword != null) {
            
            CryptoUtils cryptoUtils = new CryptoUtils();

            String password;

            try {

                password =
                    cryptoUtils.decrypt(
                        encryptedPassword,
                        PreferUtils.get("APP_HASHCODE"));

            } catch (Exception ex) {

                // Failed to decrypt LoTW password
                
                throw new AppException(ex.getMessage(), ex);
                
            }

            // Username, password and callsign are URL-encoded. The date is written by
            // LocalDate.toString as yyyy-MM-dd, and it is used as both start and end, so the query
            // covers a single day.
            String url = String.format(
                "%s?" +
                "login=%s&password=%s&qso_query=1&qso_qsl=no&qso_callsign=%s&qso_startdate=%s&" +
                "qso_enddate=%s&qso_band=%s&qso_mode=%s",
                PreferUtils.get("LOTW_REPORT_URL", "https://lotw.arrl.org/lotwuser/lotwreport.adi"), encode(username), encode(password), encode(callsign), date, date, band, mode);

            HttpResponse<String> response;

            // Try-with-resources closes the client once the response is held. This needs
            // HttpClient to be AutoCloseable, which it is from Java 21.
            try (HttpClient client = HttpClient.newHttpClient()) {

                HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .GET()
                    .build();

                try {

                    response = client.send(request, HttpResponse.BodyHandlers.ofString());

                } catch (IOException | InterruptedException ex) {

                    // Failed HTTP send
                    
                    throw new AppException(ex.getMessage(), ex);

                }

            }

            if (response.statusCode() == 200) {

                String result = response.body();

                // The confirmation marker is tested before the record marker, so a body holding
                // both gives 2, a body with only <eor> gives 1, and a body with neither leaves
                // null. Both tests are exact and case-sensitive.
                if (result.contains("<QSL_RCVD:1>Y")) {

                    code = 2;
                    
                } else if (result.contains("<eor>")) {

                    code = 1;

                }

            }

            // Only a non-null code is written, stamped with the current UTC time. A failed or
            // empty query leaves the tracking row as it was.
            if (code != null) {

                try {

                    // Record the status in the QSO upload tracking table

                    Access.getQSOUploadTrackingRepository().updateServiceUpload(
                        QSOUploadTrackingRepository.UploadService.LOTW, id, code, LocalDateTime.now(ZoneOffset.UTC));

                } catch (Exception ex) {

                    // Failed to write the upload status

                    throw new AppException(ex.getMessage(), ex);

                }

            }

        } else {

            throw new AppException("LoTW username or password not available");

        }

        return code;

    }

    // Encodes a query parameter value, leaving null as it is

    private static String encode(String value) {

        // URLEncoder applies form encoding, so a space becomes + and & becomes %26. This stops a
        // password containing & from splitting the query string.
        return value == null ? null : URLEncoder.encode(value, StandardCharsets.UTF_8);

    }

}
