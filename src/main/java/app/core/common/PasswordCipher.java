package app.core.common;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts key store passwords before they go to the server (AES-GCM with the app's key; the text
 * is Base64 of the 12-byte nonce followed by the ciphertext), and decrypts them when they return.
 */
public class PasswordCipher {
    private static final String APP_SECRET = "com.lanvalio.sketch.keystore";

    private SecretKeySpec key() throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(APP_SECRET.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, "AES");
    }

    public String encrypt(String password) {
        try {
            byte[] nonce = new byte[12];
            new SecureRandom().nextBytes(nonce);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, nonce));
            byte[] sealed = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
            byte[] text = new byte[nonce.length + sealed.length];
            System.arraycopy(nonce, 0, text, 0, nonce.length);
            System.arraycopy(sealed, 0, text, nonce.length, sealed.length);
            return Base64.encodeToString(text, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Throws when the text was not made by encrypt. */
    public String decrypt(String encrypted) {
        try {
            byte[] text = Base64.decode(encrypted, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, text, 0, 12));
            return new String(cipher.doFinal(text, 12, text.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
