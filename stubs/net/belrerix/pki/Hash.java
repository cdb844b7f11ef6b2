/* Stand-in for the maker's PKI library (net.belrerix.pki), not the real one: the work is done by BouncyCastle and the JDK. */
package net.belrerix.pki;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

/** Hash codes: 16384 = SHA-256, 28672 = SM3. */
public class Hash implements Freeable {
    private final MessageDigest digest;

    public Hash(int algo) throws PkiException {
        String name = algo == 16384 ? "SHA-256" : algo == 28672 ? "SM3" : null;
        if (name == null) {
            throw new PkiException("unsupported hash algorithm " + algo);
        }
        try {
            digest = MessageDigest.getInstance(name, Util.BC);
        } catch (GeneralSecurityException e) {
            throw new PkiException(e.getMessage(), e);
        }
    }

    public static byte[] computeHash(int algo, byte[] data) throws PkiException {
        Hash hash = new Hash(algo);
        hash.update(data);
        return hash.doFinal();
    }

    public void update(byte[] data) {
        digest.update(data);
    }

    public byte[] doFinal() {
        return digest.digest();
    }

    @Override
    public void free() {
    }
}
