/*
 * Signs by handing work to a caller-supplied function, with the mode fixed at construction. In
 * content mode the sliced raw bytes go straight to the callback. In hash mode the bytes are hashed
 * locally with the configured algorithm code, with the SM2 Z value of the certificate key hashed
 * first when that key is SM2, and only the digest goes to the callback. A null callback result is
 * rejected. The native certificate, key and hash objects are released in a finally block.
 */
package net.belrerix.entity.netcasvs.signable;

import java.util.Arrays;
import java.util.function.Function;

import net.belrerix.entity.netcasvs.CallbackSignableTypeEnum;
import net.belrerix.pki.Base64;
import net.belrerix.pki.Certificate;
import net.belrerix.pki.Hash;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.PublicKey;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Signable;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.util.ReleaseHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 *                 回调接口需要使用的Signable的实现，根据回调是对原文的签名还是对Hash结果的签名分为如下两种模式:
 *                 1、对原文进行签名，原文直接交给回调接口
 *                 2、对哈希结果进行签名，先按证书公钥计算哈希（SM2时包含Z值），再交给回调接口
 * </pre>
 */
public class CallbackSignable implements Signable {

    private final Logger logger = LoggerFactory.getLogger(CallbackSignable.class);

    /**
     * <pre>
     * 回调接口的实例对象，
     *                 按回调接口类型接收原文或哈希结果，返回签名值
     * </pre>
     */
    private final Function<byte[], byte[]> signCallback;

    /**
     * Algorithm code passed both to Hash and to ComputeSM2Z, so the Z value and the digest use the
     * same algorithm. Content mode never reads it.
     */
    private final int expectedBelrerixHashAlgo;

    /**
     * <pre>
     * 回调接口类型：签名原文或签名哈希
     * </pre>
     */
    private final CallbackSignableTypeEnum callbackSignableTypeEnum;

    /**
     * Read only in hash mode, to find the public key type and the SM2 Z value.
     */
    private X509Certificate x509Certificate;

    public static final String CALLBACK_ERROR = "callback error:";

    /**
     * The algorithm identifier is only logged here. The digest algorithm comes from
     * expectedBelrerixHashAlgo instead.
     */
    @Override
    public byte[] sign(AlgorithmIdentifier belrerixAlgorithmIdentifier, byte[] data, int offset, int length)
            throws PkiException {

        // Limits signing to bytes offset..offset+length of the caller's array.
        data = Arrays.copyOfRange(data, offset, offset + length);
        Certificate certificate = null;
        PublicKey publicKey = null;
        Hash hash = null;
        byte[] signatureData = null;

        try {

            logger.debug("指定签章hash算法OID：{}", belrerixAlgorithmIdentifier.getOid());

            if (callbackSignableTypeEnum.equals(CallbackSignableTypeEnum.CALLBACK_SIGNABLE_TYPE_CONTENT)) {

                logger.debug("原文p1签名");
                // Debug logging only. Payloads under 1048576 bytes are logged in full, and a
                // payload of exactly 1048576 bytes or more is logged as a digest.
                if(logger.isDebugEnabled()){
                    // 原文过大时只记录其SHA256摘要
                    if (data.length < 1048576) {
                        logger.debug("origin:" + Base64.encode(1,data));
                    }else{
                        logger.debug("SHA256:" + Base64.encode(1,Hash.computeHash(16384, data)));
                    }

                }

                signatureData = signCallback.apply(data);
            } else if (callbackSignableTypeEnum.equals(CallbackSignableTypeEnum.CALLBACK_SIGNABLE_TYPE_HASH)) {

                logger.debug("Hash p1签名");
                // The certificate is rebuilt from its DER encoding to get a native PublicKey,
                // which both decides the SM2 branch and computes Z.
                certificate = new Certificate(x509Certificate.derEncode());
                publicKey = certificate.getPublicKey(2);
                if (publicKey == null) {
                    throw new PkiException(CALLBACK_ERROR + "the cert public key is null");
                }

                if (publicKey.isSM2()) {

                    // For SM2 the digest covers Z followed by the data. For other keys, the branch
                    // below, it covers the data alone.
                    hash = new Hash(this.expectedBelrerixHashAlgo);
                    byte[] z = publicKey.ComputeSM2Z(this.expectedBelrerixHashAlgo);
                    hash.update(z);
                } else {
                    hash = new Hash(this.expectedBelrerixHashAlgo);
                }

                hash.update(data);
                byte[] hashData = hash.doFinal();

                if (logger.isDebugEnabled()) {
                    logger.debug(Base64.encode(1,hashData));
                }

                // The callback receives only the digest, so it must return a signature over that
                // digest.
                signatureData = signCallback.apply(hashData);
            } else {

                // Any callback type other than the two handled modes is rejected before the
                // callback is invoked.
                throw new PkiException(CALLBACK_ERROR + "NOT A ACCEPTED CALLBACK TYPE");
            }

            // A null result from either mode is turned into a PkiException here rather than
            // returned.
            if (signatureData == null) {
                throw new PkiException(CALLBACK_ERROR + "pki error: callback return null");
            }
            return signatureData;

        } catch (PkiException e) {
            // PkiExceptions thrown above are rewrapped too, so messages carry the prefix twice.
            // Runtime exceptions thrown by the callback pass through unwrapped.
            throw new PkiException(CALLBACK_ERROR + "pki error: " + e.getMessage(), e);
        } finally {
            // In content mode all three references are still null when this runs.
            ReleaseHelper.getInstance()
                    .release(publicKey)
                    .release(hash)
                    .release(certificate);
        }
    }

    /**
     * 构建一个回调接口实例对象
     *
     * @param signCallback             回调接口
     * @param expectedBelrerixHashAlgo    哈希算法
     * @param callbackSignableTypeEnum 签名类型
     * @param x509Certificate          签名证书
     */
    public CallbackSignable(Function<byte[], byte[]> signCallback, int expectedBelrerixHashAlgo,
                            CallbackSignableTypeEnum callbackSignableTypeEnum, X509Certificate x509Certificate) {

        // Stored as given, with no checks. A hash-mode instance needs a non-null certificate,
        // because hash mode reads it.
        this.signCallback = signCallback;
        this.expectedBelrerixHashAlgo = expectedBelrerixHashAlgo;
        this.callbackSignableTypeEnum = callbackSignableTypeEnum;
        this.x509Certificate = x509Certificate;
    }
}
