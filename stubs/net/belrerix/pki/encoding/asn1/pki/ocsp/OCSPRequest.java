/* Stand-in for the maker's PKI library (net.belrerix.pki), not the real one: the work is done by BouncyCastle and the JDK. */
package net.belrerix.pki.encoding.asn1.pki.ocsp;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ocsp.CertID;
import org.bouncycastle.asn1.ocsp.Request;
import org.bouncycastle.asn1.ocsp.TBSRequest;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.Extensions;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.JCEHasher;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

/** An OCSP request for one certificate, its CertID hashed with the algorithm given. */
public class OCSPRequest {
    private final org.bouncycastle.asn1.ocsp.OCSPRequest value;

    public OCSPRequest(X509Certificate cert, X509Certificate issuerCert, AlgorithmIdentifier hashAlgorithm) throws PkiException {
        Certificate target = Certificate.getInstance(cert.derEncode());
        Certificate issuer = Certificate.getInstance(issuerCert.derEncode());
        JCEHasher hasher = new JCEHasher();
        try {
            CertID certId = new CertID(hashAlgorithm.getASN1Object(),
                    new DEROctetString(hasher.hash(hashAlgorithm, issuer.getSubject().getEncoded("DER"))),
                    new DEROctetString(hasher.hash(hashAlgorithm, issuer.getSubjectPublicKeyInfo().getPublicKeyData().getBytes())),
                    new ASN1Integer(target.getSerialNumber().getValue()));
            value = new org.bouncycastle.asn1.ocsp.OCSPRequest(
                    new TBSRequest(null, new DERSequence(new Request(certId, (Extensions) null)), (Extensions) null), null);
        } catch (IOException e) {
            throw new PkiException(e.getMessage(), e);
        }
    }

    public byte[] derEncode() throws PkiException {
        try {
            return value.getEncoded("DER");
        } catch (IOException e) {
            throw new PkiException(e.getMessage(), e);
        }
    }
}
