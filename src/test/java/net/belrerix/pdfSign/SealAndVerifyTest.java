/*
 * Seals a one-page PDF once before all tests, using a key from a PKCS#12 keystore built by
 * TestSupport, and stores the result in a static field. The tests then read that PDF back through
 * SignatureVerifierImpl and VerifyUtil. They check the signature's status, its signer, reason,
 * location, algorithm, date and certificate, and that one changed byte makes verification fail.
 */
package net.belrerix.pdfSign;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Base64;

import net.belrerix.TestSupport;
import net.belrerix.entity.SignFile;
import net.belrerix.entity.verify.SignFieldInfo;
import net.belrerix.entity.verify.VerifyResult;
import net.belrerix.exception.VerifyException;
import net.belrerix.pdfSign.impl.SignatureCreatorImpl;
import net.belrerix.pdfSign.impl.SignatureVerifierImpl;
import net.belrerix.util.VerifyUtil;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** S2 + V1: seal by position with a keystore key, read it back; V6 at level 0. */
class SealAndVerifyTest {
    private static TestSupport.Pki pki;
    private static byte[] sealed;

    @BeforeAll
    static void seal() throws Exception {
        pki = new TestSupport.Pki(false);
        // Creators and verifiers are used in try-with-resources so that they are closed after use.
        try (SignatureCreatorImpl creator = new SignatureCreatorImpl(TestSupport.pdf("Contract"), null)) {
            assertEquals(1, creator.getPagesCount());
            creator.setKeystoreCert(new ByteArrayInputStream(pki.p12("seal")), SignFile.KsType.PFX, TestSupport.PASSWORD,
                    "seal", TestSupport.PASSWORD, "SHA256");
            creator.setReason("Approved");
            creator.setLocation("Beijing");
            // Seals page 1 with a 100-by-100 image placed at 100,100 in an 80-by-80 box.
            sealed = creator.sealPosition(1, 100, 100, 80, 80, TestSupport.png(100, 100), null);
        }
    }

    @Test
    void sealedSignatureVerifiesAndReadsBack() throws Exception {
        try (SignatureVerifierImpl verifier = new SignatureVerifierImpl(sealed, null)) {
            assertEquals(1, verifier.getSignaturesCount());
            // verifySignature returns 1 for a valid signature and 0 for a broken one, as the
            // tampering test shows.
            assertEquals(1, verifier.verifySignature(1, 1));
            assertEquals("Test Signer", verifier.getSignName());
            assertEquals("Approved", verifier.getReason());
            assertEquals("Beijing", verifier.getLocation());
            assertEquals("SHA256", verifier.getHashAlgorithm());
            // The signing time must be within one minute of now, as it was set during sealing.
            assertTrue(Math.abs(verifier.getSignDate().getTime() - System.currentTimeMillis()) < 60_000);
            assertArrayEquals(pki.signerCert.getEncoded(),
                    Base64.getMimeDecoder().decode(verifier.getPkcs7Attributes().getSignCertEncode()));
        }
    }

    @Test
    void changedByteInSignedRangeFails() throws Exception {
        // A clone keeps the shared sealed bytes intact for the other tests.
        byte[] tampered = sealed.clone();
        // ISO-8859-1 maps each byte to exactly one char, so the string index of the reason text
        // equals its byte offset in the PDF.
        int at = new String(tampered, "ISO-8859-1").indexOf("Approved");
        tampered[at] = 'X';
        try (SignatureVerifierImpl verifier = new SignatureVerifierImpl(tampered, null)) {
            assertEquals(0, verifier.verifySignature(1, 1));
        }
    }

    @Test
    void verifyPDFSignAtLevelZero() throws Exception {
        // Level 0 is the lowest level passed here and is expected to succeed on the untouched
        // file.
        VerifyResult result = VerifyUtil.verifyPDFSign(sealed, 0, null);
        assertEquals(VerifyUtil.VERIFY_RESULT_SUCCESS, result.getVerifyStatus());
        assertEquals(1, result.getSignFieldInfos().size());
        SignFieldInfo field = result.getSignFieldInfos().get(0);
        assertEquals("Signature1", field.getSignFieldName());
        assertEquals("Test Signer", field.getSignInfo().getSigner());
        // Empty input is rejected with VerifyException rather than giving a failed result.
        assertThrows(VerifyException.class, () -> VerifyUtil.verifyPDFSign(new byte[0], 0, null));
    }
}
