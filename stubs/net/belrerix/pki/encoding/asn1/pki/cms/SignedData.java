/* Stand-in for the maker's PKI library (net.belrerix.pki), not the real one: the work is done by BouncyCastle and the JDK. */
package net.belrerix.pki.encoding.asn1.pki.cms;

import java.io.IOException;
import java.util.ArrayList;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.ContentInfo;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

/** The decoded structure of a CMS SignedData. */
public class SignedData {
    private final org.bouncycastle.asn1.cms.SignedData value;

    private SignedData(org.bouncycastle.asn1.cms.SignedData value) {
        this.value = value;
    }

    public static SignedData decode(byte[] der) throws PkiException {
        try {
            return new SignedData(org.bouncycastle.asn1.cms.SignedData.getInstance(ContentInfo.getInstance(der).getContent()));
        } catch (RuntimeException e) {
            throw new PkiException("signed data decode error: " + e.getMessage(), e);
        }
    }

    public Certificates getCertificates() {
        return new Certificates(value.getCertificates());
    }

    /** The certificates field. */
    public static class Certificates {
        private final ASN1Set set;

        Certificates(ASN1Set set) {
            this.set = set;
        }

        /** The X.509 public key certificates, in their order. */
        public ArrayList<X509Certificate> getX509PublicKeyCerts() throws PkiException {
            ArrayList<X509Certificate> certs = new ArrayList<>();
            if (set != null) {
                for (ASN1Encodable cert : set) {
                    if (cert.toASN1Primitive() instanceof ASN1Sequence) {
                        try {
                            certs.add(new X509Certificate(cert.toASN1Primitive().getEncoded("DER")));
                        } catch (IOException e) {
                            throw new PkiException(e.getMessage(), e);
                        }
                    }
                }
            }
            return certs;
        }
    }
}
