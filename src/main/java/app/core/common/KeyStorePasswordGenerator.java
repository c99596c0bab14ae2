package app.core.common;

import java.security.SecureRandom;

/** Random text, such as a new key store's password. */
public class KeyStorePasswordGenerator {
    private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /** 12 random letters and digits. */
    public static String getRandomString() {
        SecureRandom random = new SecureRandom();
        StringBuilder text = new StringBuilder();
        for (int index = 0; index < 12; index++) {
            text.append(CHARACTERS.charAt(random.nextInt(CHARACTERS.length())));
        }
        return text.toString();
    }
}
