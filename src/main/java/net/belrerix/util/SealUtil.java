package net.belrerix.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.belrerix.entity.PdfPosition;
import net.belrerix.entity.netcasvs.CallbackSignableTypeEnum;
import net.belrerix.externalSignature.CallBackSignature;
import net.belrerix.pdfSign.ISignatureCreator;
import net.belrerix.pdfSign.ISignatureVerifier;
import net.belrerix.pdfSign.impl.SignatureCreatorImpl;
import net.belrerix.pdfSign.impl.SignatureVerifierImpl;
import net.belrerix.pki.Certificate;
import net.belrerix.pki.Freeable;
import net.belrerix.pki.PkiException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static wrappers around ISignatureCreator. The only state kept here is the certificate made by
 * setSignCert, which close frees. Every other call passes straight through.
 */
public class SealUtil {
    private static final Logger logger = LoggerFactory.getLogger(SealUtil.class);
    /**
     * Keyed by the creator's hashCode plus "cert", so there is one entry per creator. close looks
     * the entry up with the same key, so it must get the same creator that setSignCert got.
     */
    private static Map<String, Freeable> nonFreeableMap = new ConcurrentHashMap<>();

    public static ISignatureCreator getSignatureCreatorInstance(String pdfPath,String pwd) throws IOException {
        return new SignatureCreatorImpl(pdfPath, pwd);
    }

    /**
     * 设置签名证书，不设置辅助证书。证书对象在close时释放。
     * @param certEncoding 签名证书编码
     * @throws PkiException
     */
    public static void setSignCert(ISignatureCreator signatureCreator, String certEncoding) throws PkiException {
        Certificate certificate = new Certificate(certEncoding);
        signatureCreator.setSignCert(certificate, null, null);
        // The creator keeps using this certificate after this call returns. It is registered here
        // and freed only in close.
        nonFreeableMap.put(signatureCreator.hashCode() + "cert", certificate);
    }

    /**
     * 设置PDF时间戳服务的地址、用户名、密码和摘要算法。
     * @param url 时间戳服务器地址
     * @param user 时间戳服务认证的账号名
     * @param pwd 时间戳服务认证的账号密码
     * @param hashAlgo 请求时间戳时的摘要算法
     */
    public static void setTSAUrl(ISignatureCreator signatureCreator, String url, String user, String pwd, String hashAlgo) {
        signatureCreator.setTSAUrl(url, user, pwd, hashAlgo);
    }

    /**
     * 设置是否显示签名信息。
     * @param isVisiable 是否可见
     */
    public static void setSignVisiable(ISignatureCreator signatureCreator, boolean isVisiable) {
        signatureCreator.setSignVisiable(isVisiable);
    }

    /**
     * 设置签名理由。
     * @param reason 签名理由
     */
    public static void setReason(ISignatureCreator signatureCreator, String reason) {
        signatureCreator.setReason(reason);
    }

    /**
     * 设置签名人名称。
     * @param name 签名人名称
     */
    public static void setName(ISignatureCreator signatureCreator, String name) {
        signatureCreator.setName(name);
    }

    /**
     * 设置签名地点。
     * @param location 签名地点
     */
    public static void setLocation(ISignatureCreator signatureCreator, String location) {
        signatureCreator.setLocation(location);
    }

    /**
     * 获取PDF文档页数
     * @return 返回PDF 文档页数
     */
    public static int getPagesCount(ISignatureCreator signatureCreator) {
        return signatureCreator.getPagesCount();
    }

    /**
     * 设置签名证书和CA证书的CRL地址。
     * @param signCertUrl 签名证书的CRL地址
     * @param caCertUrl CA证书的CRL地址
     */
    public static void setCRLUrl(ISignatureCreator signatureCreator, String signCertUrl, String caCertUrl) {
        signatureCreator.setCRLUrl(signCertUrl, caCertUrl);
    }

    /**
     * 设置签名证书和CA证书的OCSP地址。
     * @param signCertOcspUrl 签名证书的OCSP地址
     * @param caCertOcspUrl CA证书的OCSP地址
     */
    public static void setOcspUrl(ISignatureCreator signatureCreator, String signCertOcspUrl, String caCertOcspUrl) {
        signatureCreator.setOcspUrl(signCertOcspUrl, caCertOcspUrl);
    }

    /**
     * 设置签名是否带证书验证信息(CRL或OCSP)。
     * @param revInfoIncludeFlag 为true表示带验证信息，为false表示不带。
     */
    public static void setRevInfoIncludeFlag(ISignatureCreator signatureCreator,boolean revInfoIncludeFlag) {
        signatureCreator.setRevInfoIncludeFlag(revInfoIncludeFlag);
    }

    /**
     * 释放ISignatureCreator和证书对象
     * @throws IOException
     */
    public static void close(ISignatureCreator signatureCreator) throws IOException {
        // Removed before freeing so the map never holds a freed certificate. If setSignCert was
        // never called, nothing is found and only the creator is closed.
        Freeable freeable = nonFreeableMap.remove(signatureCreator.hashCode() + "cert");
        if (freeable != null) {
            freeable.free();
        }
        signatureCreator.close();
    }

