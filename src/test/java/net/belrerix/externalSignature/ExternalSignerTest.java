/*
 * Tests sealing a PDF when the creator holds only the signer's certificate and the signature comes
 * from elsewhere: a caller signs the hash that a Yielder hands out, a callback function signs the
 * content or receives its hash, or a signing server is reached through SVSSignature with a key
 * entry. The RSA Pki, its PKCS#12 and the PNG are built once in setUp. Each sealed document is
 * checked with VerifyUtil, and each signable is also checked to sign only the byte range it is
 * given.
 */
package net.belrerix.externalSignature;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.time.Duration;
import java.util.function.Function;

import net.belrerix.TestSupport;
import net.belrerix.entity.SignFile;
import net.belrerix.entity.netcasvs.CallbackSignableTypeEnum;
import net.belrerix.entity.netcasvs.UserKeyEntry;
import net.belrerix.entity.netcasvs.resolve.ResolveSignedFieldNumSetCollection;
import net.belrerix.entity.netcasvs.signable.BelrerixSVSSignable;
import net.belrerix.entity.netcasvs.signable.CallbackSignable;
import net.belrerix.entity.netcasvs.signable.JDZYSignable;
import net.belrerix.pdfSign.ISignatureCreator;
import net.belrerix.pdfSign.impl.SignatureCreatorImpl;
import net.belrerix.pdfSign.impl.SignatureVerifierImpl;
import net.belrerix.pki.Certificate;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Signable;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.util.SDKUtils;
import net.belrerix.util.SealUtil;
import net.belrerix.util.VerifyUtil;
import net.belrerix.util.Yielder;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** S10–S13: sealing through signing servers, the caller's own signer, and with SM2 keys at the SVS server. */
class ExternalSignerTest {
    /**
     * Built once in setUp and then only read by every test.
     */
    private static TestSupport.Pki pki;
    private static byte[] p12;
    private static byte[] png;

    @BeforeAll
    static void setUp() throws Exception {
        pki = new TestSupport.Pki(false);
        // Alias "seal" is the name the hash-mode and JDZY tests later use to find the signer key.
        p12 = pki.p12("seal");
        png = TestSupport.png(80, 80);
    }

    /**
     * True only when the overall status equals VERIFY_RESULT_SUCCESS; index 0 and null are passed
     * as given.
     */
    private static boolean verifies(byte[] pdf) throws Exception {
        return VerifyUtil.verifyPDFSign(pdf, 0, null).getVerifyStatus() == VerifyUtil.VERIFY_RESULT_SUCCESS;
    }

    /** Seals with the certificate only (no key) through the signature interface given. */
    private static byte[] seal(TestSupport.Pki signer, SignatureInterface signatureInterface) throws Exception {
        // The creator gets only the certificate, so the signature value has to come from
        // signatureInterface; the seal is 60 x 60 at (100, 100) on page 1 with the shared ring.
        try (SignatureCreatorImpl creator = new SignatureCreatorImpl(TestSupport.pdf("External"), null)) {
            creator.setSignCert(new Certificate(signer.signerBase64()), null, null);
            return creator.sealPosition(1, 100, 100, 60, 60, png, signatureInterface);
        }
    }

