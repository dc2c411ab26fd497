/*
 * Points the realtime and batch Clublog URLs at a LocalServer that accepts only the password
 * "right". It then checks what each submission sends and that a wrong password is reported as a
 * failure. The URL preferences are removed afterwards so they do not carry into later tests.
 */
package uk.co.ralsavik.picondo.model.clublog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import uk.co.ralsavik.picondo.LocalServer;
import uk.co.ralsavik.picondo.LocalServer.Reply;
import uk.co.ralsavik.picondo.model.entity.QSO;
import uk.co.ralsavik.picondo.model.util.PreferUtils;

/**
 * Realtime and batch uploads to a Clublog server that accepts one password.
 */
class ClublogUploadTest {

    /**
     * Shared by both tests; requests().getLast() reads the most recent upload.
     */
    private static LocalServer clublog;

    @BeforeAll
    static void serve() throws Exception {
        clublog = new LocalServer(request -> {
            String body = request.body();
            // Accepts the password either as a field of a URL-encoded form body or as a multipart
            // part named password.
            boolean known = body.matches("(?s)(.*&)?password=right(&.*)?") || body.contains("name=\"password\"\r\n\r\nright\r\n");
            // The batch endpoint and the realtime endpoint each get their own success text.
            return known ? new Reply(200, request.uri().contains("putlogs") ? "Upload successful" : "QSO OK")
                    : new Reply(403, "Invalid login");
        });
        // Redirects both clients to the local server.
        PreferUtils.put("CLUBLOG_REALTIME_URL", clublog.url("/realtime.php"));
        PreferUtils.put("CLUBLOG_BATCH_URL", clublog.url("/putlogs.php"));
    }

    @AfterAll
    static void stop() {
        clublog.close();
        // Removing the URLs keeps them from leaking into later tests.
        PreferUtils.getInstance().remove("CLUBLOG_REALTIME_URL");
        PreferUtils.getInstance().remove("CLUBLOG_BATCH_URL");
    }

    /**
     * The QSO contents are fixed for both tests; only the callsign varies.
     */
    private static QSO qso(String call) {
        return QSO.builder().call(call).qsoDate(LocalDate.of(2024, 5, 1)).timeOn(LocalTime.of(12, 0))
                .freq("7.010").band("40m").mode("CW").build();
    }

    @Test
    void realtimeUploadSendsTheQsoAndAWrongPasswordFails() {
        assertTrue(new ClublogSubmission("g4tst@example.org", "right", "G4TST", "KEY").submitQSO(qso("DL1TST")).isSuccess());
        // The realtime body is URL-encoded, so it is decoded before it is searched.
        String sent = URLDecoder.decode(clublog.requests().getLast().body(), StandardCharsets.UTF_8);
        // ADIF fields carry a length prefix: "DL1TST" is 6 characters.
        assertTrue(sent.contains("<call:6>DL1TST"), sent);
        // The sender's callsign goes as its own form field.
        assertTrue(sent.contains("callsign=G4TST"), sent);

        // A 403 from the server must come back as not successful.
        assertFalse(new ClublogSubmission("g4tst@example.org", "wrong", "G4TST", "KEY").submitQSO(qso("DL1TST")).isSuccess());
    }

    @Test
    void batchUploadSendsOneAdifFileAndAWrongPasswordFails() {
        ClublogBatchSubmission.BatchSubmissionResult result = new ClublogBatchSubmission("g4tst@example.org", "right", "G4TST", "KEY")
                .submitBatch(List.of(qso("F4TST"), qso("K1TST")), false);
        assertTrue(result.isSuccess(), result.getMessage());
        // The multipart body is searched raw, without decoding.
        String sent = clublog.requests().getLast().body();
        // Both QSOs go in one uploaded file.
        assertTrue(sent.contains("name=\"file\"; filename=\"clublog_batch_"), sent);
        // Each 5-character callsign appears as its own ADIF record.
        assertTrue(sent.contains("<call:5>F4TST") && sent.contains("<call:5>K1TST"), sent);

        result = new ClublogBatchSubmission("g4tst@example.org", "wrong", "G4TST", "KEY").submitBatch(List.of(qso("F4TST")), false);
        // The server's status code is kept in the result.
        assertEquals(403, result.getResponseCode());
    }
}
