/*
 * Turns a password into Base64 text and back with AES-GCM. encrypt draws a fresh 12-byte IV, and
 * decrypt reads it back from the front of the decoded bytes. Both derive the same 256-bit key from
 * the key string they are given. getAppHashcode supplies that key string once per installation.
 */
package uk.co.ralsavik.picondo.model.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the service passwords kept in the preferences. The AES key is the SHA-256 of the
 * installation's APP_HASHCODE; each value gets its own random IV, stored in front of the cipher
 * text, and GCM makes a wrong key fail instead of giving garbage.
 */
public class CryptoUtils {

    private static final int IV_LENGTH = 12;
    /**
     * A 128-bit tag adds 16 bytes to every cipher text.
     */
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * A new random code for this installation: 32 hex digits.
     */
    public String getAppHashcode() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    public String encrypt(String plain, String key) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new GCMParameterSpec(TAG_BITS, iv));
        // Example: a five-byte password gives 5 cipher bytes plus the 16-byte tag; with the IV
        // that is 33 bytes, or 44 Base64 characters.
        byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
    }

    public String decrypt(String cipherText, String key) throws GeneralSecurityException {
        byte[] data = Base64.getDecoder().decode(cipherText);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The first IV_LENGTH bytes are the IV and the rest, cipher text and tag, are decrypted; a
        // wrong key or altered text makes doFinal throw AEADBadTagException.
        cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    private static SecretKeySpec secretKey(String key) throws GeneralSecurityException {
        // SHA-256 always gives 32 bytes, so any key string yields an AES-256 key.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, "AES");
    }
}
