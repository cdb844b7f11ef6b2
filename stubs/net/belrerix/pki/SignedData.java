/* Stand-in for the maker's PKI library (net.belrerix.pki), not the real one: the work is done by BouncyCastle and the JDK. */
package net.belrerix.pki;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.ocsp.OCSPResponse;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * PKCS#7 (CMS) signed data, one signer.
 * Verify level bits: 0x1 = ignore the certificate chain (else the signer must build a path to a trusted root),
 * 0x2 = check the embedded revocation info (adbe-revocationInfoArchival).
 * Integer attributes: 26 = verification result (1 valid, 0 not), 3 = signature algorithm, 68 = number of embedded
 * revocation values, 43 = 1 when embedded revocation info covering the signer was checked, else -1 (not checked, or
 * no embedded CRL or OCSP response speaks for the signer), 44 = 1 good / 0 revoked.
 */
public class SignedData implements Freeable {
    private static final ASN1ObjectIdentifier ADBE_REVOCATION = new ASN1ObjectIdentifier("1.2.840.113583.1.1.8");
    private static final Map<String, Integer> SIGN_ALGO_BY_DIGEST = new HashMap<>();

    static {
        SIGN_ALGO_BY_DIGEST.put("1.3.14.3.2.26", 2);
        SIGN_ALGO_BY_DIGEST.put("2.16.840.1.101.3.4.2.4", 3);
        SIGN_ALGO_BY_DIGEST.put("2.16.840.1.101.3.4.2.1", 4);
        SIGN_ALGO_BY_DIGEST.put("2.16.840.1.101.3.4.2.2", 5);
        SIGN_ALGO_BY_DIGEST.put("2.16.840.1.101.3.4.2.3", 6);
        SIGN_ALGO_BY_DIGEST.put("1.2.156.10197.1.401", 25);
    }

    private final Map<Integer, Integer> integerAttributes = new HashMap<>();
    private int verifyLevel;
    private boolean detached;
    private Certificate signCert;
    private KeyPair keyPair;
    private int signAlgorithm = 4;
    private int includeCertOption = 1;

    private byte[] encoded;
    private CMSSignedData cms;
    private SignerInformation signer;
    private X509CertificateHolder signerCert;
    private final ByteArrayOutputStream content = new ByteArrayOutputStream();

    public SignedData(boolean isSign) {
    }

    public void setIntegerAttribute(int id, int index, int value) {
        integerAttributes.put(id, value);
    }

    public int getIntegerAttribute(int id, int index) throws PkiException {
        Integer value = integerAttributes.get(id);
        return value == null ? 0 : value;
    }

    public void setVerifyLevel(int verifyLevel) {
        this.verifyLevel = verifyLevel;
    }

    // ---------------------------------------------------------------- signing

    public void setDetached(boolean detached) {
        this.detached = detached;
    }

    /** keyPair null: the key pair that the certificate keeps. */
    public void setSignCertificate(Certificate cert, KeyPair keyPair) {
        this.signCert = cert;
        this.keyPair = keyPair;
    }

    public void setSignAlgorithm(int index, int algo) {
        this.signAlgorithm = algo;
    }

    /** 0 leaves the certificates out. */
    public void setIncludeCertOption(int option) {
        this.includeCertOption = option;
    }

