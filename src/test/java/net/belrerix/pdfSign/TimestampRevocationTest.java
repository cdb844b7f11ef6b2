/*
 * Drives timestamping, embedded and online revocation, validity-period and trust-path checks
 * against a CA whose services run in CAServer. The nested Ca class issues a CA certificate and
 * signers that carry the server URL, and seals PDFs with a caller-supplied creator configuration.
 * It can also revoke the most recent signer. Tests verify at levels 1 to 3 through
 * SignatureVerifierImpl or VerifyUtil and compare fault codes from PDFFaultReasonEnum. Trust is
 * chosen through the belrerix.pki.trustStore system property, which is cleared after each test.
 * Each test stops the CA servers it started.
 */
package net.belrerix.pdfSign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.function.Consumer;

import net.belrerix.TestSupport;
import net.belrerix.constant.PDFFaultReasonEnum;
import net.belrerix.entity.SignFile;
import net.belrerix.entity.verify.FaultReason;
import net.belrerix.entity.verify.VerifyResult;
import net.belrerix.exception.BelrerixPDFBoxException;
import net.belrerix.pdfSign.impl.SignatureCreatorImpl;
import net.belrerix.pdfSign.impl.SignatureVerifierImpl;
import net.belrerix.stub.ca.CAServer;
import net.belrerix.util.VerifyUtil;

import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** S7, S8, V2, V3 and V6 at levels 1–3, against the loopback CA server. */
class TimestampRevocationTest {
    /**
     * NOW is fixed once, so all validity windows and revocation dates are relative to the same
     * instant.
     */
    private static final long NOW = System.currentTimeMillis();

    /** A CA with its services on loopback; its signers carry the server's OCSP and CRL URLs. */
    private static final class Ca {
        /**
         * The CA's key pair and self-issued certificate; the server signs with the same private
         * key.
         */
        final KeyPair keys;
        final X509Certificate cert;
        final CAServer server;
        /**
         * This is set by each seal call so that revokeLastSigner targets the most recently issued
         * signer.
         */
        X509Certificate lastSigner;

        Ca() throws Exception {
            keys = TestSupport.keys(false);
            // The issuer is null and the CA's own private key signs, making the certificate
            // self-issued. It is valid from one day ago for ten years.
            cert = TestSupport.issue("Test CA", keys, null, keys.getPrivate(), null, new Date(NOW - TestSupport.DAY),
                    new Date(NOW + 3650 * TestSupport.DAY));
            server = new CAServer(cert, keys.getPrivate());
        }

        /**
         * Signers start 30 days in the past and end at the given notAfter. The server URL given to
         * TestSupport.issue is where their revocation checks go.
         */
        X509Certificate signer(KeyPair signerKeys, long notAfter) throws Exception {
            return TestSupport.issue("Test Signer", signerKeys, cert, keys.getPrivate(), server.getUrl(),
                    new Date(NOW - 30 * TestSupport.DAY), new Date(notAfter));
        }

        /** Seals a one-page PDF with a new signer of this CA valid until notAfter, after configuring the creator. */
        byte[] seal(long notAfter, boolean revoked, Consumer<SignatureCreatorImpl> config) throws Exception {
            KeyPair signerKeys = TestSupport.keys(false);
            X509Certificate signerCert = signer(signerKeys, notAfter);
            lastSigner = signerCert;
            // Revoking before sealing lets revocation info gathered during sealing already show
            // the signer as revoked.
            if (revoked) {
                revokeLastSigner();
            }
            try (SignatureCreatorImpl creator = new SignatureCreatorImpl(TestSupport.pdf("Timestamped"), null)) {
                // The keystore holds the signer key with its certificate and the CA certificate
                // under alias "seal", protected by the shared test password.
                creator.setKeystoreCert(new ByteArrayInputStream(TestSupport.p12("seal", TestSupport.PASSWORD,
                        signerKeys.getPrivate(), signerCert, cert)), SignFile.KsType.PFX, TestSupport.PASSWORD, "seal",
                        TestSupport.PASSWORD, "SHA256");
                // The configuration runs after the key is set and before sealing, so it can change
                // any creator setting that affects the signature.
                config.accept(creator);
                return creator.sealPosition(1, 100, 100, 60, 60, TestSupport.png(80, 80), null);
            }
        }

        /**
         * Defaults to a signer valid for a year and not revoked.
         */
        byte[] seal(Consumer<SignatureCreatorImpl> config) throws Exception {
            return seal(NOW + 365 * TestSupport.DAY, false, config);
        }

