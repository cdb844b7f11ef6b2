/*
 * Produces a signature by sending the selected bytes to a remote NETCASVS service through
 * BelrerixSVSClient. The key index, sign method and protect code come from the UserKeyEntry given
 * at construction. The Base64 signature in the response is decoded and then checked locally
 * against the public key of the stored certificate. The value is returned only when it verifies,
 * and every failure surfaces as a PkiException whose message starts with the BelrerixSVS_ERROR
 * prefix.
 */
package net.belrerix.entity.netcasvs.signable;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import net.belrerix.entity.netcasvs.UserKeyEntry;
import net.belrerix.netcasvs.client.BelrerixSVSClient;
import net.belrerix.netcasvs.client.util.BelrerixSVSClientUtils;
import net.belrerix.netcasvs.protocol.bo.req.SignDataReq;
import net.belrerix.netcasvs.protocol.bo.resp.SignDataResp;
import net.belrerix.pki.Base64;
import net.belrerix.pki.Certificate;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.Signature;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Signable;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.util.ReleaseHelper;
import net.belrerix.util.Util;

import org.nutz.dao.util.Pojos;

/**
 * <pre>
 * 通过NETCASVS服务签名的Signable实现类.
 * </pre>
 */
public class BelrerixSVSSignable implements Signable {

    /**
     * <pre>
     * 用户在NETCASVS上对应的密钥信息对象.
     * </pre>
     */
    private UserKeyEntry userKeyEntry;


    /**
     * Used only after a successful response, to rebuild a Certificate whose public key checks the
     * returned signature.
     */
    private  X509Certificate certificate;

    /**
     * Prefix put in front of every PkiException message that sign raises.
     */
    public static final String BelrerixSVS_ERROR = "BelrerixSVS error:";

    @Override
    public byte[] sign(AlgorithmIdentifier belrerixAlgorithmIdentifier, byte[] data, int offset, int length)
        throws PkiException {


        SignDataReq req = new SignDataReq();
        // The slice offset..offset+length is copied once. The same bytes are then both
        // Base64-encoded for the request and fed to local verification, so the two always agree.
        data = Arrays.copyOfRange(data, offset, offset + length);

        // Neither the constructor nor sign checks the entry until this point, so a missing entry
        // shows up only when sign is called.
        if(this.userKeyEntry == null){
            throw new PkiException(BelrerixSVS_ERROR + " the NETCASVS UserKeyEntry is null");
        }

        int keyIndex = this.userKeyEntry.getKeyIndex();
        int signMethod = this.userKeyEntry.getSignMethod();
        String keyValueStr = this.userKeyEntry.getKeyValueStr();

        // The protect code must not be empty. It is UTF-8 encoded and then Base64-encoded by the
        // client utilities before being sent as keyValue.
        if (Util.IsEmpty(keyValueStr)) {
            throw new PkiException(BelrerixSVS_ERROR + " the NETCASVS UserKey ProtectCode is blank");
        }

        String keyValue = "";
        try {
            keyValue = BelrerixSVSClientUtils.base64Encode(keyValueStr.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java runtime must support, so this branch only wraps the
            // checked exception.
            throw new PkiException(BelrerixSVS_ERROR + e.getMessage(), e);

        }

        req.setSignMethod(signMethod);
        req.setKeyIndex(keyIndex);
        req.setKeyValue(keyValue);


        String originBase64 = Base64.encode(1,data);
        Pojos.log.info("origin:"+originBase64);

        req.setInData(originBase64);
        // The declared length is the length of the Base64 text, not the raw byte count.
        req.setInDataLen(originBase64.length());

        // A new client is created for each sign call. Any exception from the remote call is
        // rewrapped with the prefix, and the cause is kept.
        BelrerixSVSClient client = new BelrerixSVSClient();

        SignDataResp result = null;
        try {
            result = client.signData(req);
        } catch (Exception e) {
            throw new PkiException(BelrerixSVS_ERROR + e.getMessage(), e);
        }

        if(result == null){
            throw new PkiException(BelrerixSVS_ERROR + "rpc error, NETCASVS response is null");

        }else{
            int respValue = result.getRespValue();

            Pojos.log.info("NETCASVS response is :" + respValue);
            byte[] signatureValueDecode = null;
            // Only respValue 0 counts as success. Any other value is thrown with both its decimal
            // and octal forms, for example 10 gives "respValue:10,12".
            if(0 == respValue){
                String signedDataValue = result.getSignature();

                Pojos.log.info("P1 signature：" + signedDataValue);

                signatureValueDecode = Base64.decode(2,signedDataValue);
                Certificate cert = null;
                Signature sign = null;
                try {
                    cert = new Certificate(this.certificate.derEncode());
                    // 校验返回的签名值与证书公钥匹配
                    int certSignMethod = this.certificate.isRSA() ? 4 : 25;
                    // The verification method code depends only on whether the certificate is RSA.
                    // Verification runs over the same sliced data that was sent, so a signature
                    // from a different key never reaches the caller.
                    sign = new Signature(certSignMethod,cert.getPublicKey(2));
                    sign.update(data);
                    boolean isVerify = sign.verify(signatureValueDecode);

                    if (!isVerify) {
                        throw new PkiException(BelrerixSVS_ERROR + "rpc error,certificate not match");
                    }
                } finally {
                    // Runs on both success and failure, so the native Certificate and Signature
                    // objects are released even when verification throws.
                    ReleaseHelper.getInstance().release(sign).release(cert);
                }

                return signatureValueDecode;

            }else{
                throw new PkiException(BelrerixSVS_ERROR + "rpc error, respValue:" + respValue + "," + Integer.toString(respValue, 8));
            }
        }
    }

    /**
     * <pre>
     * 构建一个新的BelrerixSVSSignable的实例.
     * </pre>
     *
     * @param userKeyEntry 本Signable的密钥信息
     */
    public BelrerixSVSSignable(X509Certificate certificate, UserKeyEntry userKeyEntry) {

        // Both values are stored without checks. Problems surface only inside sign.
        this.userKeyEntry = userKeyEntry;
        this.certificate = certificate;
    }

}
