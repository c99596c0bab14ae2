package app.core.common;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

/**
 * Signing key stores: makes a PKCS12 store holding one RSA key with a self-signed certificate
 * (BouncyCastle builds the certificate); loads such a store and signs with its key.
 */
public class KeyStoreManager {
    public static final String STORE_TYPE = "PKCS12";

    private KeyStore loadedStore;

    /**
     * The new store's bytes. The subject is a distinguished name such as "CN=a, OU=b, O=c"; the
     * certificate is valid for the given years from now. Store and key share the password.
     */
    public byte[] createKeyStore(String subject, int validityYears, String alias, String password) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();

        Calendar calendar = Calendar.getInstance();
        Date notBefore = calendar.getTime();
        calendar.add(Calendar.YEAR, validityYears);
        // Read as X.500 does, so "CN=a, OU=b" names the same subject as keytool's -dname.
        X500Name name = X500Name.getInstance(new X500Principal(subject).getEncoded());
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, new BigInteger(64, new SecureRandom()), notBefore, calendar.getTime(), name, keyPair.getPublic());
        Certificate certificate = new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));

        KeyStore keyStore = KeyStore.getInstance(STORE_TYPE);
        keyStore.load(null, null);
        keyStore.setKeyEntry(alias, keyPair.getPrivate(), password.toCharArray(), new Certificate[] {certificate});
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        keyStore.store(output, password.toCharArray());
        return output.toByteArray();
    }

    /** Opens a store made by createKeyStore (or any PKCS12 store) for signing. */
    public void loadKeyStore(InputStream input, String password) {
        try {
            KeyStore keyStore = KeyStore.getInstance(STORE_TYPE);
            keyStore.load(input, password.toCharArray());
            loadedStore = keyStore;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The loaded store's first key signs the data (SHA256withRSA); the key has the store's password. */
    public byte[] sign(byte[] data, String password) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign((PrivateKey) loadedStore.getKey(firstAlias(), password.toCharArray()));
        signature.update(data);
        return signature.sign();
    }

    public Certificate getCertificate() throws Exception {
        return loadedStore.getCertificate(firstAlias());
    }

    private String firstAlias() throws Exception {
        return Collections.list(loadedStore.aliases()).get(0);
    }
}
