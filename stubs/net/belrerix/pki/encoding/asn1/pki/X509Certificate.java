/* Stand-in for the maker's PKI library (net.belrerix.pki), not the real one: the work is done by BouncyCastle and the JDK. */
package net.belrerix.pki.encoding.asn1.pki;

import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.Certificate;

import net.belrerix.pki.PkiException;

public class X509Certificate {
    private final byte[] encoded;
    private final Certificate value;

    public X509Certificate(byte[] der) throws PkiException {
        try {
            value = Certificate.getInstance(der);
        } catch (RuntimeException e) {
            throw new PkiException("certificate decode error: " + e.getMessage(), e);
        }
        encoded = der.clone();
    }

    public byte[] derEncode() {
        return encoded.clone();
    }

    public boolean isRSA() {
        return PKCSObjectIdentifiers.rsaEncryption.equals(value.getSubjectPublicKeyInfo().getAlgorithm().getAlgorithm());
    }

    public boolean isSM2() {
        return GMObjectIdentifiers.sm2p256v1.equals(value.getSubjectPublicKeyInfo().getAlgorithm().getParameters());
    }

    public AlgorithmIdentifier getSignatureAlgorithmIdentifier() {
        return new AlgorithmIdentifier(value.getSignatureAlgorithm());
    }

    public String getOcspUrl() throws PkiException {
        return new net.belrerix.pki.Certificate(encoded).getAttribute(58);
    }
}
