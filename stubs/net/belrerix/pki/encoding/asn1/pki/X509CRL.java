/* Stand-in for the maker's PKI library (net.belrerix.pki), not the real one: the work is done by BouncyCastle and the JDK. */
package net.belrerix.pki.encoding.asn1.pki;

import org.bouncycastle.asn1.x509.CertificateList;

import net.belrerix.pki.PkiException;

public class X509CRL {
    private final CertificateList value;

    public X509CRL(byte[] der) throws PkiException {
        try {
            value = CertificateList.getInstance(der);
        } catch (RuntimeException e) {
            throw new PkiException("CRL decode error: " + e.getMessage(), e);
        }
    }

    public CertificateList getASN1Object() {
        return value;
    }
}
