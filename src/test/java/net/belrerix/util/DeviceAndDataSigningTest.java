/*
 * Covers sealing with a key found through the belrerix.pki.device property, PKCS#7 signing and
 * checking of text through SignDataCache, and raw signatures made by SDKUtils. Setup writes the
 * shared Pki's key, certificate and CA certificate into a PKCS#12 file for the device property and
 * trusts the CA through a PEM file. Teardown clears both properties. The device test swaps in its
 * own holder and restores the shared one afterwards, because later tests sign with the shared key.
 */
package net.belrerix.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.MessageDigest;
import java.security.Signature;

import net.belrerix.TestSupport;
import net.belrerix.entity.SignConfiguration;
import net.belrerix.pdfSign.impl.SignatureCreatorImpl;
import net.belrerix.pki.PkiException;

import org.bouncycastle.cms.CMSSignedData;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** S9, D1, D2: a key held on the device stand-in, PKCS#7 data signing, and raw signatures from PKCS#12. */
class DeviceAndDataSigningTest {
    /**
     * The device PKCS#12 file is protected with this password, and the same value is passed to
     * SignConfiguration.
     */
    private static final String DEVICE_PASSWORD = "device123";
    private static TestSupport.Pki pki;

    @BeforeAll
    static void setUp() throws Exception {
        pki = new TestSupport.Pki(false);
        useDevice(pki);
        System.setProperty("belrerix.pki.trustStore", TestSupport.pem(pki.caCert).getPath());
    }

    /**
     * Each call writes a new PKCS#12 file and points the device property at it, replacing the
     * previous key.
     */
    private static void useDevice(TestSupport.Pki holder) throws Exception {
        System.setProperty("belrerix.pki.device", TestSupport.file(".p12", TestSupport.p12("dev", DEVICE_PASSWORD,
                holder.signerKeys.getPrivate(), holder.signerCert, holder.caCert)).getPath());
    }

    @AfterAll
    static void tearDown() {
        System.clearProperty("belrerix.pki.device");
        System.clearProperty("belrerix.pki.trustStore");
    }

    private static byte[] sealWithDevice(TestSupport.Pki holder, String password) throws Exception {
        try (SignatureCreatorImpl creator = new SignatureCreatorImpl(TestSupport.pdf("Device"), null)) {
            // Only the Base64 certificate and a password are given, so the private key must come
            // from the device file.
            creator.setSignCert(holder.signerBase64(), "SHA256", password);
            return creator.sealPosition(1, 100, 100, 60, 60, TestSupport.png(80, 80), null);
        }
    }

    @Test
    void sealWithTheDeviceKey() throws Exception {
        // a certificate of its own: SignDataCache keeps a key pair once it has been opened
        TestSupport.Pki holder = new TestSupport.Pki(false);
        useDevice(holder);
        try {
            // A wrong device password fails with PkiException. The correct one then seals a PDF
            // that verifies at level 0.
            assertThrows(PkiException.class, () -> sealWithDevice(holder, "wrong"));
            byte[] sealed = sealWithDevice(holder, DEVICE_PASSWORD);
            assertEquals(VerifyUtil.VERIFY_RESULT_SUCCESS, VerifyUtil.verifyPDFSign(sealed, 0, null).getVerifyStatus());
        } finally {
            // Restores the shared key so later tests in the class sign with the certificate they
            // expect.
            useDevice(pki);
        }
    }

    private static SignConfiguration config(String certBase64, boolean detached) {
        // The detached flag is the only setting that varies, apart from the certificate.
        return new SignConfiguration(certBase64, null, "UTF-8", 4, DEVICE_PASSWORD, 0x10000000, 2, detached);
    }

    @Test
    void signInfoAndVerifyInfoAttachedAndDetached() throws Exception {
        SignDataCache cache = SignDataCache.getInstance();
        String text = "盖章确认的内容";
        for (boolean detached : new boolean[] {false, true}) {
            String signed = cache.signInfo(config(pki.signerBase64(), detached), text);
            // Attached signatures carry the signed text inside the CMS structure, while detached
            // ones have null signed content.
            assertEquals(!detached, new CMSSignedData(java.util.Base64.getDecoder().decode(signed)).getSignedContent() != null);
            assertTrue(cache.verifyInfo(config(pki.signerBase64(), detached), signed, text));
            // Changed text and a certificate other than the signer's each fail with their own
            // PkiException message, in both modes.
            PkiException changed = assertThrows(PkiException.class, () -> cache.verifyInfo(config(pki.signerBase64(), detached), signed, "另一段内容"));
            assertEquals("原文与签名信息不匹配!", changed.getMessage());
            String other = new TestSupport.Pki(false).signerBase64();
            PkiException otherCert = assertThrows(PkiException.class, () -> cache.verifyInfo(config(other, detached), signed, text));
            assertEquals("签名证书不匹配!", otherCert.getMessage());
        }
        // A null configuration or empty text is rejected with IllegalArgumentException before any
        // signing.
        assertThrows(IllegalArgumentException.class, () -> cache.signInfo(null, text));
        assertThrows(IllegalArgumentException.class, () -> cache.signInfo(config(pki.signerBase64(), false), ""));
    }

    private static boolean verifiesWithCertificate(byte[] data, byte[] signature) throws Exception {
        // An independent SHA256withRSA check against the signer certificate's public key, so the
        // results do not rely on the library verifying itself.
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(pki.signerCert.getPublicKey());
        verifier.update(data);
        return verifier.verify(signature);
    }

    @Test
    void signatureOverDataAndOverHash() throws Exception {
        byte[] p12 = pki.p12("key");
        byte[] data = "data to sign".getBytes("UTF-8");
        assertTrue(verifiesWithCertificate(data, SDKUtils.signature(data, "PKCS12", p12, TestSupport.PASSWORD, "key", TestSupport.PASSWORD)));
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(data);
        // Signing a precomputed SHA-256 digest must give a signature that verifies over the
        // original data, the same as signing the data directly.
        assertTrue(verifiesWithCertificate(data, SDKUtils.hashSignature(hash, 4, "PKCS12", p12, TestSupport.PASSWORD, "key", TestSupport.PASSWORD)));
    }
}
