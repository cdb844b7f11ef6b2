/*
 * Loads a PDF from a path, stream or byte array and verifies its embedded signatures one at a
 * time. The whole file is kept in memory because signed content and earlier revisions are cut out
 * of the raw bytes by offset. verifySignature picks a signature by its 1-based position in the
 * document's signature dictionaries and checks the detached signature structure against the bytes
 * its ByteRange covers. It leaves the chosen PDSignature, a SignedData handle and a filled
 * PKCS7Attributes in fields, and the getters for certificate, hash algorithm, timestamp and
 * revocation read that state, so they describe the most recently verified signature.
 * resolveSignedFieldNum sorts all signatures into groups by filter name and certificate algorithm,
 * and close releases the document and the last SignedData.
 */
package net.belrerix.pdfSign.impl;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import net.belrerix.constant.PDSignatureFilter;
import net.belrerix.entity.PKCS7Attributes;
import net.belrerix.entity.netcasvs.resolve.ResolveSignedFieldNumSetCollection;
import net.belrerix.entity.netcasvs.resolve.SignedFieldFilter;
import net.belrerix.exception.BelrerixPDFBoxException;
import net.belrerix.pdfSign.ISignatureVerifier;
import net.belrerix.pki.Base64;
import net.belrerix.pki.Certificate;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.SignedData;
import net.belrerix.pki.TimeStamp;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.util.ReleaseHelper;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Object;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignatureVerifierImpl implements ISignatureVerifier {
    private PDDocument pdDocument;
    /**
     * Signature last chosen by verifySignature or getSignedContent; getReason, getLocation and
     * getSignDate read from it.
     */
    private PDSignature pdSignature;
    /**
     * Whole file as read at construction, kept because getSignedContent and getPDFBeforeSign slice
     * it by the byte offsets stored in each signature.
     */
    private byte[] fileBytes;
    /**
     * Signer index passed to every SignedData query, so only the first signer of a signature is
     * ever examined.
     */
    private final int SIGNINDEX = 0;
    /**
     * Marker bytes that getPDFBeforeSign searches for backwards from a signature's contents.
     */
    private static final byte[] PDF_EOF = {0x45, 0x4F, 0x46};
    private PKCS7Attributes pkcs7Attributes;
    /**
     * Set by verifySignature and, on each later call, released and replaced; the getters that need
     * it throw BelrerixPDFBoxException while it is still null.
     */
    private SignedData signedData;
    /**
     * Lazily built cache of signature fields that carry a signature, filled once by
     * getSignedFieldName and not rebuilt afterwards.
     */
    private List<PDSignatureField> signedSignatureFields;
    private final Logger logger = LoggerFactory.getLogger(SignatureVerifierImpl.class);

    /**
     * The stream opened here is closed by the stream constructor's finally block, even when
     * loading fails.
     */
    public SignatureVerifierImpl(String path, String pwd) throws IOException {
        this(new FileInputStream(path), pwd);
    }

    public SignatureVerifierImpl(InputStream is, String pwd) throws IOException {
        try {
            // The whole stream is read first so the same bytes serve both PDFBox parsing and the
            // later offset-based slicing.
            fileBytes = IOUtils.toByteArray(is);

            if (null != pwd) {
                pdDocument = PDDocument.load(fileBytes, pwd);
            } else {
                pdDocument = PDDocument.load(fileBytes);
            }
        } finally {
            is.close();
        }
    }

    public SignatureVerifierImpl(byte[] filebytes, String pwd) throws Exception {
        // The caller's array is stored as is, so changing it afterwards changes what
        // getSignedContent and getPDFBeforeSign return.
        this.fileBytes = filebytes;
        if (null != pwd) {
            this.pdDocument = PDDocument.load(fileBytes, pwd);
        } else {
            this.pdDocument = PDDocument.load(fileBytes);
        }
    }

    @Override
    public byte[] getSignedContent(int fieldNum) throws IOException {
        // fieldNum is 1-based over getSignatureDictionaries; 0 or a number above the count throws
        // IndexOutOfBoundsException. The chosen signature also becomes the one getReason,
        // getLocation and getSignDate report.
        this.pdSignature = pdDocument.getSignatureDictionaries().get(fieldNum - 1);
        return pdSignature.getSignedContent(fileBytes);
    }

    @Override
    public int verifySignature(int fieldNum, int verifyLevel) throws IOException, PkiException {
        // A fresh attributes object is made on each call so values from an earlier signature do
        // not leak into this one.
        pkcs7Attributes = new PKCS7Attributes();

        this.pdSignature = pdDocument.getSignatureDictionaries().get(fieldNum - 1);

        COSDictionary sigDict = this.pdSignature.getCOSObject();

        COSString contents = (COSString) sigDict.getDictionaryObject(COSName.CONTENTS);
        // Bytes covered by the signature's ByteRange, fed to the detached verification below.
        byte[] signatureByteArray = this.pdSignature.getSignedContent(fileBytes);

        // Reading only the first ASN.1 object and re-encoding it yields just the signature
        // structure, dropping any bytes that follow it inside the Contents string, such as
        // padding.
        ASN1InputStream in = new ASN1InputStream(new ByteArrayInputStream(contents.getBytes()));
        ASN1Object obj = in.readObject();
        byte[] signedDataBytes = obj.getEncoded();

        // The SignedData from an earlier call is released before the field is overwritten.
        ReleaseHelper.getInstance().release(signedData);
        signedData = new SignedData(false);
        // 设置验证所用的整数属性
        signedData.setIntegerAttribute(54, -1, 1);
        signedData.setIntegerAttribute(14, 0, 0);
        signedData.setVerifyLevel(verifyLevel);
        // Init, update and final must run in this order: structure first, then signed content,
        // then the check. A PkiException from any step is only logged, and the result code read
        // afterwards carries the outcome.
        try {
            signedData.detachedVerifyInit(signedDataBytes);
            signedData.detachedVerifyUpdate(signatureByteArray);
            signedData.detachedVerifyFinal();
        } catch (PkiException e) {
            // 验签异常只记录日志，结果码和PKCS7属性在后面读取
            logger.error(e.getMessage(), e);
        }
        // 读取验证结果码
        int result = signedData.getIntegerAttribute(26, 0);

        // Runs whether or not verification threw, so attributes are filled for failed signatures
        // too.
        analyzePkcs7Attribute();
        return result;
    }

    /**
     * Compares the file prefix before signature signVersion (1-based) with a caller-supplied
     * revision after stripping one trailing line break from each, so a revision saved with or
     * without its final CRLF still matches.
     */
    @Override
    public boolean verifyPDFVersion(byte[] signVersionOrigin, int signVersion) throws IOException {
        // 获取当前版本文件时候验证数据相同
        byte[] pdfBeforeSign = getPDFBeforeSign(signVersion);
        byte[] newPdfBeforeSign = clearRN(pdfBeforeSign);
        byte[] newSignVersionOrigin = clearRN(signVersionOrigin);
        return Arrays.equals(newPdfBeforeSign, newSignVersionOrigin);
    }

    /**
     * 删除数组末尾的\r\n
     *
     * @param pdfBeforeSign PDF文件流
     * @return 删除末尾\r\n后的字节数组
     */
    private byte[] clearRN(byte[] pdfBeforeSign) {
        // 删除末尾\r\n
        int length = pdfBeforeSign.length;

        // Checks \n, then \r, so one trailing \r\n, \n or \r is removed; for example "...EOF\r\n"
        // of length 12 becomes length 10, while "\n\n" loses only its last byte. The input must
        // hold more than a lone line break, and a copy is made only when something was removed.
        if (pdfBeforeSign[length - 1] == '\n') {
            length--;
        }
        if (pdfBeforeSign[length - 1] == '\r') {
            length--;
        }

        if (pdfBeforeSign.length != length) {
            byte[] targetByteArray = new byte[length];
            System.arraycopy(pdfBeforeSign, 0, targetByteArray, 0, length);
            return targetByteArray;
        }
        return pdfBeforeSign;
    }

    /**
     * Copies the first signer's certificate, hash algorithm, timestamp and revocation details from
     * signedData into pkcs7Attributes. Each part has its own try, so a failure is logged and
     * leaves only that part unset while the rest still fill in.
     */
    private void analyzePkcs7Attribute() {
        Certificate signCert = null;
        try {
            signCert = signedData.getSignCertificate(SIGNINDEX);
            if (signCert != null) {
                this.pkcs7Attributes.setSignCertEncode(Base64.encode(0, signCert.derEncode()));
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        } finally {
            // Certificate handles from SignedData are freed here after encoding, on success or
            // failure.
            if (signCert != null) {
                signCert.free();
            }
        }

        try {
            // The algorithm code is turned into a name through PKCS7Attributes.HashAlgo.
            int signAlgo = signedData.getIntegerAttribute(3, 0);
            pkcs7Attributes.setHashAlgo(PKCS7Attributes.HashAlgo.getTypeByCode(signAlgo));
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        TimeStamp timeStamp = null;
        try {
            boolean hasTSATime = signedData.hasTimeStamp(SIGNINDEX);
            pkcs7Attributes.setHasTimestamp(hasTSATime);

            // Token, time and validity are taken only when a timestamp is present; otherwise only
            // the hasTimestamp flag is set.
            if (hasTSATime) {
                timeStamp = signedData.getSignatureTimeStamp(SIGNINDEX);
                if (timeStamp != null) {
                    this.pkcs7Attributes.setTimestampToken(Base64.encode(0, timeStamp.getToken()));
                    this.pkcs7Attributes.setTimestampTime(timeStamp.getTime());
                    this.pkcs7Attributes.setTimestampVaild(signedData.verifyTimeStamp(SIGNINDEX));
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        } finally {
            if (timeStamp != null) {
                timeStamp.free();
            }
        }

        try {
            // 是否包含吊销信息
            int hasAdbeRevInfo = signedData.getIntegerAttribute(68, 0);
            this.pkcs7Attributes.setHasRevokeInfo(hasAdbeRevInfo > 0);
            // The revocation status is copied only when attribute 43 reads 1; any other value
            // leaves the status unset.
            if (hasAdbeRevInfo > 0) {
                int result = signedData.getIntegerAttribute(43, 0);
                if (result == 1) {
                    this.pkcs7Attributes.setRevokeStatus(signedData.getIntegerAttribute(44, 0));
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }


    @Override
    public PKCS7Attributes getPkcs7Attributes() throws BelrerixPDFBoxException {

        // pkcs7Attributes is null until the first verifySignature call; after that it holds the
        // latest call's values.
        if (null == pkcs7Attributes) {
            throw new BelrerixPDFBoxException("获取签名信息失败！需要在调用VerifySignature函数成功后再获取！");
        }
        return this.pkcs7Attributes;
    }

    @Override
    public int verifySignature(int pageNum, int xPos, int yPos, String fieldName, int verifyLevel) throws IOException, BelrerixPDFBoxException {
        throw new BelrerixPDFBoxException("未实现");
    }

    @Override
    public boolean hasAdbeRevInfo() throws PkiException, BelrerixPDFBoxException {
        if (signedData == null) {
            throw new BelrerixPDFBoxException("获取签名信息失败！需要在调用VerifySignature函数成功后再获取！");
        }
        // Any nonzero value of attribute 68 counts as present.
        return signedData.getIntegerAttribute(68, 0) != 0;
    }

    @Override
    public boolean hasTimeStamp() throws BelrerixPDFBoxException {
        if (signedData == null) {
            throw new BelrerixPDFBoxException("获取签名信息失败！需要在调用VerifySignature函数成功后再获取！");
        }
        return signedData.hasTimeStamp(SIGNINDEX);
    }

    @Override
    public boolean isTimeStampVaild() throws PkiException, BelrerixPDFBoxException {
        if (signedData == null) {
            throw new BelrerixPDFBoxException("获取签名信息失败！需要在调用VerifySignature函数成功后再获取！");
        }
        // Signatures without a timestamp throw here instead of returning false.
        if (!hasTimeStamp()) {
            throw new BelrerixPDFBoxException("获取签名信息失败！签名时间戳未被验证！");
        }
        return signedData.verifyTimeStamp(SIGNINDEX);
    }

    @Override
    public int getRevokeStatus() throws PkiException, BelrerixPDFBoxException {
        if (signedData == null) {
            throw new BelrerixPDFBoxException("获取签名信息失败！需要在调用VerifySignature函数成功后再获取！");
        }
        if (!hasAdbeRevInfo()) {
            throw new BelrerixPDFBoxException("获取签名信息失败！签名不包含吊销信息！");
        }
        // When attribute 43 is 1 the status comes from attribute 44; any other value of 43 is
        // returned itself.
        int result = signedData.getIntegerAttribute(43, 0);
        if (result == 1) {
            return signedData.getIntegerAttribute(44, 0);
        }
        return result;
    }

    @Override
    public int getSignaturesCount() throws IOException {
        // Counts the same list verifySignature and getSignedContent index into, so valid fieldNum
        // values run from 1 to this count.
        return this.pdDocument.getSignatureDictionaries().size();
    }

    /**
     * 解析签名域签名方式
     *
     * @param signedFieldFilters 用户自定义解析函数，如有其他特定需求
     * @return 解析结果集
     * @throws IOException 异常信息
     */
    @Override
    public ResolveSignedFieldNumSetCollection resolveSignedFieldNum(SignedFieldFilter... signedFieldFilters) throws IOException {
        // Each signature dictionary is numbered from 1 in list order, matching verifySignature's
        // fieldNum.
        List<PDSignature> signatureDictionaries = this.pdDocument.getSignatureDictionaries();

        List<Integer> cnca = new LinkedList<>();
        List<Integer> rsa = new LinkedList<>();
        List<Integer> sm2 = new LinkedList<>();
        List<Integer> unknow = new LinkedList<>();
        // One list per custom filter, keyed by getName in argument order; filters sharing a name
        // end up sharing the last list put for that name.
        LinkedHashMap<String, List<Integer>> customResolveResultMap = new LinkedHashMap<>();
        if (signedFieldFilters.length > 0) {
            for (SignedFieldFilter signedFieldFilter : signedFieldFilters) {
                customResolveResultMap.put(signedFieldFilter.getName(), new LinkedList<>());
            }
        }

        for (int i = 0; i < signatureDictionaries.size(); i++) {
            PDSignature pdSignature = this.pdDocument.getSignatureDictionaries().get(i);

            int fieldNum = i + 1;

            // 按Filter属性判断
            String filter = pdSignature.getFilter();
            // A custom filter may match here on the Filter name and again below on the signature
            // bytes, so its list can hold the same field number twice.
            for (SignedFieldFilter signedFieldFilter : signedFieldFilters) {
                if (signedFieldFilter.predicateByFilter(filter)) {
                    customResolveResultMap.get(signedFieldFilter.getName()).add(fieldNum);
                }
            }
            // The CNCA group depends only on the Filter name, so a field in it is additionally
            // sorted into rsa, sm2 or unknow below.
            if (filter.equals(PDSignatureFilter.FILTER_CNCA_DocVerify.getName())) {
                cnca.add(fieldNum);
            }

            // 通过解析SignedData解析
            COSDictionary sigDict = pdSignature.getCOSObject();
            COSString contents = (COSString) sigDict.getDictionaryObject(COSName.CONTENTS);
            // Same trimming of the Contents string as in verifySignature, so custom filters
            // receive only the encoded signature structure.
            ASN1InputStream in = new ASN1InputStream(new ByteArrayInputStream(contents.getBytes()));
            ASN1Object obj = in.readObject();
            byte[] signedDataBytes = obj.getEncoded();

            // 用户自定义解析函数
            for (SignedFieldFilter signedFieldFilter : signedFieldFilters) {
                if (signedFieldFilter.predicateBySignedData(signedDataBytes)) {
                    customResolveResultMap.get(signedFieldFilter.getName()).add(fieldNum);
                }
            }

            // 解析SignedData
            try {
                SignedData signedData = null;
                net.belrerix.pki.encoding.asn1.pki.cms.SignedData decode = net.belrerix.pki.encoding.asn1.pki.cms.SignedData.decode(signedDataBytes);
                ArrayList<X509Certificate> x509PublicKeyCerts = decode.getCertificates().getX509PublicKeyCerts();

                // Without certificates the algorithm cannot be told, so the field goes to unknow.
                if (x509PublicKeyCerts.isEmpty()) {
                    unknow.add(fieldNum);
                } else {
                    try {
                        // Created only to check that the structure can be set up for verification;
                        // the finally block releases it before classification, whether or not init
                        // succeeded.
                        signedData = new SignedData(false);
                        signedData.detachedVerifyInit(signedDataBytes);
                    } catch (PkiException e) {
                        logger.error("解析signedData或证书失败：" + e.getMessage());
                        unknow.add(fieldNum);
                        // continue skips classification; the finally block still releases
                        // signedData first.
                        continue;
                    } finally {
                        ReleaseHelper.getInstance().release(signedData);
                    }

                    // 按第一个证书的算法归类
                    if (x509PublicKeyCerts.get(0).isRSA()) {
                        rsa.add(fieldNum);
                    } else if (x509PublicKeyCerts.get(0).isSM2()) {
                        sm2.add(fieldNum);
                    } else {
                        unknow.add(fieldNum);
                    }
                }

            } catch (PkiException e) {
                // A decode failure also puts the field into unknow instead of stopping the loop.
                logger.error("解析signedData或证书失败：" + e.getMessage());
                unknow.add(fieldNum);
            }
        }

        return new ResolveSignedFieldNumSetCollection(cnca, rsa, sm2, unknow, customResolveResultMap);
    }

    @Override
    public String getSignedFieldName(int fieldNum) throws IOException {
        // Built once on first use, leaving out fields whose getSignature is null, so fieldNum
        // counts only signed fields in getSignatureFields order.
        if (signedSignatureFields == null) {
            signedSignatureFields = new ArrayList<>();
            List<PDSignatureField> signatureFields = this.pdDocument.getSignatureFields();
            for (PDSignatureField signatureField : signatureFields) {
                if (signatureField.getSignature() != null) {
                    signedSignatureFields.add(signatureField);
                }
            }
        }

        return signedSignatureFields.get(fieldNum - 1).getFullyQualifiedName();
    }


    @Override
    public String getSignFieldName(int fieldNum) throws IOException {
        // Unlike getSignedFieldName, fieldNum here is 1-based over all signature fields, signed or
        // not.
        return this.pdDocument.getSignatureFields().get(fieldNum - 1).getFullyQualifiedName();

    }

    @Override
    public String getReason() throws BelrerixPDFBoxException {

        // pdSignature is set by both verifySignature and getSignedContent, so either call enables
        // this getter.
        if (pdSignature == null) {
            throw new BelrerixPDFBoxException("获取签名信息失败！需要在调用VerifySignature函数成功后再获取！");
        }
        return pdSignature.getReason();
    }

    @Override
    public String getLocation() throws BelrerixPDFBoxException {

        if (pdSignature == null) {
            throw new BelrerixPDFBoxException("获取签名信息失败！需要在调用VerifySignature函数成功后再获取！");
        }
        return pdSignature.getLocation();
    }

    @Override
    public String getHashAlgorithm() throws PkiException, BelrerixPDFBoxException {

        if (signedData == null) {
            throw new BelrerixPDFBoxException("获取签名信息失败！需要在调用VerifySignature函数成功后再获取！");
        }
        // Read live from signedData; analyzePkcs7Attribute maps the same code into
        // pkcs7Attributes.
        int code = signedData.getIntegerAttribute(3, 0);
        return PKCS7Attributes.HashAlgo.getTypeByCode(code);
    }

    @Override
    public String getSignName() throws BelrerixPDFBoxException, PkiException {

        if (signedData == null) {
            throw new BelrerixPDFBoxException("获取签名信息失败！需要在调用VerifySignature函数成功后再获取！");
        }
        Certificate signCert = null;
        try {
            // The certificate handle is freed in finally whichever return is taken.
            signCert = signedData.getSignCertificate(SIGNINDEX);
            if (signCert == null) {
                return null;
            }
            return signCert.getSubjectCN();
        } finally {
            if (signCert != null) {
                signCert.free();
            }
        }
    }

    @Override
    public String getSignCert() throws PkiException, BelrerixPDFBoxException {

        if (signedData == null) {
            throw new BelrerixPDFBoxException("获取签名信息失败！需要在调用VerifySignature函数成功后再获取！");
        }
        Certificate signCert = null;
        try {
            signCert = signedData.getSignCertificate(SIGNINDEX);
            if (signCert == null) {
                return null;
            }
            // Same encoding call analyzePkcs7Attribute uses for setSignCertEncode.
            return Base64.encode(0, signCert.derEncode());
        } finally {
            if (signCert != null) {
                signCert.free();
            }
        }
    }

    @Override
    public Date getSignDate() {
        // There is no guard here: pdSignature must already be set by verifySignature or
        // getSignedContent. The date comes from the PDF signature dictionary, not the signed data,
        // and is null when the dictionary has none.
        Calendar signDate = this.pdSignature.getSignDate();
        if (signDate != null) {
            return signDate.getTime();
        }
        return null;
    }

    @Override
    public String getTimestampToken() throws PkiException, BelrerixPDFBoxException {

        if (signedData == null) {
            throw new BelrerixPDFBoxException("获取签名信息失败！需要在调用VerifySignature函数成功后再获取！");
        }
        // A missing timestamp throws; null comes back only when getSignatureTimeStamp returns
        // null.
        if (!hasTimeStamp()) {
            throw new BelrerixPDFBoxException("获取签名信息失败！签名时间戳未被验证！");
        }
        TimeStamp tsa = null;
        try {
            tsa = signedData.getSignatureTimeStamp(SIGNINDEX);
            if (tsa == null) {
                return null;
            }
            return Base64.encode(0, tsa.getToken());
        } finally {
            if (tsa != null) {
                tsa.free();
            }
        }
    }

    @Override
    public Date getTimeStampDate() throws PkiException, BelrerixPDFBoxException {

        if (signedData == null) {
            throw new BelrerixPDFBoxException("获取签名信息失败！需要在调用VerifySignature函数成功后再获取！");
        }
        if (!hasTimeStamp()) {
            throw new BelrerixPDFBoxException("获取签名信息失败！签名时间戳未被验证！");
        }
        // Time read directly from signedData, not through a TimeStamp handle, so nothing needs
        // freeing.
        return signedData.getTimeStampTime(SIGNINDEX);
    }

    /**
     * Returns the file prefix that ends at the last end-of-file marker before the chosen
     * signature's contents, without the line break that follows it.
     */
    @Override
    public byte[] getPDFBeforeSign(int fieldNum) throws IOException {
        List<PDSignature> signatureList = pdDocument.getSignatureDictionaries();

        PDSignature pdSignature = signatureList.get(fieldNum - 1);
        logger.debug(String.valueOf(pdSignature.getSignDate()));
        int[] byteRange = pdSignature.getByteRange();
        // The second ByteRange entry, the length of the first signed range, bounds both scans
        // below.
        int maxOffset = byteRange[1];

        // 向前查找最后一个EOF标识
        int pos = maxOffset;
        // Walks back from maxOffset until the three bytes ending at pos equal PDF_EOF, leaving pos
        // on the marker's last byte; with no match it stops at pos 2.
        while (pos - 2 > 0 && (PDF_EOF[2] != fileBytes[pos] || PDF_EOF[1] != fileBytes[pos - 1] || PDF_EOF[0] != fileBytes[pos - 2])) {
            pos--;
        }

        // 向后跳过字节，直到遇到数字1-9
        while (pos < maxOffset) {
            // Moves forward to the first byte from '1' to '9' ('0' fails the strict comparison),
            // steps back over one \n and one \r, and cuts there. Example: "%%EOF\r\n5 0 obj" with
            // pos on F reaches '5', backs up to the \r, and the prefix ends with F. With no such
            // digit before maxOffset, the prefix runs to maxOffset.
            if (fileBytes[pos] > 0x30 && fileBytes[pos] <= 0x39) {
                // 删除前面的\r\n
                if (fileBytes[pos - 1] == '\n') {
                    pos--;
                }
                if (fileBytes[pos - 1] == '\r') {
                    pos--;
                }

                break;
            }
            pos++;
        }

        byte[] signedBeforeBytes = new byte[pos];
        System.arraycopy(fileBytes, 0, signedBeforeBytes, 0, pos);

        return signedBeforeBytes;
    }


    @Override
    public void close() throws IOException {
        // Releases the PDFBox document and, if verifySignature ran, the last SignedData.
        if (pdDocument != null) {
            pdDocument.close();
        }
        if (signedData != null) {
            signedData.free();
        }
    }

}
