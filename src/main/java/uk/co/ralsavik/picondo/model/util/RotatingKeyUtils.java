/*
 * Derives the current secret by hashing today's UTC date with SHA-256 and returning it as hex;
 * each call recomputes it and no state is kept.
 */
package uk.co.ralsavik.picondo.model.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.HexFormat;

/**
 * The secret behind the passkeys sent to the notice, issue and licence servers. It is the SHA-256
 * of the current UTC date, so it changes at midnight UTC and both sides compute it alike.
 */
public class RotatingKeyUtils {

    private RotatingKeyUtils() {
    }

    public static String getCurrentSecretKey() {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // ISO form yyyy-MM-dd, taken in UTC so every time zone produces the same text.
            String today = LocalDate.now(ZoneOffset.UTC).toString();
            // The 32 digest bytes become 64 lowercase hex characters.
            return HexFormat.of().formatHex(digest.digest(today.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is required on every Java platform, so this is not expected in practice.
            throw new IllegalStateException(e);
        }
    }
}
