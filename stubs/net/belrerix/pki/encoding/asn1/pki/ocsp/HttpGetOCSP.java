/* Stand-in for the maker's PKI library (net.belrerix.pki), not the real one: the work is done by BouncyCastle and the JDK. */
package net.belrerix.pki.encoding.asn1.pki.ocsp;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.RevokeInfo;
import net.belrerix.pki.Util;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Hashable;
import net.belrerix.pki.encoding.asn1.pki.IHttp;
import net.belrerix.pki.encoding.asn1.pki.Verifible;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

/** Asks an OCSP responder over HTTP for a certificate's status: 0 good, 1 revoked, 2 unknown. */
public class HttpGetOCSP {
    private X509Certificate cert;
    private X509Certificate issuerCert;
    private AlgorithmIdentifier hashAlgorithm;
    private IHttp http;
    private Hashable hasher;
    private Verifible verifier;
    private boolean verifyTime = true;
    private RevokeInfo revokeInfo;

    public void setCert(X509Certificate cert) {
        this.cert = cert;
    }

    public void setIssuerCert(X509Certificate issuerCert) {
        this.issuerCert = issuerCert;
    }

    public void setHashAlgorithm(AlgorithmIdentifier hashAlgorithm) {
        this.hashAlgorithm = hashAlgorithm;
    }

    public void setHttpImplement(IHttp http) {
        this.http = http;
    }

    public void setHashImplement(Hashable hasher) {
        this.hasher = hasher;
    }

    public void setVerifyImplement(Verifible verifier) {
        this.verifier = verifier;
    }

    /** Whether the response must be current (nextUpdate not passed). */
    public void setVerifyTime(boolean verifyTime) {
        this.verifyTime = verifyTime;
    }

    public int getCertStatus(String url) throws PkiException {
        if (url == null || url.trim().isEmpty()) {
            throw new PkiException("no OCSP url");
        }
        byte[] respData = http.post(url, "application/ocsp-request", new OCSPRequest(cert, issuerCert, hashAlgorithm).derEncode());
        try {
            OCSPResp resp = new OCSPResp(respData);
            if (resp.getStatus() != OCSPResp.SUCCESSFUL) {
                throw new PkiException("OCSP response status " + resp.getStatus());
            }
            BasicOCSPResp basic = (BasicOCSPResp) resp.getResponseObject();
            X509CertificateHolder responder = basic.getCerts().length > 0 ? basic.getCerts()[0]
                    : new X509CertificateHolder(issuerCert.derEncode());
            java.security.PublicKey responderKey = new JcaX509CertificateConverter().setProvider(Util.BC)
                    .getCertificate(responder).getPublicKey();
            if (!verifier.verify(responderKey, AlgorithmIdentifier.CreateAlgorithmIdentifier(basic.getSignatureAlgOID().getId()),
                    basic.getTBSResponseData(), basic.getSignature())) {
                throw new PkiException("OCSP response signature invalid");
            }
            Certificate target = Certificate.getInstance(cert.derEncode());
            Certificate issuer = Certificate.getInstance(issuerCert.derEncode());
            for (SingleResp single : basic.getResponses()) {
                AlgorithmIdentifier idHash = AlgorithmIdentifier.CreateAlgorithmIdentifier(single.getCertID().getHashAlgOID().getId());
                if (!single.getCertID().getSerialNumber().equals(target.getSerialNumber().getValue())
                        || !Arrays.equals(single.getCertID().getIssuerNameHash(), hasher.hash(idHash, issuer.getSubject().getEncoded("DER")))) {
                    continue;
                }
                if (verifyTime && single.getNextUpdate() != null && single.getNextUpdate().before(new Date())) {
                    throw new PkiException("OCSP response out of date");
                }
                if (single.getCertStatus() == null) {
                    return 0;
                }
                if (single.getCertStatus() instanceof RevokedStatus) {
                    revokeInfo = new RevokeInfo(((RevokedStatus) single.getCertStatus()).getRevocationTime());
                    return 1;
                }
                return 2;
            }
        } catch (OCSPException | GeneralSecurityException | java.io.IOException e) {
            throw new PkiException("OCSP response error: " + e.getMessage(), e);
        }
        throw new PkiException("the OCSP response does not cover the certificate");
    }

    public RevokeInfo getRevokeInfo() throws PkiException {
        if (revokeInfo == null) {
            throw new PkiException("the certificate is not revoked");
        }
        return revokeInfo;
    }
}
