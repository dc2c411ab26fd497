/*
 * Runs QRZServiceManager.submitQSO against a LocalServer that plays the QRZ logbook API. The
 * server answers an OK result only when the request body carries the expected key, and an AUTH
 * result otherwise. The logbook URL and the encrypted API key are first written into preferences.
 * The body that was sent is URL-decoded and checked for an INSERT action and the ADIF call field,
 * and then a wrong key must make submitQSO throw QRZException. The finally block removes both
 * preferences so that later code doesn't reach the closed server.
 */
package uk.co.ralsavik.picondo.model.qrz;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

import org.junit.jupiter.api.Test;

import uk.co.ralsavik.picondo.LocalServer;
import uk.co.ralsavik.picondo.LocalServer.Reply;
import uk.co.ralsavik.picondo.model.entity.QSO;
import uk.co.ralsavik.picondo.model.util.CryptoUtils;
import uk.co.ralsavik.picondo.model.util.PreferUtils;
import uk.co.ralsavik.picondo.view.data.QSOData;

/**
 * A QSO uploaded to the QRZ logbook with the stored API key.
 */
class QRZServiceManagerTest {

    @Test
    void insertWithTheApiKeyIsAcceptedAndAWrongKeyRefused() throws Exception {
        QSO qso = QSO.builder().call("M0TST").qsoDate(LocalDate.of(2024, 5, 1)).timeOn(LocalTime.of(12, 0))
                .freq("14.074").band("20m").mode("FT8").build();
        QSOData qsoData = new QSOData(1L);
        qsoData.setDateTime(LocalDateTime.of(2024, 5, 1, 12, 0));
        try (LocalServer logbook = new LocalServer(request -> new Reply(200,
                request.body().contains("KEY=AB12-CD34") ? "RESULT=OK&LOGID=7&COUNT=1" : "RESULT=AUTH&REASON=invalid api key"))) {
            // APP_HASHCODE must exist before it is read as the encryption key for the API key
            // below.
            PreferUtils.initialiseAppHashcode();
            PreferUtils.put("QRZ_LOGBOOK_URL", logbook.url("/api"));
            PreferUtils.put("QRZ_API_KEY", new CryptoUtils().encrypt("AB12-CD34", PreferUtils.get("APP_HASHCODE")));

            new QRZServiceManager().submitQSO(qso, qsoData);
            // getFirst is the insert made with the right key; the body is form-encoded, so it is
            // decoded before its ADIF text is searched.
            String sent = URLDecoder.decode(logbook.requests().getFirst().body(), StandardCharsets.UTF_8);
            assertTrue(sent.contains("ACTION=INSERT"), sent);
            assertTrue(sent.contains("<call:5>M0TST"), sent);

            // Only the key text changes and the app hashcode stays the same, so the refusal comes
            // from the server's key check.
            PreferUtils.put("QRZ_API_KEY", new CryptoUtils().encrypt("WRONG", PreferUtils.get("APP_HASHCODE")));
            assertThrows(QRZException.class, () -> new QRZServiceManager().submitQSO(qso, qsoData));
        } finally {
            PreferUtils.getInstance().remove("QRZ_LOGBOOK_URL");
            PreferUtils.getInstance().remove("QRZ_API_KEY");
        }
    }
}
