/*
 * Round-trips a password with non-ASCII characters through CryptoUtils. The stored form must
 * differ from the plain text, and decrypting with the same key must give it back. Decrypting with
 * a second key from getAppHashcode must throw GeneralSecurityException, which also needs each call
 * to return a new key.
 */
package uk.co.ralsavik.picondo.model.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.GeneralSecurityException;

import org.junit.jupiter.api.Test;

class CryptoUtilsTest {

    private final CryptoUtils crypto = new CryptoUtils();

    @Test
    void passwordComesBackWithItsKeyAndNotWithAnother() throws Exception {
        String key = crypto.getAppHashcode();
        String stored = crypto.encrypt("s3cret pässword", key);

        assertNotEquals("s3cret pässword", stored);
        assertEquals("s3cret pässword", crypto.decrypt(stored, key));
        assertThrows(GeneralSecurityException.class, () -> crypto.decrypt(stored, crypto.getAppHashcode()));
    }
}
