/*
 * Builds the key store bytes in memory through KeyStoreManager, makes the target's parent folders,
 * then writes the bytes over any existing file.
 */
package a.a.a;

import app.core.common.KeyStoreManager;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Writes a new signing key store to a file.
 */
public class KeyStoreCreator {

    public void create(String path, String subject, int validityYears, String alias, String password) throws Exception {
        // Any failure here or while writing propagates to the caller.
        byte[] keyStore = new KeyStoreManager().createKeyStore(subject, validityYears, alias, password);
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream output = new FileOutputStream(path)) {
            output.write(keyStore);
        }
    }
}
