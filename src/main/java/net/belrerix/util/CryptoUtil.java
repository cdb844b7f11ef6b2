/*
 * Asks an OCSP responder for a certificate's revocation status and wraps the answer in a
 * RevokeInfoEntry. requestOCSP chooses the URL and configures an HttpGetOCSP with the issuer
 * certificate, a JCE hasher and verifier, and the shared HTTP client. getOCSPHashAlgorithm picks
 * the hash algorithm for the request from the certificate's signature algorithm OID.
 */
package net.belrerix.util;

import net.belrerix.entity.RevokeInfoEntry;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.RevokeInfo;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Hashable;
import net.belrerix.pki.encoding.asn1.pki.IHttp;
import net.belrerix.pki.encoding.asn1.pki.JCEHasher;
import net.belrerix.pki.encoding.asn1.pki.JCEVerifier;
import net.belrerix.pki.encoding.asn1.pki.SimpleHttp;
import net.belrerix.pki.encoding.asn1.pki.Verifible;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.asn1.pki.ocsp.HttpGetOCSP;

public class CryptoUtil {
    /**
     * One static client instance is handed to every request made by requestOCSP.
     */
    private static IHttp http = new SimpleHttp();

    public static RevokeInfoEntry requestOCSP(X509Certificate x509Certificate, X509Certificate issuerCert, String ocspUrl) throws PkiException {
        String targetOCSPurl = "";
        // An explicit ocspUrl wins. Only an empty one falls back to the URL carried in the
        // certificate itself.
        if (Util.IsEmpty(ocspUrl)) {
            targetOCSPurl = x509Certificate.getOcspUrl();
        } else {
            targetOCSPurl = ocspUrl;
        }

        HttpGetOCSP httpGetOCSP = new HttpGetOCSP();
        Hashable hasher = new JCEHasher();
        Verifible verifier = new JCEVerifier();
        httpGetOCSP.setCert(x509Certificate);

        AlgorithmIdentifier algo = getOCSPHashAlgorithm(x509Certificate);
        httpGetOCSP.setHashAlgorithm(algo);

        httpGetOCSP.setIssuerCert(issuerCert);
        httpGetOCSP.setHttpImplement(http);
        httpGetOCSP.setHashImplement(hasher);
        httpGetOCSP.setVerifyImplement(verifier);
        httpGetOCSP.setVerifyTime(false);
        // This call performs the network request. Its integer result is compared with
        // RevokeInfoEntry's status constants.
        int certStatus = httpGetOCSP.getCertStatus(targetOCSPurl);

        if (certStatus == RevokeInfoEntry.CERT_STATUS_REVOKE) {
            // For a revoked certificate, a failure to read the revocation details is only printed.
            // The entry is still returned as revoked, with null details.
            RevokeInfo revokeInfo = null;
            try {
                revokeInfo = httpGetOCSP.getRevokeInfo();
            } catch (PkiException e) {
                e.printStackTrace();
            }
            return new RevokeInfoEntry(RevokeInfoEntry.CERT_STATUS_REVOKE, revokeInfo);
        } else {
            // Any other status, good or unknown, is returned as-is with no revocation details.
            return new RevokeInfoEntry(certStatus, null);
        }
    }

    /**
     * Maps groups of signature algorithm OIDs to a single hash OID by exact string comparison. For
     * example, "1.2.840.113549.1.1.11" yields "2.16.840.1.101.3.4.2.1". Several signature OIDs
     * share one hash OID.
     */
    private static AlgorithmIdentifier getOCSPHashAlgorithm(X509Certificate cert) throws PkiException {
        String signAlgoOid = cert.getSignatureAlgorithmIdentifier().getOid();

        AlgorithmIdentifier result = null;
        if (signAlgoOid.equals("1.2.840.113549.1.1.5") || signAlgoOid.equals("1.2.840.10040.4.3") || signAlgoOid.equals("1.2.840.10045.4.1")) {
            result = AlgorithmIdentifier.CreateAlgorithmIdentifier("1.3.14.3.2.26");
        } else if (signAlgoOid.equals("1.2.840.113549.1.1.14") || signAlgoOid.equals("2.16.840.1.101.3.4.3.1") || signAlgoOid.equals("1.2.840.10045.4.3.1")) {
            result = AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.4");
        } else if (signAlgoOid.equals("1.2.840.113549.1.1.11") || signAlgoOid.equals("2.16.840.1.101.3.4.3.2") || signAlgoOid.equals("1.2.840.10045.4.3.2")) {
            result = AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.1");
        } else if (signAlgoOid.equals("1.2.840.113549.1.1.12") || signAlgoOid.equals("1.2.840.10045.4.3.3")) {
            result = AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.2");
        } else if (signAlgoOid.equals("1.2.840.113549.1.1.13") || signAlgoOid.equals("1.2.840.10045.4.3.4")) {
            result = AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.3");
        } else if (signAlgoOid.equals("1.2.156.10197.1.501") || signAlgoOid.equals("1.2.156.10197.1.504")) {
            // Only this branch builds the identifier through CreateAlgorithmIdentifierNullParam.
            // All other branches use CreateAlgorithmIdentifier.
            result = AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.156.10197.1.401");
        } else if (signAlgoOid.equals("1.2.840.113549.1.1.15")) {
            result = AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.5");
        } else if (signAlgoOid.equals("1.2.840.113549.1.1.16")) {
            result = AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.6");
        } else if (signAlgoOid.equals("2.16.840.1.101.3.4.3.13") || signAlgoOid.equals("2.16.840.1.101.3.4.3.9")) {
            result = AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.7");
        } else if (signAlgoOid.equals("2.16.840.1.101.3.4.3.14") || signAlgoOid.equals("2.16.840.1.101.3.4.3.10")) {
            result = AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.8");
        } else if (signAlgoOid.equals("2.16.840.1.101.3.4.3.15") || signAlgoOid.equals("2.16.840.1.101.3.4.3.11")) {
            result = AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.9");
        } else if (signAlgoOid.equals("2.16.840.1.101.3.4.3.16") || signAlgoOid.equals("2.16.840.1.101.3.4.3.12")) {
            result = AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.10");
        } else {
            result = AlgorithmIdentifier.CreateAlgorithmIdentifier("1.3.14.3.2.26");
        }
        return result;
    }
}
