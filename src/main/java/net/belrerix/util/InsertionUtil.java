/*
 * Collects revocation evidence for a signing certificate chain over the network, gathering raw
 * OCSP responses or CRL bytes in a RevokeInfo. addCrlsAndOcspsFromNetWork treats chain[0] as the
 * signing certificate, each following entry as the issuer of the one before it, and URLs given in
 * the Insertion as overriding those read from the certificates. For each checked certificate,
 * mergeRevokeInfo tries OCSP first and falls back to a CRL. convertChain2PKIChain produces a chain
 * array for this ordering from either a JCA chain or a built certificate path.
 */
package net.belrerix.util;

import java.security.cert.CertificateEncodingException;
import java.text.MessageFormat;

import net.belrerix.entity.Insertion;
import net.belrerix.entity.RevokeInfo;
import net.belrerix.exception.BelrerixPDFBoxException;
import net.belrerix.pki.Certificate;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.asn1.pki.ocsp.OCSPRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InsertionUtil {
    private static final Logger logger = LoggerFactory.getLogger(InsertionUtil.class);
    /**
     * 10485760 bytes is 10 × 1024 × 1024. fetchCRL discards any downloaded CRL larger than this.
     */
    private static final int CRL_MAX_BYTE = 10485760;

    public static RevokeInfo addCrlsAndOcspsFromNetWork(Certificate[] chain, Insertion insertion) {
        RevokeInfo revokeInfo = new RevokeInfo();
        if ((chain == null) || (chain.length == 0)) {
            throw new RuntimeException("the cert chain not be empty");
        }

        // 签名写入OCSP和CRL
        if (chain.length >= 1) {
            String signCertOcspUrl = resolveOcsp(insertion.getSignCertocspUrl(), chain[0]);
            String signCertCrlUrl = resolveCrl(insertion.getSignCertCrlUrl(), chain[0]);
            // A one-certificate chain has no issuer, so fetchOcsp returns null and only the CRL
            // route can add data.
            Certificate issuer = chain.length == 1 ? null : chain[1];
            mergeRevokeInfo(chain[0], issuer, signCertOcspUrl, signCertCrlUrl, revokeInfo);
        }

        // The CA certificate is checked only if the signing certificate produced no OCSP response.
        // Having fetched its CRL instead does not skip this step. Example: for a 3-certificate
        // chain whose signing OCSP fails, chain[1] is checked with chain[2] as its issuer.
        if ((revokeInfo.getOcspList().size() == 0) && (chain.length >= 2)) {
            String caCertOcspUrl = resolveOcsp(insertion.getCaCertocspUrl(), chain[1]);
            String caCertCrlUrl = resolveCrl(insertion.getCaCertCrlUrl(), chain[1]);
            Certificate issuer = chain.length == 2 ? null : chain[2];
            mergeRevokeInfo(chain[1], issuer, caCertOcspUrl, caCertCrlUrl, revokeInfo);
        }

        return revokeInfo;
    }

    private static void mergeRevokeInfo(Certificate targetCert, Certificate issuerCert, String certOcspUrl, String crlUrl, RevokeInfo revokeInfo) {
        // 从ocsp下载OCSP响应，如果失败，则从CRL下载
        byte[] certOcspRespData = fetchOcsp(targetCert, issuerCert, certOcspUrl);
        if (certOcspRespData != null) {
            logger.info("fetch the ocsp response for cert");
            revokeInfo.addOcspRespData(certOcspRespData);
        } else {
            logger.warn(MessageFormat.format("fetch the ocsp response error", certOcspUrl));
            byte[] crl = fetchCRL(crlUrl);
            if (crl != null) {
                logger.warn("fetch the crl response");
                revokeInfo.addCrlData(crl);
            }
        }
    }

    /**
     * Returns null when either certificate or the URL is missing, and also on any exception, which
     * is logged. The request is posted as DER bytes to the URL.
     */
    private static byte[] fetchOcsp(Certificate targetCert, Certificate issuerCert, String signCertOcspUrl) {
        try {
            if ((targetCert == null) || (issuerCert == null) || (NetWorkUtil.isEmpty(signCertOcspUrl)))
                return null;

            // Both certificates are re-encoded to DER to build the X509Certificate type that
            // createOcspReq takes.
            X509Certificate holderCertificate = new X509Certificate(targetCert.derEncode());
            X509Certificate issuerCertificate = new X509Certificate(issuerCert.derEncode());

            OCSPRequest req = NetWorkUtil.createOcspReq(holderCertificate, issuerCertificate);

            return NetWorkUtil.getHttpData(signCertOcspUrl, req.derEncode());
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * A non-empty configured URL is used as-is. Otherwise the URL is read from a certificate
     * attribute, and a PkiException there yields null.
     */
    private static String resolveCrl(String crlUrl, Certificate cert) {
        if (!NetWorkUtil.isEmpty(crlUrl)) {
            return crlUrl;
        }
        try {
            return cert.getAttribute(56);
        } catch (PkiException e) {
            logger.error(e.getMessage());
        }
        return null;
    }

    private static String resolveOcsp(String ocspUrl, Certificate cert) {
        try {
            if (!NetWorkUtil.isEmpty(ocspUrl)) {
                return ocspUrl;
            }
            // This null check comes after the explicit-URL check, so a configured URL is returned
            // even for a null certificate.
            if (cert == null)
                return null;
            return cert.getAttribute(58);
        } catch (PkiException e) {
            logger.error(e.getMessage());
        }
        return null;
    }

    /**
     * Returns null for an empty URL, a failed download or a body over CRL_MAX_BYTE. Only the
     * exception message is logged.
     */
    public static byte[] fetchCRL(String crlUrl) {
        if (NetWorkUtil.isEmpty(crlUrl)) {
            return null;
        }
        byte[] respData = null;
        try {
            respData = NetWorkUtil.doRequest(crlUrl);
            if (respData.length > CRL_MAX_BYTE) {
                throw new BelrerixPDFBoxException("CRL长度过大！");
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
            respData = null;
        }
        return respData;
    }

    /**
     * With no JCA chain, the path built from signCert is reversed, so [A, B, C] becomes [C, B, A].
     * A failure while building is logged and leaves chain null. A JCA chain is converted entry by
     * entry in its own order.
     */
    public static Certificate[] convertChain2PKIChain(java.security.cert.Certificate[] securityChain, Certificate signCert) throws CertificateEncodingException, PkiException {
        Certificate[] chain = null;
        if (securityChain == null) {
            try {
                Certificate[] certs = signCert.buildCertPath();
                chain = new Certificate[certs.length];
                for (int i = 0; i < certs.length; i++) {
                    chain[i] = certs[(certs.length - 1 - i)];
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        } else {
            chain = new Certificate[securityChain.length];
            for (int i = 0; i < securityChain.length; i++) {
                chain[i] = new Certificate(securityChain[i].getEncoded());
            }
        }
        // In every case where no chain could be built, the result falls back to a one-element
        // chain holding only signCert.
        if (chain == null) {
            chain = new Certificate[1];
            chain[0] = signCert;
        }
        return chain;
    }
}
