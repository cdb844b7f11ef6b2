/*
 * Builds the detached CMS signature that PDFBox requests through SignatureInterface.sign. It reads
 * the signing certificate from signFile, picks digest and signature algorithms, gets a Signable
 * from the subclass, and lets Bouncy Castle assemble SignedData around it. Revocation data, extra
 * chain certificates and TSA settings come from insertion, and a timestamp is added after
 * generation. setSignFile and setInsertion must both be called before sign, which uses both fields
 * unchecked. Non-IO failures are rewrapped as IOException, the only checked exception the
 * interface allows.
 */
package net.belrerix.externalSignature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

import net.belrerix.entity.Insertion;
import net.belrerix.entity.PKCS7Attributes;
import net.belrerix.entity.RevokeInfo;
import net.belrerix.entity.SignFile;
import net.belrerix.pki.Certificate;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.Signable;
import net.belrerix.pki.encoding.asn1.pki.X509CRL;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.asn1.pki.ocsp.OCSPResponse;
import net.belrerix.util.AdbeOtherRevInfoUtil;
import net.belrerix.util.NetWorkUtil;
import net.belrerix.util.Util;

import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * PKCS#7分离式签名（adbe.pkcs7.detached）的公共构建：签名证书和证书链，
 * 吊销信息（adbe-revocationInfoArchival签名属性），时间戳（signatureTimeStampToken非签名属性）。
 * 签名值由子类提供的Signable计算。
 */
public abstract class AbstractCMSSignature implements SignatureInterface {
    /**
     * Used as a signed attribute type, so the embedded revocation data is covered by the signature
     * value.
     */
    private static final ASN1ObjectIdentifier ADBE_REVOCATION_INFO_ARCHIVAL = new ASN1ObjectIdentifier("1.2.840.113583.1.1.8");

    /**
     * Supplies the signing certificate and an optional digest name; sign reads it first.
     */
    protected SignFile signFile;

    /**
     * Supplies revocation data, chain certificates and TSA settings consulted during sign.
     */
    protected Insertion insertion;

    public void setSignFile(SignFile signFile) {
        this.signFile = signFile;
    }

    public void setInsertion(Insertion insertion) {
        this.insertion = insertion;
    }

    /**
     * @param signCert  签名证书
     * @param signAlgo  签名算法，见{@link PKCS7Attributes.HashAlgo}
     * @return 计算签名值的Signable
     */
    protected abstract Signable createSignable(X509Certificate signCert, int signAlgo) throws Exception;

