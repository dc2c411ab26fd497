/*
 * Checks that NoticeUtils sends a passkey the server can verify, and that it parses the notices
 * the server returns. The LocalServer handler recomputes the expected passkey from the request
 * body. It answers a JSON list with one notice when the passkey matches, and 401 otherwise, so a
 * wrong passkey shows up as failing notice assertions. Because the key depends on today's UTC
 * date, the client and the check must fall on the same day.
 */
package uk.co.ralsavik.picondo.model.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.HexFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

import uk.co.ralsavik.picondo.LocalServer;
import uk.co.ralsavik.picondo.LocalServer.Reply;
import uk.co.ralsavik.picondo.model.pojo.ServerNotice;

/**
 * Notices fetched from a server that answers only a passkey made from today's UTC date.
 */
class NoticeUtilsTest {

    @Test
    void aServerThatChecksThePasskeyGivesItsNotices() throws Exception {
        try (LocalServer server = new LocalServer(request -> passkeyValid(request.body())
                ? new Reply(200, """
                        {"success": true, "notices": [{"id": 7, "context": "SHOW", "message": "Field day on Saturday",
                         "name": "", "value": "", "type": "STRING", "severity": "NORMAL", "announced_at": "2025-06-01T10:00:00"}]}""")
                : new Reply(401, "{\"success\": false}"))) {
            List<ServerNotice> notices = new NoticeUtils(server.url("/notices"), "X1AB").getNotices();

            assertEquals(1, notices.size());
            assertEquals("SHOW", notices.getFirst().getContext());
            assertEquals("Field day on Saturday", notices.getFirst().getMessage());
        }
    }

    /**
     * The passkey is "seconds_hex", hex being the HMAC-SHA256 of the seconds keyed by the hex
     * SHA-256 of today's UTC date.
     */
    private static boolean passkeyValid(String body) {
        // Finds the first quoted passkey field: digits, an underscore, then hex digits. A body
        // without it makes find return false, so the check fails.
        Matcher m = Pattern.compile("\"passkey\": \"(\\d+)_(\\p{XDigit}+)\"").matcher(body);
        try {
            // The HMAC key is the lower-case hex text of the date's SHA-256 taken as UTF-8 bytes,
            // not the raw digest bytes.
            String secret = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(LocalDate.now(ZoneOffset.UTC).toString().getBytes(StandardCharsets.UTF_8)));
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // The seconds are hashed as their decimal text. The comparison is case-sensitive
            // against lower-case hex, so a client sending upper-case hex would get 401.
            return m.find() && HexFormat.of().formatHex(mac.doFinal(m.group(1).getBytes(StandardCharsets.UTF_8))).equals(m.group(2));
        } catch (Exception e) {
            // Any exception, such as an unknown algorithm name, counts as an invalid passkey.
            return false;
        }
    }
}
