/* Stand-in for the maker's PKI library (net.belrerix.pki), not the real one: the work is done by BouncyCastle and the JDK. */
package net.belrerix.pki.encoding.asn1.pki.ocsp;

import net.belrerix.pki.PkiException;

public class OCSPResponse {
    private final org.bouncycastle.asn1.ocsp.OCSPResponse value;

    public OCSPResponse(byte[] der) throws PkiException {
        try {
            value = org.bouncycastle.asn1.ocsp.OCSPResponse.getInstance(der);
        } catch (RuntimeException e) {
            throw new PkiException("OCSP response decode error: " + e.getMessage(), e);
        }
    }

    public org.bouncycastle.asn1.ocsp.OCSPResponse getASN1Object() {
        return value;
    }
}
