/* Stand-in for the maker's PKI library (net.belrerix.pki), not the real one: the work is done by BouncyCastle and the JDK. */
package net.belrerix.pki;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

/**
 * Attributes read: 56 = CRL distribution point URL, 58 = OCSP URL (AIA).
 * Trusted CAs for buildCertPath: the PEM file named by the system property belrerix.pki.trustStore.
 * Key device: the PKCS#12 file named by the system property belrerix.pki.device, its password the device password.
 */
public class Certificate implements Freeable {
    private final X509Certificate cert;
    private final byte[] encoded;
    KeyPair keyPair;

    /** Base64 (one line or broken lines) or PEM. */
    public Certificate(String encoding) throws PkiException {
        this(encoding.contains("-----BEGIN") ? encoding.getBytes(StandardCharsets.US_ASCII) : Base64.decode(0, encoding));
    }

    /** DER or PEM. */
    public Certificate(byte[] data) throws PkiException {
        cert = Util.parseCertificate(data);
        try {
            encoded = cert.getEncoded();
        } catch (GeneralSecurityException e) {
            throw new PkiException(e.getMessage(), e);
        }
    }

    public Certificate(byte[] data, int offset, int length) throws PkiException {
        this(Arrays.copyOfRange(data, offset, offset + length));
    }

    public byte[] derEncode() {
        return encoded.clone();
    }

    public String pemEncode() {
        return "-----BEGIN CERTIFICATE-----\r\n" + Base64.encode(0, encoded) + "\r\n-----END CERTIFICATE-----\r\n";
    }

    public String getSubjectCN() {
        return cn(X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()));
    }

    public String getIssuerCN() {
        return cn(X500Name.getInstance(cert.getIssuerX500Principal().getEncoded()));
    }

    private static String cn(X500Name name) {
        RDN[] rdns = name.getRDNs(BCStyle.CN);
        return rdns.length == 0 ? null : IETFUtils.valueToString(rdns[0].getFirst().getValue());
    }

    /** Serial number in hexadecimal. */
    public String getSerialNumber() {
        return cert.getSerialNumber().toString(16);
    }

    public Date getValidityEnd() {
        return cert.getNotAfter();
    }

    public byte[] computeThumbprint(int hashAlgo) throws PkiException {
        return Hash.computeHash(hashAlgo, encoded);
    }

    /** purpose 2 = signing. */
    public PublicKey getPublicKey(int purpose) {
        return new PublicKey(cert.getPublicKey());
    }

    public void setKeyPair(KeyPair keyPair) {
        this.keyPair = keyPair;
    }

    /** The key pair this certificate keeps, else the device entry whose certificate is this one (purpose 2 = signing). */
    public KeyPair getKeyPair(int flag, int purpose, String password) throws PkiException {
        if (keyPair != null) {
            return keyPair;
        }
        String device = System.getProperty("belrerix.pki.device");
        if (device == null) {
            throw new PkiException("no key device configured (belrerix.pki.device)");
        }
        try (InputStream is = new FileInputStream(device)) {
            KeyStore ks = KeyStore.getInstance("PKCS12", Util.BC);
            ks.load(is, password == null ? null : password.toCharArray());
            for (Enumeration<String> aliases = ks.aliases(); aliases.hasMoreElements();) {
                String alias = aliases.nextElement();
                java.security.cert.Certificate c = ks.getCertificate(alias);
                if (c != null && Arrays.equals(c.getEncoded(), encoded)) {
                    keyPair = Util.getKeyPairFromKeyStore(ks, alias, password);
                    return keyPair;
                }
            }
        } catch (IOException | GeneralSecurityException e) {
            throw new PkiException("key device error: " + e.getMessage(), e);
        }
        throw new PkiException("no key on the device for certificate " + getSerialNumber());
    }

    public String getAttribute(int id) throws PkiException {
        try {
            JcaX509CertificateHolder holder = new JcaX509CertificateHolder(cert);
            if (id == 56) {
                CRLDistPoint points = CRLDistPoint.fromExtensions(holder.getExtensions());
                if (points != null) {
                    for (DistributionPoint point : points.getDistributionPoints()) {
                        DistributionPointName name = point.getDistributionPoint();
                        if (name != null && name.getType() == DistributionPointName.FULL_NAME) {
                            String uri = uri(GeneralNames.getInstance(name.getName()).getNames());
                            if (uri != null) {
                                return uri;
                            }
                        }
                    }
                }
                return null;
            }
            if (id == 58) {
                AuthorityInformationAccess aia = AuthorityInformationAccess.fromExtensions(holder.getExtensions());
                if (aia != null) {
                    for (AccessDescription ad : aia.getAccessDescriptions()) {
                        if (AccessDescription.id_ad_ocsp.equals(ad.getAccessMethod())) {
                            return uri(new GeneralName[] {ad.getAccessLocation()});
                        }
                    }
                }
                return null;
            }
        } catch (GeneralSecurityException e) {
            throw new PkiException(e.getMessage(), e);
        }
        throw new PkiException("unsupported certificate attribute " + id);
    }

    private static String uri(GeneralName[] names) {
        for (GeneralName name : names) {
            if (name.getTagNo() == GeneralName.uniformResourceIdentifier) {
                return name.getName().toString();
            }
        }
        return null;
    }

    /** The path from a trusted root (first) to this certificate (last). */
    public Certificate[] buildCertPath() throws PkiException {
        String store = System.getProperty("belrerix.pki.trustStore");
        if (store == null) {
            throw new PkiException("no trusted root: belrerix.pki.trustStore is not set");
        }
        try (InputStream is = new FileInputStream(store)) {
            List<X509Certificate> certs = new ArrayList<>();
            for (java.security.cert.Certificate c : CertificateFactory.getInstance("X.509", Util.BC).generateCertificates(is)) {
                certs.add((X509Certificate) c);
            }
            Set<TrustAnchor> anchors = new HashSet<>();
            for (X509Certificate c : certs) {
                if (c.getSubjectX500Principal().equals(c.getIssuerX500Principal())) {
                    anchors.add(new TrustAnchor(c, null));
                }
            }
            certs.add(cert);
            X509CertSelector target = new X509CertSelector();
            target.setCertificate(cert);
            PKIXBuilderParameters params = new PKIXBuilderParameters(anchors, target);
            params.setRevocationEnabled(false);
            params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(certs)));
            PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult) CertPathBuilder.getInstance("PKIX", Util.BC).build(params);
            List<Certificate> path = new ArrayList<>();
            for (java.security.cert.Certificate c : result.getCertPath().getCertificates()) {
                path.add(new Certificate(c.getEncoded()));
            }
            path.add(new Certificate(result.getTrustAnchor().getTrustedCert().getEncoded()));
            Collections.reverse(path);
            return path.toArray(new Certificate[0]);
        } catch (IOException | GeneralSecurityException e) {
            throw new PkiException("no trusted certificate path: " + e.getMessage(), e);
        }
    }

    @Override
    public void free() {
    }
}
