/*
 * Verifies the signatures in a PDF byte array and gathers the per-field outcomes into one
 * VerifyResult. verifyPDFSign opens a SignatureVerifierImpl, selects the signature numbers to
 * check from the filters, and passes each one through transSignFieldInfo. That method checks the
 * signed data first. Then, depending on the verify level, it checks the signing time, the
 * certificate path and revocation, and each stage runs only while the field still holds a success
 * state. Every stage reports by replacing the Validity of the same SignFieldInfo, so the first
 * failing stage's fault reason is the one returned.
 */
package net.belrerix.util;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.belrerix.constant.PDFFaultReasonEnum;
import net.belrerix.constant.PDFVerifyLevelEnum;
import net.belrerix.entity.RevokeInfoEntry;
import net.belrerix.entity.netcasvs.resolve.ResolveSignedFieldNumSetCollection;
import net.belrerix.entity.netcasvs.resolve.SignedFieldFilter;
import net.belrerix.entity.verify.FaultReason;
import net.belrerix.entity.verify.SignFieldInfo;
import net.belrerix.entity.verify.SignInfo;
import net.belrerix.entity.verify.Validity;
import net.belrerix.entity.verify.VerifyResult;
import net.belrerix.exception.BelrerixPDFBoxException;
import net.belrerix.exception.VerifyException;
import net.belrerix.pdfSign.ISignatureVerifier;
import net.belrerix.pdfSign.impl.SignatureVerifierImpl;
import net.belrerix.pki.Certificate;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VerifyUtil {
    private static final Logger log = LoggerFactory.getLogger(VerifyUtil.class);

    //----------------- 验证成功 或 失败 -----------------
    private final static int VERIFY_SIGNEDDATA_SUCCESS = 1; // 验证成功
    private final static int VERIFY_SIGNEDDATA_FAILED = 0; // 验证失败


    /**
     * verifyStatus takes one of these three values; NOT_SELECTED is used only when no signature
     * number was selected, however many signatures the document holds.
     */
    public final static int VERIFY_RESULT_SUCCESS = 1; // 验证结果-验证成功
    public final static int VERIFY_RESULT_FAIL = 0; // 验证结果-验证失败
    public final static int VERIFY_RESULT_NOT_SELECTED = -1; // 验证结果-筛选未匹配


    /**
     * 验证签名
     *
     * @param pdfData 待验证的 pdf 文件数据
     * @param verifyLevel 验证强度{@link PDFVerifyLevelEnum#getCode()}
     * @param ocspUrl 验证时调用ocsp的地址
     * @param signedFieldFilters 签名域过滤条件
     * @return VerifyResult  签名验证结果
     * @throws VerifyException 验证过程异常
     */
    public static VerifyResult verifyPDFSign(byte[] pdfData,
                                     int verifyLevel, String ocspUrl,
                                     SignedFieldFilter... signedFieldFilters) throws VerifyException {

        // An empty array is rejected like null, before the try block, so no verifier is created or
        // released for it.
        if (pdfData == null || pdfData.length == 0) {
            throw new VerifyException("pdfData is not null");
        }

        // 声明接口引用
        ISignatureVerifier iSignatureVerifier = null;
        try {
            // 实例签名验证接口
            iSignatureVerifier = new SignatureVerifierImpl(pdfData, null); // 实例签名验证接口

            // 获取签名数量
            int signCount = iSignatureVerifier.getSignaturesCount();

            // 解析签名域
            ResolveSignedFieldNumSetCollection resolveSignedFieldNumSetCollection = iSignatureVerifier.resolveSignedFieldNum(signedFieldFilters);

            log.debug("CNCA验证数量：" + resolveSignedFieldNumSetCollection.getCncaSignedFieldCount());
            log.debug("RSA验证数量：" + resolveSignedFieldNumSetCollection.getRsaSignedFieldCount());
            log.debug("SM2验证数量：" + resolveSignedFieldNumSetCollection.getSM2SignedFieldCount());
            log.debug("未知签名数量：" + resolveSignedFieldNumSetCollection.getUnknowSignedFieldCount());

            //过滤后需要验证的签名域名
            List<String> wantVerifyNames = Arrays.stream(signedFieldFilters)
                    .map(SignedFieldFilter::getName)
                    .collect(Collectors.toList());
            // Whatever filters are passed, the CNCA and RSA names are appended, so
            // getWantVerifySignedFieldNums receives at least these two names even when no filter
            // is given.
            Collections.addAll(wantVerifyNames, ResolveSignedFieldNumSetCollection.CNCA, ResolveSignedFieldNumSetCollection.RSA);// 缺省会添加已知的cnca和rsa签名域到列表中(未知的签名域不处理)

            //待签名域
            final List<Integer> wantVerifySignedFieldNums = resolveSignedFieldNumSetCollection.getWantVerifySignedFieldNums(wantVerifyNames.toArray(new String[]{}));

            // 验签
            final ISignatureVerifier finalISignatureVerifier = iSignatureVerifier;
            // Each selected signature number goes through the staged check in turn; a
            // RuntimeException from any stage ends the stream and reaches the catch below, so no
            // partial result is returned.
            List<SignFieldInfo> verifys = wantVerifySignedFieldNums.stream()
                    .map(signerNum -> transSignFieldInfo(verifyLevel, ocspUrl, finalISignatureVerifier, signerNum))
                    .collect(Collectors.toList());

            // Adds 1 - state for every field, so a single failed field (state 0) makes the sum
            // positive; for states [1, 0, 1] the sum is 0 + 0 + 1 + 0 = 1, giving FAIL. An empty
            // list sums to 0, but that case is reported as NOT_SELECTED below.
            Integer globalState = verifys.stream()
                    .map(signFieldInfo -> signFieldInfo.getValidity().getState())
                    .reduce(0, (totalStatusRev, state) -> totalStatusRev + (1-state)) > 0 ? VerifyUtil.VERIFY_RESULT_FAIL : VerifyUtil.VERIFY_RESULT_SUCCESS;

            // unVerifyFieldNum lists the 1-based signature numbers that were not selected; with
            // signCount 3 and selected numbers [1, 3], it holds [2].
            return VerifyResult.builder()
                    .signFieldInfos(verifys)
                    .verifyStatus(wantVerifySignedFieldNums.size() > 0 ? globalState : VerifyUtil.VERIFY_RESULT_NOT_SELECTED)
                    .unVerifyFieldNum(IntStream.range(1, signCount+1).boxed()
                            .filter(value -> !wantVerifySignedFieldNums.contains(value))
                            .collect(Collectors.toList()))
                    .allSignCount(signCount)
                    .verifyCount(verifys.size()).build();
        } catch (Exception ex) {
            // Every failure, including the RuntimeExceptions thrown by the stage methods, is
            // logged and rethrown as VerifyException carrying only the message.
            log.error(ex.getMessage(), ex);
            throw new VerifyException(ex.getMessage());
        } finally {
            // Runs on success and failure alike, so the verifier is released after the result is
            // built or the exception is rethrown.
            ReleaseHelper.getInstance()
                    .release(iSignatureVerifier);
        }
    }

    /**
     * Chains the stages in a fixed order: signed data, then signing time, then certificate path,
     * then revocation. Each stage runs only if the field is still successful and verifyLevel
     * reaches that stage's code. So when the time stage fails, the path and OCSP stages are
     * skipped. When verifyLevel equals the cert-path code, OCSP never runs.
     */
    private static SignFieldInfo transSignFieldInfo(int verifyLevel, String ocspUrl, ISignatureVerifier iSignatureVerifier, int signerNum) {
        SignFieldInfo signFieldInfo = verfifyPDFSignedData(iSignatureVerifier, signerNum); // 验签

        if (signFieldInfo.getValidity().getState() == VERIFY_SIGNEDDATA_SUCCESS && verifyLevel >= PDFVerifyLevelEnum.VERIFY_SIGNTIME.getCode()) { //验证时间
            signFieldInfo = verifySignTime(iSignatureVerifier, signFieldInfo);
        }

        if (signFieldInfo.getValidity().getState() == VERIFY_SIGNEDDATA_SUCCESS && verifyLevel >= PDFVerifyLevelEnum.VERIFY_CERTPATH.getCode()) { // 验证证书链
            signFieldInfo = verifyCertPath(iSignatureVerifier, signFieldInfo);
        }

        if (signFieldInfo.getValidity().getState() == VERIFY_SIGNEDDATA_SUCCESS && verifyLevel >= PDFVerifyLevelEnum.VERIFY_OCSP.getCode()) { // OCSP验证
            signFieldInfo = verifyRevoke(iSignatureVerifier, signerNum, signFieldInfo, ocspUrl);
        }

        return signFieldInfo;
    }

    /**
     * Tries the revocation information embedded in the PDF first and falls back to an online OCSP
     * request only when that gives no definite answer. The field fails with CERT_REVOKE or
     * OCSP_ERROR, or comes back unchanged when the certificate is not shown revoked at the trusted
     * signing time.
     */
    private static SignFieldInfo verifyRevoke(ISignatureVerifier iSignatureVerifier, int signerNum, SignFieldInfo signFieldInfo, String ocspUrl) {

        // 1.验证PDF内嵌吊销信息
        try {
            //是否存在吊销信息
            if (!iSignatureVerifier.hasAdbeRevInfo()){
                log.info("no embedded revocation info");
            } else {
                // 验证内嵌吊销信息，验证结果1正常 0失败
                int revokeSignVerify = iSignatureVerifier.verifySignature(signerNum, 3);
                int revokeStatus = iSignatureVerifier.getRevokeStatus(); //查看内嵌吊销信息中证书状态
                // Either result being 0 fails the field; both being 1 returns without any OCSP
                // request; any other pair falls through to the online check below.
                if (revokeSignVerify == 0
                        || revokeStatus == 0) { // 证书已被吊销，则返回失败
                    log.info("内嵌吊销信息，证书已被吊销");
                    Validity validity = Validity.builder()
                            .state(VERIFY_SIGNEDDATA_FAILED)
                            .faultReason(FaultReason.builder()
                                    .code(PDFFaultReasonEnum.CERT_REVOKE.getCode())
                                    .desc(PDFFaultReasonEnum.CERT_REVOKE.getDescription())
                                    .build()).build();

                    signFieldInfo.setValidity(validity);//添加
                    return signFieldInfo;
                } else if (revokeSignVerify == 1
                        && revokeStatus == 1) {
                    log.info("内嵌吊销信息，证书正常");
                    return signFieldInfo;
                }
            }
        } catch (BelrerixPDFBoxException | PkiException | IOException e) {
            // A failure while reading the embedded information is only logged, and the check
            // continues with the online OCSP request.
            log.error(e.getMessage(), e);
        }


        // This stage runs only after a successful signed-data check, so the certificate content
        // here is the one read from the signature rather than the empty string.
        String certContent = signFieldInfo.getCertContent();

        // 2. 在线获取OCSP应答
        // 已有证书信息，间接可获取 需验证证书 和 颁发者证书，根据返回的吊销时间判断是否吊销

        Certificate certificate = null;
        Certificate issuerCert = null;
        Certificate[] certificates = null;
        RevokeInfoEntry revokeInfoEntry = null;
        boolean ocspRespSuccess = true; // OCSP 应答成功与否

        //1、构造验证证书X509Certificate
        try {
            certificate = new Certificate(certContent);
            //证书链
            certificates = certificate.buildCertPath();

            // Takes the second-to-last entry of the built path as the issuer that is passed to the
            // OCSP request alongside the signing certificate.
            issuerCert = certificates[certificates.length - 2]; // 上级签发者证书

            log.info("valid the cert via ocsp");
            revokeInfoEntry = CryptoUtil.requestOCSP(new X509Certificate(certificate.derEncode()),
                    new X509Certificate(issuerCert.derEncode()),
                    ocspUrl);
        } catch (PkiException e) { // 获取失败时
            log.error("request the ocsp server error", e);
            // Only PkiException is caught here; clearing the flag makes the next check report
            // OCSP_ERROR without reading the response.
            ocspRespSuccess = false;
        } finally {
            // The path, the certificate and the issuer are released whether or not the request
            // succeeded.
            ReleaseHelper.getInstance()
                    .release(certificates)
                    .release(certificate)
                    .release(issuerCert);
        }

        // The flag is tested first, so revokeInfoEntry is read only after the request completed;
        // an unknown certificate status is treated like a missing answer.
        if (!ocspRespSuccess || revokeInfoEntry.getCertStatus() == RevokeInfoEntry.CERT_STATUS_UNKNOWN) {
            log.info("ocsp error, no ocsp response or verify fail");
            Validity validity = Validity.builder()
                    .state(VERIFY_SIGNEDDATA_FAILED)
                    .faultReason(FaultReason.builder()
                            .code(PDFFaultReasonEnum.OCSP_ERROR.getCode())
                            .desc(PDFFaultReasonEnum.OCSP_ERROR.getDescription())
                            .build()).build();

            signFieldInfo.setValidity(validity);//添加
            return signFieldInfo;
        }

        //是否获取到吊销信息,并且证书状态为已吊销
        if (revokeInfoEntry != null && revokeInfoEntry.getCertStatus() == RevokeInfoEntry.CERT_STATUS_REVOKE) {
            //签名有可靠时间,证书吊销时间
            Date validTime = signFieldInfo.getSignInfo().getTsaTime() != null? signFieldInfo.getSignInfo().getTsaTime(): signFieldInfo.getSignInfo().getSigningTime(); // 签名可信时间（时间戳时间、签名时间）

            //签名时间晚于证书撤销时间时:代表证书已被吊销
            if (validTime.after(revokeInfoEntry.getRevokeInfo().getTime())) {
                Validity validity = Validity.builder()
                        .state(VERIFY_SIGNEDDATA_FAILED)
                        .faultReason(FaultReason.builder()
                                .code(PDFFaultReasonEnum.CERT_REVOKE.getCode())
                                .desc(PDFFaultReasonEnum.CERT_REVOKE.getDescription())
                                .build()).build();

                signFieldInfo.setValidity(validity);//添加
                return signFieldInfo;
            }
        }
        return signFieldInfo;
    }

    /**
     * Fails the field with CERT_PATH_NO_TRUST when no certificate path can be built for the
     * signing certificate or the path has fewer than two entries; otherwise the field's Validity
     * is left untouched.
     */
    private static SignFieldInfo verifyCertPath(ISignatureVerifier iSignatureVerifier,
                                                         SignFieldInfo signFieldInfo ) {
        Certificate cert = null;
        // Starts as an empty array, so when buildCertPath throws, the length check below also sees
        // fewer than two entries.
        Certificate[] certificates = new Certificate[0];
        try {
            String certContent = signFieldInfo.getCertContent();
            //1、构造验证证书
            cert = new Certificate(certContent);

            log.debug(certContent);

            //2、构建证书链
            log.info("build certificate path");

            boolean verify = true; //验证流程是否正常进行完
            try {
                certificates = cert.buildCertPath();
            } catch (PkiException e) {
                // Path-building errors are turned into a failed field instead of an exception.
                log.error("not a suit root");
                verify = false;
            }

            // 3、校验证书链长度
            log.info("check length of the certificate path >= 2");
            if (certificates == null || certificates.length < 2) {
                log.error("the certificate path length < 2");
                verify = false;
            }

            // State changes only on failure; a successful path keeps the Validity set by the
            // earlier stages.
            if (!verify) {
                Validity validity = Validity.builder()
                        .faultReason(FaultReason.builder()
                                .code(PDFFaultReasonEnum.CERT_PATH_NO_TRUST.getCode())
                                .desc(PDFFaultReasonEnum.CERT_PATH_NO_TRUST.getDescription())
                                .build())
                        .state(VERIFY_SIGNEDDATA_FAILED)
                        .build();

                signFieldInfo.setValidity(validity);
            }
        } catch (PkiException e) {
            // A PkiException reaching here can only come from constructing the certificate, since
            // path errors are caught above; it aborts the whole verification.
            log.error(e.getMessage(), e);
            throw new RuntimeException("验证PDF异常");
        } finally {
            ReleaseHelper.getInstance()
                    .release(certificates)
                    .release(cert);
        }
        return signFieldInfo;
    }


    /**
     * Picks the trusted time, which is a valid timestamp if there is one and otherwise the signing
     * date. The field fails when there is no trusted time or when that time falls after the
     * certificate's validity end.
     */
    private static SignFieldInfo verifySignTime(ISignatureVerifier iSignatureVerifier,
                                                         SignFieldInfo signFieldInfo) {
        Date validTime = null;

        try {
            // A timestamp is used only when present and valid; otherwise timeStampDate is null.
            Date timeStampDate = iSignatureVerifier.hasTimeStamp()
                    && iSignatureVerifier.isTimeStampVaild() ? iSignatureVerifier.getTimeStampDate(): null;
            // Stored even when null, because verifyRevoke later picks the timestamp over the
            // signing time by testing this value.
            signFieldInfo.getSignInfo().setTsaTime(timeStampDate);
            validTime = timeStampDate != null? timeStampDate: iSignatureVerifier.getSignDate();

            log.info("签名时间戳:" + validTime);
        } catch (BelrerixPDFBoxException e) {
            // Only logged: validTime stays null, so the field fails below with
            // SIGNATURE_NON_SING_TIME rather than aborting.
            log.error("获取可信时间戳失败");
        } catch (PkiException e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException("验证PDF异常");
        }

        String certContent = signFieldInfo.getCertContent();
        Certificate certificate = null;
        Date validityEnd = null;
        try{
            certificate = new Certificate(certContent);
            // Only the end of the validity period is checked; a time before the start date is not
            // tested here.
            validityEnd = certificate.getValidityEnd();// 证书结束有效期
        } catch (PkiException e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException("验证PDF异常：证书构造" + e.getMessage());
        }finally {
            ReleaseHelper.getInstance()
                    .release(certificate);
        }


        //1.签名时间和签名时间戳都为空，提示签名不可信
        if (validTime == null) {
            // Reached when the timestamp and signing date are both null or could not be read.
            Validity validity = Validity.builder()
                    .state(VERIFY_SIGNEDDATA_FAILED)
                    .faultReason(FaultReason.builder()
                            .code(PDFFaultReasonEnum.SIGNATURE_NON_SING_TIME.getCode())
                            .desc(PDFFaultReasonEnum.SIGNATURE_NON_SING_TIME.getDescription())
                            .build()).build();

            signFieldInfo.setValidity(validity);//添加
        } else if (validTime != null && validTime.after(validityEnd)) { // 2. 签名时间或者签名时间戳，在证书过期时间之后的
            Validity validity = Validity.builder()
                    .state(VERIFY_SIGNEDDATA_FAILED)
                    .faultReason(FaultReason.builder()
                            .code(PDFFaultReasonEnum.CERT_OUT_OF_DATE.getCode())
                            .desc(PDFFaultReasonEnum.CERT_OUT_OF_DATE.getDescription())
                            .build()).build();

            signFieldInfo.setValidity(validity);//添加
        } // else 仅在签名时间或者签名时间戳时间存在，且两个时间都在证书有效期时间内为真，允许证书过期

        return signFieldInfo;
    }

    /**
     * 验证签名
     * @param iSignatureVerifier 签名验证接口
     * @param signerNum 签名顺序
     */
    private static SignFieldInfo verfifyPDFSignedData(ISignatureVerifier iSignatureVerifier,
                                                                int signerNum) {

        // Declared outside the try so the finally block can release it; it stays null when the
        // signed-data check fails.
        Certificate certificate = null;

        try {
            //1、验证签名（验证签名原文）
            int verifySign = iSignatureVerifier.verifySignature(signerNum, 1);
            log.info("中间件验签结果:" + verifySign);

            //构造验签结果对象
            Validity validity = verifySign == 1
                    ? Validity.builder()
                    .state(VERIFY_SIGNEDDATA_SUCCESS)
                    .build()
                    : Validity.builder()
                    .state(VERIFY_SIGNEDDATA_FAILED)
                    .faultReason(FaultReason.builder()
                            .code(PDFFaultReasonEnum.SIGNATURE_VALID_FAIL.getCode())
                            .desc(PDFFaultReasonEnum.SIGNATURE_VALID_FAIL.getDescription())
                            .build())
                    .build();

            // 获取签名者、时间、域名
            String signName = iSignatureVerifier.getSignName();
            Date signDate = iSignatureVerifier.getSignDate();
            log.info("签名者名字:" + signName);
            log.info("签名日期:" + signDate);

            //构造签名信息
            SignInfo signInfo = SignInfo.builder() // 签名信息
                    .signer(signName) // 签名者
                    .signingTime(signDate) // 签名时间
                    .tsaTime(null) // 签名时间戳
                    .build();

            // The field name is read by signer number, while signer, date, location, reason and
            // hash algorithm are read through calls that take no number.
            String signedFieldName = iSignatureVerifier.getSignedFieldName(signerNum); // 签名域

            // 获取签名明细
            log.info("签名域:" + signedFieldName);
            log.info("验证签名:" + (validity.getState() == VERIFY_SIGNEDDATA_SUCCESS? "成功" : "失败"));
            log.info("签名地点:" + iSignatureVerifier.getLocation());
            log.info("签名理由:" + iSignatureVerifier.getReason());
            log.info("签名Hash算法:" + iSignatureVerifier.getHashAlgorithm());

            /** 获取证书 */
            String signCert = null;
            // A failed check leaves signCert null, so certContent becomes the empty string; the
            // later stages run only on success and so never receive that empty value.
            if (validity.getState() == VERIFY_SIGNEDDATA_SUCCESS) { // 仅在成功时，获取证书
                signCert = iSignatureVerifier.getSignCert();  // 获取签名证书
                log.info("签名证书:" + signCert);

                // Parsed here only to log the subject and issuer CN; a PkiException while parsing
                // aborts the verification as a RuntimeException.
                certificate = new Certificate(signCert);
                log.info("签名证书CN项:" + certificate.getSubjectCN());
                log.info("颁发者CN项:" + certificate.getIssuerCN());
            }

            //构造单个签名结果对象
            return SignFieldInfo.builder()
                    .validity(validity) // 验签结果
                    .signInfo(signInfo) // 签名信息
                    .signFieldName(signedFieldName) // 签名域名称
                    .certContent(Util.IsEmpty(signCert) ? "" : signCert.replaceAll("\r\n","")) //签名证书
                    .build();
        } catch (IOException | PkiException | BelrerixPDFBoxException e) {
            // Checked failures become a RuntimeException that keeps the cause; verifyPDFSign
            // catches it and converts it to VerifyException.
            log.error(e.getMessage(), e);
            throw new RuntimeException("验证PDF异常", e);
        }finally {
            ReleaseHelper.getInstance()
                    .release(certificate);
        }
    }

}
