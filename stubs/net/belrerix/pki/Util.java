/* Stand-in for the maker's PKI library (net.belrerix.pki), not the real one: the work is done by BouncyCastle and the JDK. */
package net.belrerix.pki;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class Util {
    /** Not a compile-time constant, so that reading it registers the provider first. */
    public static final String BC;

    static {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        BC = BouncyCastleProvider.PROVIDER_NAME;
    }

    public static KeyPair getKeyPairFromKeyStore(KeyStore ks, String alias, String password) throws PkiException {
        try {
            PrivateKey key = (PrivateKey) ks.getKey(alias, password == null ? null : password.toCharArray());
            if (key == null) {
                throw new PkiException("no private key under alias " + alias);
            }
            return new KeyPair(key, ks.getCertificate(alias).getPublicKey());
        } catch (GeneralSecurityException e) {
            throw new PkiException(e.getMessage(), e);
        }
    }

    /** Parses a DER or PEM certificate. */
    static X509Certificate parseCertificate(byte[] data) throws PkiException {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509", BC)
                    .generateCertificate(new ByteArrayInputStream(data));
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new PkiException("certificate decode error: " + e.getMessage(), e);
        }
    }
}