    public byte[] sign(byte[] data) throws PkiException {
        KeyPair key = keyPair != null ? keyPair : signCert == null ? null : signCert.keyPair;
        if (key == null) {
            throw new PkiException("no signing key for the certificate");
        }
        try {
            X509CertificateHolder holder = new X509CertificateHolder(signCert.derEncode());
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                    new JcaDigestCalculatorProviderBuilder().setProvider(Util.BC).build())
                    .build(new JcaContentSignerBuilder(Signature.name(signAlgorithm)).setProvider(Util.BC).build(key.privateKey), holder));
            if (includeCertOption != 0) {
                generator.addCertificate(holder);
            }
            return generator.generate(new CMSProcessableByteArray(data), !detached).getEncoded();
        } catch (PkiException e) {
            throw e;
        } catch (Exception e) {
            throw new PkiException("sign error: " + e.getMessage(), e);
        }
    }

    // ---------------------------------------------------------------- verifying

    public void detachedVerifyInit(byte[] signedData) throws PkiException {
        decode(signedData);
        content.reset();
    }

    public void detachedVerifyUpdate(byte[] data) {
        content.write(data, 0, data.length);
    }

    public void detachedVerifyFinal() throws PkiException {
        if (!verifyDetached()) {
            throw new PkiException("signature verify failed");
        }
    }

    public boolean detachedVerify(byte[] data, byte[] signedData) throws PkiException {
        detachedVerifyInit(signedData);
        detachedVerifyUpdate(data);
        return verifyDetached();
    }

    public void verifyInit() {
    }

    /** Decodes attached signed data and answers its content. */
    public byte[] verifyUpdate(byte[] signedData) throws PkiException {
        decode(signedData);
        if (cms.getSignedContent() == null) {
            throw new PkiException("the signed data holds no content");
        }
        return (byte[]) cms.getSignedContent().getContent();
    }

    public void verifyFinal() throws PkiException {
        if (!verify()) {
            throw new PkiException("signature verify failed");
        }
    }

    private void decode(byte[] signedData) throws PkiException {
        try {
            encoded = signedData;
            cms = new CMSSignedData(signedData);
            findSigner();
        } catch (Exception e) {
            throw new PkiException("signed data decode error: " + e.getMessage(), e);
        }
    }

    private void findSigner() throws PkiException {
        Collection<SignerInformation> signers = cms.getSignerInfos().getSigners();
        if (signers.isEmpty()) {
            throw new PkiException("no signer in the signed data");
        }
        signer = signers.iterator().next();
        Collection<X509CertificateHolder> matches = cms.getCertificates().getMatches(signer.getSID());
        signerCert = matches.isEmpty() ? null : matches.iterator().next();
    }

    private boolean verifyDetached() throws PkiException {
        try {
            cms = new CMSSignedData(new CMSProcessableByteArray(content.toByteArray()), encoded);
            findSigner();
        } catch (Exception e) {
            throw new PkiException("signed data decode error: " + e.getMessage(), e);
        }
        return verify();
    }

    private boolean verify() {
        boolean valid = false;
        integerAttributes.put(3, SIGN_ALGO_BY_DIGEST.getOrDefault(signer.getDigestAlgOID(), 0));
        try {
            Certificate cert = getSignCertificate(0);
            if (cert != null) {
                // by the public key: the certificate's validity at the signing time is the caller's to judge
                valid = signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(Util.BC).build(cert.getPublicKey(2).key));
                if (valid && (verifyLevel & 0x1) == 0) {
                    cert.buildCertPath();
                }
            }
        } catch (Exception e) {
            valid = false;
        }
        integerAttributes.put(26, valid ? 1 : 0);
        checkRevocationInfo();
        return valid;
    }

    private void checkRevocationInfo() {
        integerAttributes.put(68, 0);
        integerAttributes.put(43, -1);
        AttributeTable signed = signer.getSignedAttributes();
        Attribute archival = signed == null ? null : signed.get(ADBE_REVOCATION);
        if (archival == null) {
            return;
        }
        int count = 0;
        Integer status = null;
        X509CertificateHolder issuer = findIssuer();
        for (ASN1Encodable field : ASN1Sequence.getInstance(archival.getAttrValues().getObjectAt(0))) {
            ASN1TaggedObject tagged = ASN1TaggedObject.getInstance(field);
            for (ASN1Encodable value : ASN1Sequence.getInstance(tagged, true)) {
                count++;
                if ((verifyLevel & 0x2) == 0 || signerCert == null || issuer == null) {
                    continue;
                }
                Integer s = tagged.getTagNo() == 0 ? crlStatus(value, issuer) : tagged.getTagNo() == 1 ? ocspStatus(value, issuer) : null;
                if (s != null) {
                    status = status == null ? s : Math.min(status, s);
                }
            }
        }
        integerAttributes.put(68, count);
        if (status != null) {
            integerAttributes.put(43, 1);
            integerAttributes.put(44, status);
        }
    }

    private X509CertificateHolder findIssuer() {
        if (signerCert == null) {
            return null;
        }
        for (X509CertificateHolder holder : cms.getCertificates().getMatches(null)) {
            if (holder.getSubject().equals(signerCert.getIssuer())) {
                return holder;
            }
        }
        return null;
    }

    private Integer crlStatus(ASN1Encodable value, X509CertificateHolder issuer) {
        try {
            X509CRLHolder crl = new X509CRLHolder(CertificateList.getInstance(value));
            if (!crl.getIssuer().equals(issuer.getSubject())
                    || !crl.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(Util.BC).build(issuer))) {
                return null;
            }
            return crl.getRevokedCertificate(signerCert.getSerialNumber()) == null ? 1 : 0;
        } catch (Exception e) {
            return null;
        }
    }

    private Integer ocspStatus(ASN1Encodable value, X509CertificateHolder issuer) {
        try {
            OCSPResp resp = new OCSPResp(OCSPResponse.getInstance(value));
            BasicOCSPResp basic = (BasicOCSPResp) resp.getResponseObject();
            X509CertificateHolder responder = basic.getCerts().length > 0 ? basic.getCerts()[0] : issuer;
            if (!basic.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(Util.BC).build(responder))) {
                return null;
            }
            for (SingleResp single : basic.getResponses()) {
                if (single.getCertID().getSerialNumber().equals(signerCert.getSerialNumber())
                        && single.getCertID().matchesIssuer(issuer, new JcaDigestCalculatorProviderBuilder().setProvider(Util.BC).build())) {
                    return single.getCertStatus() == null ? Integer.valueOf(1) : single.getCertStatus() instanceof RevokedStatus ? Integer.valueOf(0) : null;
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    public Certificate getSignCertificate(int index) throws PkiException {
        try {
            return signerCert == null ? null : new Certificate(signerCert.getEncoded());
        } catch (IOException e) {
            throw new PkiException(e.getMessage(), e);
        }
    }

    // ---------------------------------------------------------------- time-stamp

    public boolean hasTimeStamp(int index) {
        AttributeTable unsigned = signer == null ? null : signer.getUnsignedAttributes();
        return unsigned != null && unsigned.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken) != null;
    }

    private TimeStampToken timeStampToken() throws PkiException {
        if (!hasTimeStamp(0)) {
            throw new PkiException("the signature has no time-stamp");
        }
        Attribute attr = signer.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
        try {
            return new TimeStampToken(ContentInfo.getInstance(attr.getAttrValues().getObjectAt(0)));
        } catch (Exception e) {
            throw new PkiException("time-stamp decode error: " + e.getMessage(), e);
        }
    }

    public TimeStamp getSignatureTimeStamp(int index) throws PkiException {
        TimeStampToken token = timeStampToken();
        try {
            return new TimeStamp(token.getEncoded(), token.getTimeStampInfo().getGenTime());
        } catch (IOException e) {
            throw new PkiException(e.getMessage(), e);
        }
    }

    public Date getTimeStampTime(int index) throws PkiException {
        return timeStampToken().getTimeStampInfo().getGenTime();
    }

    /** The token's signature by its TSA certificate, and its imprint over the signature value. */
    public boolean verifyTimeStamp(int index) throws PkiException {
        TimeStampToken token = timeStampToken();
        try {
            Collection<X509CertificateHolder> tsaCerts = token.getCertificates().getMatches(token.getSID());
            if (tsaCerts.isEmpty()) {
                return false;
            }
            token.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider(Util.BC).build(tsaCerts.iterator().next()));
            MessageDigest digest = MessageDigest.getInstance(token.getTimeStampInfo().getMessageImprintAlgOID().getId(), Util.BC);
            return Arrays.equals(digest.digest(signer.getSignature()), token.getTimeStampInfo().getMessageImprintDigest());
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void free() {
    }
}