        void revokeLastSigner() {
            // The revocation date is one day before NOW, which is earlier than the signature time.
            server.revoke(lastSigner.getSerialNumber(), new Date(NOW - TestSupport.DAY));
        }
    }

    @AfterEach
    void clearTrustStore() {
        // System properties are global to the JVM, so a trust store left over from one test would
        // change the results of the next.
        System.clearProperty("belrerix.pki.trustStore");
    }

    /**
     * Reads the first signature field's fault code, or -1 when no fault reason is recorded.
     */
    private static int fault(VerifyResult result) {
        FaultReason reason = result.getSignFieldInfos().get(0).getValidity().getFaultReason();
        return reason == null ? -1 : reason.getCode();
    }

    @Test
    void timestampFromTsa() throws Exception {
        Ca ca = new Ca();
        // The timestamp request goes to the server's /tsa path, with credentials and SHA-256 as
        // the hash algorithm.
        byte[] stamped = ca.seal(c -> c.setTSAUrl(ca.server.getUrl() + "/tsa", "user", "pwd", "SHA-256"));
        try (SignatureVerifierImpl verifier = new SignatureVerifierImpl(stamped, null)) {
            assertEquals(1, verifier.verifySignature(1, 1));
            assertTrue(verifier.hasTimeStamp());
            assertTrue(verifier.isTimeStampVaild());
            // The token is decoded from MIME Base64 and parsed with Bouncy Castle, to check that
            // the reported time is the token's genTime.
            TimeStampToken token = new TimeStampToken(new CMSSignedData(Base64.getMimeDecoder().decode(verifier.getTimestampToken())));
            assertEquals(verifier.getTimeStampDate(), token.getTimeStampInfo().getGenTime());
            assertTrue(Math.abs(verifier.getTimeStampDate().getTime() - System.currentTimeMillis()) < 60_000);
        }
        // Without a TSA URL there is no timestamp, so asking for its date throws.
        try (SignatureVerifierImpl verifier = new SignatureVerifierImpl(ca.seal(c -> { }), null)) {
            verifier.verifySignature(1, 1);
            assertFalse(verifier.hasTimeStamp());
            assertThrows(BelrerixPDFBoxException.class, verifier::getTimeStampDate);
        }
        ca.server.stop();
    }

    @Test
    void embeddedRevocationInfoOcspElseCrl() throws Exception {
        Ca ca = new Ca();
        byte[] withRevInfo = ca.seal(c -> c.setRevInfoIncludeFlag(true));
        try (SignatureVerifierImpl verifier = new SignatureVerifierImpl(withRevInfo, null)) {
            // Level 3 checks the embedded revocation info and reports status 1 for a signer that
            // is not revoked.
            assertEquals(1, verifier.verifySignature(1, 3));
            assertTrue(verifier.hasAdbeRevInfo());
            assertEquals(1, verifier.getRevokeStatus());
        }
        // level 1 does not check the embedded info: neither good (1) nor revoked (0)
        try (SignatureVerifierImpl verifier = new SignatureVerifierImpl(withRevInfo, null)) {
            assertEquals(1, verifier.verifySignature(1, 1));
            assertEquals(-1, verifier.getRevokeStatus());
        }
        // OCSP gives nothing: the CRL, which lists the signer, is embedded instead
        byte[] revokedByCrl = ca.seal(NOW + TestSupport.DAY, true, c -> {
            c.setRevInfoIncludeFlag(true);
            // A signer revoked before sealing, with OCSP pointed at an unanswered path, leaves the
            // CRL as the only source. Status 0 means it reports the signer as revoked.
            c.setOcspUrl(ca.server.getUrl() + "/none", null);
        });
        try (SignatureVerifierImpl verifier = new SignatureVerifierImpl(revokedByCrl, null)) {
            assertEquals(1, verifier.verifySignature(1, 3));
            assertEquals(0, verifier.getRevokeStatus());
        }
        try (SignatureVerifierImpl verifier = new SignatureVerifierImpl(ca.seal(c -> { }), null)) {
            verifier.verifySignature(1, 3);
            // With the flag unset, no revocation info is embedded in the signature.
            assertFalse(verifier.hasAdbeRevInfo());
        }
        ca.server.stop();
    }