    /**
     * 获取关键字位置
     * @param keyword 文档中关键字
     * @param pageNum 该关键字位于文档中的第几页
     * @return PdfPosition 关键字定位信息列表
     * @throws IOException
     */
    public static List<PdfPosition> getKWPosList(ISignatureCreator signatureCreator, String keyword, int pageNum) throws IOException {
        return signatureCreator.getKWPosList(keyword, pageNum);
    }

    /**
     * 获取关键字位置
     * @param keyword 文档中关键字
     * @return PdfPosition 关键字定位信息列表
     * @throws IOException
     */
    public static List<PdfPosition> getKWPosList(ISignatureCreator signatureCreator, String keyword) throws IOException {
        return signatureCreator.getKWPosList(keyword);
    }

    /**
     * 定位签章，保存签名后的文件到指定路径。签章在异步线程中执行，签名值通过返回的Yielder提供。
     *
     * @param timeoutSec 等待签名值的超时时间，单位秒
     * @param hashAlgo 摘要算法
     * @param savePath 签名后的保存文件路径
     * @param pageNum 印章放置在哪一页
     * @param xPos 印章在PDF中的定位坐标X轴值
     * @param yPos 印章在PDF中的定位坐标Y轴值
     * @param width 印章的宽
     * @param height 印章的高
     * @param imageByte 印章图像数据
     * @return 用于获取待签名摘要并提供签名值的Yielder
     * @throws Exception
     */
    public static Yielder sealPosition(ISignatureCreator signatureCreator, int timeoutSec, int hashAlgo, String savePath, int pageNum, int xPos, int yPos, int width, int height, byte[] imageByte) throws Exception {
        //为了java侧提供签名值不阻塞ISignatureCreator对象下次调用，用该对象来完成java异步调用
        Yielder yielder = new Yielder(timeoutSec);
        // Runs on the common ForkJoinPool. The callback below holds that thread until the caller
        // supplies a signature through the Yielder. This method returns first, so the caller can
        // read the hash and sign it meanwhile.
        CompletableFuture.runAsync(() -> {
            try {
                signatureCreator.sealPosition(savePath, pageNum, xPos, yPos, width, height, imageByte, new CallBackSignature(
                        (bytes) -> {
                            logger.debug("executor计算设置hash");
                            // The hash must be published before waiting, or the caller has nothing
                            // to sign while this thread waits for its signature.
                            yielder.setHashValue(bytes);
                            logger.debug("executor等待p1签名值");
                            return yielder.getSignature();
                        }, CallbackSignableTypeEnum.CALLBACK_SIGNABLE_TYPE_HASH, hashAlgo
                ));
                //签印完成后，通知java侧异步线程，避免java侧线程一直等待
                yielder.setTaskSuccess();
            } catch (Exception e) {
                // Exceptions never leave the async task. Marking the Yielder failed is the only
                // way the caller learns of the failure instead of waiting. Only the message is
                // logged, not the stack trace.
                yielder.setTaskFaild();
                logger.error(e.getMessage());
            }
        });
        // Returns at once, usually before the hash is ready. The signed file is complete at
        // savePath only once the task is marked successful.
        return yielder;
    }

    /**
     * 域签章，保存签名后的文件到指定路径。签章在异步线程中执行，签名值通过返回的Yielder提供。
     *
     * @param timeoutSec 等待签名值的超时时间，单位秒
     * @param hashAlgo 摘要算法
     * @param savePath 签名后的保存文件路径
     * @param fieldName 从其名字获得签章域，印章放置在签章域内。
     * @param imageByte 印章图像数据
     * @return 用于获取待签名摘要并提供签名值的Yielder
     * @throws Exception
     */
    public static Yielder sealField(ISignatureCreator signatureCreator, int timeoutSec, int hashAlgo, String savePath, String fieldName, byte[] imageByte) throws Exception {
        Yielder yielder = new Yielder(timeoutSec);
        // Same async pattern as sealPosition. The callback publishes the hash, then blocks for the
        // signature, and success or failure reaches the caller only through the Yielder.
        CompletableFuture.runAsync(() -> {
            try {
                signatureCreator.sealField(savePath, fieldName, imageByte, new CallBackSignature(
                        (bytes) -> {
                            yielder.setHashValue(bytes);
                            return yielder.getSignature();
                        }, CallbackSignableTypeEnum.CALLBACK_SIGNABLE_TYPE_HASH, hashAlgo
                ));
                yielder.setTaskSuccess();
            } catch (Exception e) {
                yielder.setTaskFaild();
                logger.error(e.getMessage());
            }
        });
        return yielder;
    }

    /**
     * 空签名域设置，将设置签名域后的文件写入输出流。
     *
     * @param saveOS 保存文件的输出流
     * @param fieldName 签名域名称
     * @param pageNum 签名域所在页
     * @param xPos 签名域X轴坐标
     * @param yPos 签名域Y轴坐标
     * @param width 签名域的宽
     * @param height 签名域的高
     * @throws IOException
     */
    public static void setEmptySignatureField(ISignatureCreator signatureCreator, OutputStream saveOS, String fieldName, int pageNum, int xPos, int yPos, int width, int height) throws IOException {
        signatureCreator.setEmptySignatureField(saveOS, fieldName, pageNum, xPos, yPos, width, height);
    }

    public static ISignatureVerifier getSignatureVerifierInstance(String pdfPath,String pwd) throws IOException {
        return new SignatureVerifierImpl(pdfPath, pwd);
    }
}
