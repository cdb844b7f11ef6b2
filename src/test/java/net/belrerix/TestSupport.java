/*
 * Builds throwaway PKI material and documents for the tests: RSA or SM2 key pairs, X.509
 * certificates signed by a given issuer key, PKCS#12 keystores, PEM files, simple text PDFs and a
 * PNG ring. Pki chains these, first issuing a self-signed CA, then a signer under the CA's name
 * and key. The static block registers Bouncy Castle before any helper runs, since the key
 * generator, certificate converter and content signer all ask for the "BC" provider by name.
 */
package net.belrerix;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Keys, certificates, keystores, PDFs and images made at run time for the tests. */
public final class TestSupport {
    /**
     * Pki.p12 uses this for both the store and its key entry, and tests pass it again to open
     * them.
     */
    public static final String PASSWORD = "secret123";
    /**
     * One day in milliseconds, for validity dates counted from now.
     */
    public static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * Seeded from the clock and incremented once per certificate, so each certificate issued in
     * one JVM gets a different serial.
     */
    private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

    static {
        // Checking first leaves a provider that other code already registered in place.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /** A CA and a signer it issued, with their keys. */
    public static final class Pki {
        public final KeyPair caKeys;
        public final X509Certificate caCert;
        public final KeyPair signerKeys;
        public final X509Certificate signerCert;

        /**
         * Validity starts a day back so the certificates are already valid under small clock
         * differences; the CA lasts about ten years, the signer one. The CA must exist first
         * because the signer is issued under its subject name and private key.
         */
        public Pki(boolean sm2) throws Exception {
            long now = System.currentTimeMillis();
            caKeys = keys(sm2);
            caCert = issue("Test CA", caKeys, null, caKeys.getPrivate(), null, new Date(now - DAY), new Date(now + 3650 * DAY));
            signerKeys = keys(sm2);
            signerCert = issue("Test Signer", signerKeys, caCert, caKeys.getPrivate(), null, new Date(now - DAY), new Date(now + 365 * DAY));
        }

        /** PKCS#12 with the signer key under the alias, its chain signer then CA. */
        public byte[] p12(String alias) throws Exception {
            return TestSupport.p12(alias, PASSWORD, signerKeys.getPrivate(), signerCert, caCert);
        }

        /**
         * The signer certificate's DER bytes in standard Base64, the form that new Certificate and
         * SealUtil.setSignCert receive in the tests.
         */
        public String signerBase64() throws Exception {
            return java.util.Base64.getEncoder().encodeToString(signerCert.getEncoded());
        }
    }

    /**
     * sm2 true gives an EC key on the sm2p256v1 curve, false a 2048-bit RSA key, both from the BC
     * provider.
     */
    public static KeyPair keys(boolean sm2) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(sm2 ? "EC" : "RSA", "BC");
        if (sm2) {
            generator.initialize(new ECGenParameterSpec("sm2p256v1"));
        } else {
            generator.initialize(2048);
        }
        return generator.generateKeyPair();
    }

    /** issuer null: self-signed CA. caUrl: AIA OCSP caUrl/ocsp and CRL caUrl/crl. */
    public static X509Certificate issue(String cn, KeyPair subjectKeys, X509Certificate issuer, PrivateKey issuerKey,
                                        String caUrl, Date notBefore, Date notAfter) throws Exception {
        // The organisation is fixed, so only cn tells the certificates apart; for a self-signed
        // certificate the issuer name is this same subject.
        X500Name subject = new X500Name("CN=" + cn + ",O=Belrerix Test");
        // Copying the issuer's encoded subject makes the issuer field byte-for-byte the CA's
        // subject, which is what links a certificate to its issuer.
        X500Name issuerName = issuer == null ? subject : X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded());
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuerName, BigInteger.valueOf(SERIAL.incrementAndGet()),
                notBefore, notAfter, subject, subjectKeys.getPublic());
        // Critical basic constraints with the CA flag true only when there is no issuer, so every
        // issued certificate is an end entity.
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(issuer == null));
        if (caUrl != null) {
            builder.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
                    AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, caUrl + "/ocsp")));
            builder.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
                    new DistributionPoint(new DistributionPointName(new GeneralNames(
                            new GeneralName(GeneralName.uniformResourceIdentifier, caUrl + "/crl"))), null, null)}));
        }
        // The algorithm follows the issuer's key, not the subject's: an RSA issuer signs with
        // SHA256withRSA, any other key, such as the EC keys from keys, with SM3withSM2.
        String algorithm = issuerKey.getAlgorithm().equals("RSA") ? "SHA256withRSA" : "SM3withSM2";
        return new JcaX509CertificateConverter().setProvider("BC")
                .getCertificate(builder.build(new JcaContentSignerBuilder(algorithm).setProvider("BC").build(issuerKey)));
    }

    /**
     * Builds an empty in-memory PKCS#12 store (load with nulls initialises it) and protects both
     * the key entry and the store with one password; chain[0] must be the certificate for key.
     */
    public static byte[] p12(String alias, String password, PrivateKey key, X509Certificate... chain) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry(alias, key, password.toCharArray(), chain);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ks.store(bos, password.toCharArray());
        return bos.toByteArray();
    }

    /**
     * Writes data to a new temp file that is deleted when the JVM exits; an empty array gives an
     * empty file, which tests use as an output path.
     */
    public static File file(String suffix, byte[] data) throws Exception {
        File file = File.createTempFile("belrerix", suffix);
        file.deleteOnExit();
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(data);
        }
        return file;
    }

    /**
     * Writes one PEM block per certificate, in the order given, to a temp .pem file deleted at JVM
     * exit.
     */
    public static File pem(X509Certificate... certs) throws Exception {
        File file = File.createTempFile("belrerix", ".pem");
        file.deleteOnExit();
        try (JcaPEMWriter writer = new JcaPEMWriter(new java.io.FileWriter(file))) {
            for (X509Certificate cert : certs) {
                writer.writeObject(cert);
            }
        }
        return file;
    }

    /** One A4 page per text, the text at the top left. */
    public static byte[] pdf(String... pageTexts) throws Exception {
        // With no texts the saved document has no pages.
        try (PDDocument doc = new PDDocument()) {
            for (String text : pageTexts) {
                // A page built with no arguments gets PDFBox's default media box of 612 x 792
                // points; the text starts 72 points from the left and 700 from the bottom in
                // Helvetica 16, so it must hold only characters that font can encode.
                PDPage page = new PDPage();
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.beginText();
                    cs.setFont(PDType1Font.HELVETICA, 16);
                    cs.newLineAtOffset(72, 700);
                    cs.showText(text);
                    cs.endText();
                }
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            doc.save(bos);
            return bos.toByteArray();
        }
    }

    /** A red ring on a transparent background. */
    public static byte[] png(int width, int height) throws Exception {
        // Draws with a 4-pixel margin and a 6-pixel stroke; for 80 x 80 the ring's box is 72 x 72
        // at (4, 4), and every pixel off the stroke stays fully transparent in the ARGB image.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.RED);
        g.setStroke(new java.awt.BasicStroke(6));
        g.drawOval(4, 4, width - 8, height - 8);
        g.dispose();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bos);
        return bos.toByteArray();
    }

    /**
     * Static helpers only; no instances.
     */
    private TestSupport() {
    }
}