    @Test
    void signTimeAgainstCertificateValidity() throws Exception {
        Ca ca = new Ca();
        // The signer expired one day before NOW, so level 1 reports CERT_OUT_OF_DATE.
        byte[] expired = ca.seal(NOW - TestSupport.DAY, false, c -> { });
        assertEquals(PDFFaultReasonEnum.CERT_OUT_OF_DATE.getCode().intValue(), fault(VerifyUtil.verifyPDFSign(expired, 1, null)));
        // a sign date after the validity, but a timestamp within it: the timestamp time counts
        Consumer<SignatureCreatorImpl> lateSignDate = c -> c.setSealPropCallback(params -> {
            // Two years ahead is past the signer's one-year validity. The callback reaches the
            // PDSignature through the "signature" key of the parameter map.
            Calendar late = Calendar.getInstance();
            late.add(Calendar.YEAR, 2);
            ((PDSignature) params.get("signature")).setSignDate(late);
        });
        assertEquals(PDFFaultReasonEnum.CERT_OUT_OF_DATE.getCode().intValue(), fault(VerifyUtil.verifyPDFSign(ca.seal(lateSignDate), 1, null)));
        // andThen runs the late sign date first, then adds the TSA. Success means the timestamp
        // time, which is within validity, takes precedence over the sign date.
        byte[] stamped = ca.seal(lateSignDate.andThen(c -> c.setTSAUrl(ca.server.getUrl() + "/tsa", null, null, "SHA256")));
        assertEquals(VerifyUtil.VERIFY_RESULT_SUCCESS, VerifyUtil.verifyPDFSign(stamped, 1, null).getVerifyStatus());
        ca.server.stop();
    }

    @Test
    void certificatePathToTrustedRoot() throws Exception {
        Ca ca = new Ca();
        byte[] sealed = ca.seal(c -> { });
        // Level 2 checks the certificate path. A PEM file of the issuing CA as the trust store
        // succeeds, while an unrelated CA gives CERT_PATH_NO_TRUST.
        System.setProperty("belrerix.pki.trustStore", TestSupport.pem(ca.cert).getPath());
        assertEquals(VerifyUtil.VERIFY_RESULT_SUCCESS, VerifyUtil.verifyPDFSign(sealed, 2, null).getVerifyStatus());
        System.setProperty("belrerix.pki.trustStore", TestSupport.pem(new TestSupport.Pki(false).caCert).getPath());
        assertEquals(PDFFaultReasonEnum.CERT_PATH_NO_TRUST.getCode().intValue(), fault(VerifyUtil.verifyPDFSign(sealed, 2, null)));
        ca.server.stop();
    }

    @Test
    void revocationEmbeddedElseOnlineOcsp() throws Exception {
        Ca ca = new Ca();
        System.setProperty("belrerix.pki.trustStore", TestSupport.pem(ca.cert).getPath());
        // The revocation fault code is read once and reused in the comparisons below.
        int revoke = PDFFaultReasonEnum.CERT_REVOKE.getCode();
        assertEquals(VerifyUtil.VERIFY_RESULT_SUCCESS,
                VerifyUtil.verifyPDFSign(ca.seal(c -> c.setRevInfoIncludeFlag(true)), 3, null).getVerifyStatus());
        // The signer is revoked before sealing, so the embedded revocation info already marks it
        // as revoked at level 3.
        byte[] embeddedRevoked = ca.seal(NOW + TestSupport.DAY, true, c -> c.setRevInfoIncludeFlag(true));
        assertEquals(revoke, fault(VerifyUtil.verifyPDFSign(embeddedRevoked, 3, null)));

        Ca online = new Ca();
        System.setProperty("belrerix.pki.trustStore", TestSupport.pem(online.cert).getPath());
        // A second CA, sealed without embedded info, so level 3 must ask the OCSP URL in the
        // signer certificate.
        byte[] sealed = online.seal(c -> { });
        assertEquals(VerifyUtil.VERIFY_RESULT_SUCCESS, VerifyUtil.verifyPDFSign(sealed, 3, null).getVerifyStatus());
        // another CA's responder answers "unknown" for a certificate it did not issue
        assertEquals(PDFFaultReasonEnum.OCSP_ERROR.getCode().intValue(), fault(VerifyUtil.verifyPDFSign(sealed, 3, ca.server.getUrl() + "/ocsp")));
        // Revoking after sealing shows the online check sees the server's current state, not the
        // state at signing time.
        online.revokeLastSigner();
        assertEquals(revoke, fault(VerifyUtil.verifyPDFSign(sealed, 3, null)));
        online.server.stop();
        // Once the responder has stopped, the same check reports OCSP_ERROR instead of success or
        // revocation.
        assertEquals(PDFFaultReasonEnum.OCSP_ERROR.getCode().intValue(), fault(VerifyUtil.verifyPDFSign(sealed, 3, null)));
        ca.server.stop();
    }
}