    /**
     * Signs the whole input with a BC Signature; checked exceptions are wrapped in
     * IllegalStateException because a Function cannot throw them.
     */
    private static Function<byte[], byte[]> contentSigner(String algorithm, PrivateKey key) {
        return data -> {
            try {
                java.security.Signature signature = java.security.Signature.getInstance(algorithm, "BC");
                signature.initSign(key);
                signature.update(data);
                return signature.sign();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        };
    }

    /** The caller signs the hash that the Yielder hands out, and gives the signature back. */
    private static int signThroughYielder(Yielder yielder, boolean giveNull) throws Exception {
        // assertTimeoutPreemptively runs the steps on another thread and aborts after 60 s, so a
        // call that blocks fails the test instead of hanging it.
        return assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
            byte[] hash = yielder.getHashValue();
            // giveNull hands back no signature; otherwise SDKUtils signs the hash with the "seal"
            // key from the shared PKCS#12, with 4 passed as given.
            yielder.setSignature(giveNull ? null
                    : SDKUtils.hashSignature(hash, 4, "PKCS12", p12, TestSupport.PASSWORD, "seal", TestSupport.PASSWORD));
            // The tests expect 1 here after a signature was given and 0 after null.
            return yielder.getTaskSuccess();
        });
    }

    /**
     * Three hash-mode runs share one output file: a seal at a position, a seal into a prepared
     * empty field sig1, and a run given no signature that must report 0.
     */
    @Test
    void sealUtilHandsTheHashOutAndTakesTheSignatureBack() throws Exception {
        File out = TestSupport.file(".pdf", new byte[0]);
        ISignatureCreator creator = new SignatureCreatorImpl(TestSupport.pdf("Hash mode"), null);
        SealUtil.setSignCert(creator, pki.signerBase64());
        assertEquals(1, signThroughYielder(SealUtil.sealPosition(creator, 30, 16384, out.getPath(), 1, 100, 100, 60, 60, png), false));
        // The output is read back only after SealUtil.close has closed the creator.
        SealUtil.close(creator);
        assertTrue(verifies(Files.readAllBytes(out.toPath())));

        ByteArrayOutputStream withField = new ByteArrayOutputStream();
        // The empty field is written to memory first and then loaded into a new creator, so
        // sealField can find sig1 by name.
        SealUtil.setEmptySignatureField(new SignatureCreatorImpl(TestSupport.pdf("Field"), null), withField, "sig1", 1, 300, 400, 80, 80);
        creator = new SignatureCreatorImpl(withField.toByteArray(), null);
        SealUtil.setSignCert(creator, pki.signerBase64());
        assertEquals(1, signThroughYielder(SealUtil.sealField(creator, 30, 16384, out.getPath(), "sig1", png), false));
        SealUtil.close(creator);
        // The first signature's field name being sig1 shows the seal filled the prepared field
        // instead of adding a new one.
        assertEquals("sig1", VerifyUtil.verifyPDFSign(Files.readAllBytes(out.toPath()), 0, null).getSignFieldInfos().get(0).getSignFieldName());

        creator = new SignatureCreatorImpl(TestSupport.pdf("No signature"), null);
        SealUtil.setSignCert(creator, pki.signerBase64());
        assertEquals(0, signThroughYielder(SealUtil.sealPosition(creator, 2, 16384, out.getPath(), 1, 100, 100, 60, 60, png), true));
        SealUtil.close(creator);
    }

    /** Bytes 5..19 of this buffer, "the signed part", are the range handed to the signables. */
    private static final byte[] BUFFER = "head:the signed part:tail".getBytes(java.nio.charset.StandardCharsets.UTF_8);
    /**
     * The SHA-256 algorithm identifier handed to each Signable.sign call.
     */
    private static final AlgorithmIdentifier SHA256 = AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.1");

    /** Signs the range of BUFFER and checks the signature covers just those bytes. */
    private static void signsOnlyTheRange(Signable signable) throws Exception {
        // Verifies with the signer's public key over bytes 5 to 19 only, so a signable that signed
        // the whole buffer, or a range off by one byte, fails; SHA256withRSA fits the RSA Pki.
        java.security.Signature verifier = java.security.Signature.getInstance("SHA256withRSA");
        verifier.initVerify(pki.signerCert.getPublicKey());
        verifier.update(BUFFER, 5, 15);
        assertTrue(verifier.verify(signable.sign(SHA256, BUFFER, 5, 15)));
    }

    /**
     * Re-parses the JCA certificate's DER bytes into the library's X509Certificate type.
     */
    private static X509Certificate x509() throws Exception {
        return new X509Certificate(pki.signerCert.getEncoded());
    }

    /**
     * Content mode has the callback sign the range itself with the RSA key; hash mode hands the
     * function the SHA-256 of the range, which is captured here instead of signed.
     */
    @Test
    void callbackSignsTheContent() throws Exception {
        assertTrue(verifies(seal(pki, new CallBackSignature(contentSigner("SHA256withRSA", pki.signerKeys.getPrivate()),
                CallbackSignableTypeEnum.CALLBACK_SIGNABLE_TYPE_CONTENT, 16384))));
        signsOnlyTheRange(new CallbackSignable(contentSigner("SHA256withRSA", pki.signerKeys.getPrivate()), 16384,
                CallbackSignableTypeEnum.CALLBACK_SIGNABLE_TYPE_CONTENT, x509()));
        // A one-slot array lets the lambda record the hash, because locals a lambda captures must
        // be effectively final; the lambda returns that hash as its result.
        byte[][] handedOut = new byte[1][];
        new CallbackSignable(hash -> handedOut[0] = hash, 16384, CallbackSignableTypeEnum.CALLBACK_SIGNABLE_TYPE_HASH, x509())
                .sign(SHA256, BUFFER, 5, 15);
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        sha256.update(BUFFER, 5, 15);
        // Shows that hash mode digests exactly bytes 5 to 19 with SHA-256 before calling the
        // function.
        assertArrayEquals(sha256.digest(), handedOut[0]);
        // The signable from BelrerixSignature, built on the PKCS#12 with alias "seal" and signAlgo
        // 4 as given, must also sign just the range.
        signsOnlyTheRange(new BelrerixSignature(new SignFile(new ByteArrayInputStream(p12), SignFile.KsType.PFX,
                TestSupport.PASSWORD, "seal", TestSupport.PASSWORD, "SHA256", null), null).createSignable(x509(), 4));
    }

    /**
     * Index 7 is the same as the alias "7" under which the SVS tests store the key, and "protect1"
     * is that keystore's password; signMethod is passed through unchanged.
     */
    private static UserKeyEntry svsKey(String protectCode, int signMethod) {
        UserKeyEntry entry = new UserKeyEntry();
        entry.setKeyIndex(7);
        entry.setKeyValueStr(protectCode);
        entry.setSignMethod(signMethod);
        return entry;
    }

    @Test
    void svsServerSigns() throws Exception {
        // Points the belrerix.svs.keystore system property at a new PKCS#12 holding the signer key
        // under alias "7" with password "protect1"; the property stays set for the rest of the
        // JVM.
        System.setProperty("belrerix.svs.keystore", TestSupport.file(".p12", TestSupport.p12("7", "protect1",
                pki.signerKeys.getPrivate(), pki.signerCert)).getPath());
        assertTrue(verifies(seal(pki, new SVSSignature(svsKey("protect1", 4)))));
        signsOnlyTheRange(new BelrerixSVSSignable(x509(), svsKey("protect1", 4)));
        // A wrong protect code must make sealing throw, with the SVS error text in the message.
        Exception e = assertThrows(Exception.class, () -> seal(pki, new SVSSignature(svsKey("wrong", 4))));
        assertTrue(e.getMessage().contains("BelrerixSVS error"), e.getMessage());
    }

    @Test
    void jitServerSigns() throws Exception {
        // Writes cssconfig.properties in the working directory naming the keystore and password;
        // backslashes become slashes because properties parsing treats a backslash as an escape.
        // The file is deleted in finally even when an assertion fails.
        File config = new File("cssconfig.properties");
        try (FileOutputStream fos = new FileOutputStream(config)) {
            fos.write(("keystore=" + TestSupport.file(".p12", p12).getAbsolutePath().replace('\\', '/') + "\npassword="
                    + TestSupport.PASSWORD + "\n").getBytes("UTF-8"));
        }
        try {
            UserKeyEntry entry = new UserKeyEntry();
            // The JDZY certificate id "seal" is the alias of the signer key in that keystore; the
            // id "unknown" must fail with a JDZY error.
            entry.setJDZYCertId("seal");
            assertTrue(verifies(seal(pki, new SVSSignature(entry))));
            signsOnlyTheRange(new JDZYSignable(x509(), entry));
            entry.setJDZYCertId("unknown");
            Exception e = assertThrows(Exception.class, () -> seal(pki, new SVSSignature(entry)));
            assertTrue(e.getMessage().contains("JDZY error"), e.getMessage());
        } finally {
            config.delete();
        }
    }

    @Test
    void sm2CertificateSealsUnderCnca() throws Exception {
        TestSupport.Pki sm2 = new TestSupport.Pki(true);
        // Replaces the keystore property with one holding the SM2 key, so this test does not
        // depend on which test ran before.
        System.setProperty("belrerix.svs.keystore", TestSupport.file(".p12", TestSupport.p12("7", "protect1",
                sm2.signerKeys.getPrivate(), sm2.signerCert)).getPath());
        // Sign method 25 is passed as given; the assertions show the seal's /Filter is
        // CNCA.DocVerify, the value of PDSignatureFilter.FILTER_CNCA_DocVerify.
        byte[] sealed = seal(sm2, new SVSSignature(svsKey("protect1", 25)));
        try (PDDocument doc = PDDocument.load(sealed)) {
            assertEquals("CNCA.DocVerify", doc.getSignatureDictionaries().get(0).getFilter());
        }
        try (SignatureVerifierImpl verifier = new SignatureVerifierImpl(sealed, null)) {
            ResolveSignedFieldNumSetCollection fields = verifier.resolveSignedFieldNum();
            assertEquals(1, fields.getCncaSignedFieldCount());
            assertEquals(1, fields.getSM2SignedFieldCount());
            // The one field counts as both a CNCA and an SM2 field, verifySignature(1, 1) returns
            // 1 for it, and the hash reported afterwards is SM3.
            assertEquals(1, verifier.verifySignature(1, 1));
            assertEquals("SM3", verifier.getHashAlgorithm());
        }
        assertTrue(verifies(sealed));
    }
}
