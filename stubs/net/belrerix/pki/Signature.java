/* Stand-in for the maker's PKI library (net.belrerix.pki), not the real one: the work is done by BouncyCastle and the JDK. */
package net.belrerix.pki;

import java.security.GeneralSecurityException;
import java.security.SignatureException;

/** Signature codes: 2/3/4/5/6 = SHA1/SHA224/SHA256/SHA384/SHA512 with RSA, 25 = SM3withSM2. */
public class Signature implements Freeable {
    private final java.security.Signature signature;

    public Signature(int algo, KeyPair keyPair) throws PkiException {
        try {
            signature = java.security.Signature.getInstance(name(algo), Util.BC);
            signature.initSign(keyPair.privateKey);
        } catch (GeneralSecurityException e) {
            throw new PkiException(e.getMessage(), e);
        }
    }

    public Signature(int algo, PublicKey publicKey) throws PkiException {
        try {
            signature = java.security.Signature.getInstance(name(algo), Util.BC);
            signature.initVerify(publicKey.key);
        } catch (GeneralSecurityException e) {
            throw new PkiException(e.getMessage(), e);
        }
    }

    static String name(int algo) throws PkiException {
        switch (algo) {
            case 2: return "SHA1withRSA";
            case 3: return "SHA224withRSA";
            case 4: return "SHA256withRSA";
            case 5: return "SHA384withRSA";
            case 6: return "SHA512withRSA";
            case 25: return "SM3withSM2";
            default: throw new PkiException("unsupported signature algorithm " + algo);
        }
    }

    public void update(byte[] data) throws PkiException {
        try {
            signature.update(data);
        } catch (SignatureException e) {
            throw new PkiException(e.getMessage(), e);
        }
    }

    public byte[] sign() throws PkiException {
        try {
            return signature.sign();
        } catch (SignatureException e) {
            throw new PkiException(e.getMessage(), e);
        }
    }

    public boolean verify(byte[] signatureValue) throws PkiException {
        try {
            return signature.verify(signatureValue);
        } catch (SignatureException e) {
            return false;
        }
    }

    @Override
    public void free() {
    }
}