    @Override
    public byte[] sign(InputStream content) throws IOException {
        try {
            Certificate signCert = signFile.getSignCert();
            // Re-parsed into the project's X509Certificate so the key type can be tested and the
            // subclass Signable can receive it.
            X509Certificate x509Cert = new X509Certificate(signCert.derEncode());
            // 摘要算法：签名文件指定的，否则RSA用SHA256、SM2用SM3
            String hashAlgo = signFile.getHashAlgo() != null ? signFile.getHashAlgo() : (x509Cert.isSM2() ? "SM3" : "SHA256");
            AlgorithmIdentifier signAlgId = new DefaultSignatureAlgorithmIdentifierFinder()
                    .find(hashAlgo + "with" + (x509Cert.isSM2() ? "SM2" : "RSA"));
            // The digest name becomes the numeric code Signable implementations take;
            // CallBackSignature and SVSSignature both ignore it.
            Signable signable = createSignable(x509Cert, PKCS7Attributes.HashAlgo.getCodeByType(hashAlgo));

            // Digest calculators come from the default JCA provider; the standard signed
            // attributes, including content type and message digest, are added whether or not a
            // custom generator is set.
            JcaSignerInfoGeneratorBuilder builder = new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build());
            RevokeInfo revokeInfo = insertion.getRevokeInfo();
            if (revokeInfo != null) {
                // The DER bytes are parsed back as an ASN.1 set, which becomes the attribute's
                // value set.
                Attribute attribute = new Attribute(ADBE_REVOCATION_INFO_ARCHIVAL, ASN1Set.getInstance(encodeRevokeInfo(revokeInfo)));
                // DefaultSignedAttributeTableGenerator uses this table as its base and still adds
                // the standard attributes next to it.
                builder.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(attribute)));
            }

            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            // Kept as DER so chain entries can be compared with the signing certificate byte for
            // byte.
            byte[] signCertEncoded = signCert.derEncode();
            X509CertificateHolder signCertHolder = new X509CertificateHolder(signCertEncoded);
            // Bouncy Castle writes the DER signed attributes into SignableContentSigner's stream
            // and then calls getSignature, so the Signable signs those attributes rather than the
            // document bytes.
            generator.addSignerInfoGenerator(builder.build(new SignableContentSigner(signAlgId, signable), signCertHolder));
            generator.addCertificate(signCertHolder);
            Certificate[] chain = insertion.getPkiChain();
            // An entry equal to the signing certificate is skipped so it is not added twice; a
            // null chain adds nothing, and other repeats within the chain are not filtered.
            for (int i = 0; chain != null && i < chain.length; i++) {
                if (!Arrays.equals(chain[i].derEncode(), signCertEncoded)) {
                    generator.addCertificate(new X509CertificateHolder(chain[i].derEncode()));
                }
            }
            // The signed byte ranges are read fully into memory; false keeps them out of
            // SignedData, giving a detached signature whose message-digest attribute covers them.
            CMSSignedData signedData = generator.generate(new CMSProcessableByteArray(IOUtils.toByteArray(content)), false);
            // A null or empty TSA URL skips timestamping entirely.
            if (!Util.IsEmpty(insertion.getTsaUrl())) {
                signedData = addTimeStamp(signedData);
            }
            // PDFBox embeds these DER bytes, timestamped or not, as the signature contents.
            return signedData.getEncoded();
        } catch (IOException e) {
            // IOExceptions pass through unchanged; anything else, including the
            // IllegalStateException from SignableContentSigner, is wrapped with its message and
            // cause.
            throw e;
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Parses each raw CRL and OCSP entry and encodes them as the archival structure; an empty list
     * becomes null rather than a zero-length array, and an entry that cannot be parsed throws
     * PkiException.
     */
    private byte[] encodeRevokeInfo(RevokeInfo revokeInfo) throws PkiException {
        List<byte[]> crlList = revokeInfo.getCrlList();
        List<byte[]> ocspList = revokeInfo.getOcspList();
        X509CRL[] crls = crlList.isEmpty() ? null : new X509CRL[crlList.size()];
        for (int i = 0; crls != null && i < crls.length; i++) {
            crls[i] = new X509CRL(crlList.get(i));
        }
        OCSPResponse[] ocsps = ocspList.isEmpty() ? null : new OCSPResponse[ocspList.size()];
        for (int i = 0; ocsps != null && i < ocsps.length; i++) {
            ocsps[i] = new OCSPResponse(ocspList.get(i));
        }
        return AdbeOtherRevInfoUtil.encodeAdbeRevocationInfoArchival(crls, ocsps, null).derEncode();
    }

    // 向时间戳服务申请签名值的时间戳，作为非签名属性加入
    private CMSSignedData addTimeStamp(CMSSignedData signedData) throws Exception {
        // sign registers exactly one signer generator, so the first signer is the only one.
        SignerInformation signer = signedData.getSignerInfos().getSigners().iterator().next();
        // The TSA digest defaults to SHA256 and is chosen independently of the signature's own
        // digest.
        String tsaHashAlgo = insertion.getTsaHashAlgo() == null ? "SHA256" : insertion.getTsaHashAlgo();
        ASN1ObjectIdentifier digestOid = new DefaultDigestAlgorithmIdentifierFinder().find(tsaHashAlgo).getAlgorithm();
        // The imprint hashes the signature value, not the document; the digest is looked up by OID
        // string, so an installed JCA provider must accept that OID as an algorithm alias.
        byte[] imprint = MessageDigest.getInstance(digestOid.getId()).digest(signer.getSignature());

        TimeStampRequestGenerator requestGenerator = new TimeStampRequestGenerator();
        // Asks the TSA to include its certificate in the returned token.
        requestGenerator.setCertReq(true);
        // A random 64-bit nonce lets validate confirm that the response answers this request.
        TimeStampRequest request = requestGenerator.generate(digestOid, imprint, new BigInteger(64, new SecureRandom()));
        byte[] respData = NetWorkUtil.getHttpData(insertion.getTsaUrl(), "application/timestamp-query", request.getEncoded(),
                insertion.getTsaUser(), insertion.getTsaPassword());
        TimeStampResponse response = new TimeStampResponse(respData);
        // validate throws when the token's imprint, algorithm, nonce or certificate inclusion does
        // not match the request; a rejected response carries no token and passes here.
        response.validate(request);
        TimeStampToken token = response.getTimeStampToken();
        // A null token means the TSA refused, and its status text goes into the IOException.
        if (token == null) {
            throw new IOException("TSA error: " + response.getStatusString());
        }

        // The token's SignedData becomes the single value of an unsigned attribute, so adding it
        // leaves the signature value unchanged.
        Attribute attribute = new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
                new DERSet(token.toCMSSignedData().toASN1Structure()));
        // Replaces the signer's unsigned attributes with this table, then rebuilds SignedData
        // around the stamped signer.
        SignerInformation stamped = SignerInformation.replaceUnsignedAttributes(signer, new AttributeTable(attribute));
        return CMSSignedData.replaceSigners(signedData, new SignerInformationStore(stamped));
    }

    // 把待签名的签名属性交给Signable计算签名值
    private static class SignableContentSigner implements ContentSigner {
        private final AlgorithmIdentifier algorithm;
        private final Signable signable;
        /**
         * Collects the DER signed attributes streamed in by Bouncy Castle; it is never reset, so
         * each instance serves a single signature.
         */
        private final ByteArrayOutputStream data = new ByteArrayOutputStream();

        SignableContentSigner(AlgorithmIdentifier algorithm, Signable signable) {
            this.algorithm = algorithm;
            this.signable = signable;
        }

        @Override
        public AlgorithmIdentifier getAlgorithmIdentifier() {
            return algorithm;
        }

        @Override
        public OutputStream getOutputStream() {
            return data;
        }

        @Override
        public byte[] getSignature() {
            // All collected bytes go to the Signable at once together with the algorithm OID
            // converted to the project's AlgorithmIdentifier; because getSignature allows no
            // checked exceptions, PkiException becomes IllegalStateException, which sign turns
            // into IOException.
            byte[] toSign = data.toByteArray();
            try {
                return signable.sign(net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier.CreateAlgorithmIdentifier(
                        algorithm.getAlgorithm().getId()), toSign, 0, toSign.length);
            } catch (PkiException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }
}
