/*
 * Supplies the CMS builder with a signer whose value comes from caller code. createSignable wraps
 * the stored callback, its fixed hash code and the content-or-hash choice, together with the
 * signing certificate, in a CallbackSignable. All three settings are fixed at construction and
 * reused for every signature.
 */
package net.belrerix.externalSignature;

import java.util.function.Function;

import net.belrerix.entity.netcasvs.CallbackSignableTypeEnum;
import net.belrerix.entity.netcasvs.signable.CallbackSignable;
import net.belrerix.pki.encoding.asn1.pki.Signable;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

/**
 * 回调签名：由调用者的回调对原文或哈希结果签名
 */
public class CallBackSignature extends AbstractCMSSignature {

    private final Function<byte[], byte[]> signCallback;

    private final CallbackSignableTypeEnum callbackSignableTypeEnum;

    private final int hashAlgo;

    /**
     * @param signCallback             回调接口，接收原文或哈希结果，返回签名值
     * @param callbackSignableTypeEnum 回调类型
     * @param hashAlgo                 哈希模式下的哈希算法，如16384（SHA-256）、28672（SM3）
     */
    public CallBackSignature(Function<byte[], byte[]> signCallback, CallbackSignableTypeEnum callbackSignableTypeEnum,
                             int hashAlgo) {
        this.signCallback = signCallback;
        this.callbackSignableTypeEnum = callbackSignableTypeEnum;
        this.hashAlgo = hashAlgo;
    }

    @Override
    protected Signable createSignable(X509Certificate signCert, int signAlgo) {
        // The signAlgo derived from the certificate is ignored in favour of the hash code given at
        // construction, so the two can differ.
        return new CallbackSignable(signCallback, hashAlgo, callbackSignableTypeEnum, signCert);
    }
}
