/*
 * Signs through an external signing service reached with AdvanceSignClient, using a certificate ID
 * and an optional server URL from UserKeyEntry. The digest is computed locally from the
 * certificate key, with the SM2 Z value first for SM2 keys, and only that digest is sent for
 * signing. The returned signature is verified against the same public key over the raw data before
 * it is returned. Service errors become PkiExceptions that include the service's description and
 * code, and native objects are released in every case.
 */
package net.belrerix.entity.netcasvs.signable;

import cn.com.jit.new_vstk.AdvanceSignClient;
import cn.com.jit.new_vstk.Bean.SignResult;
import cn.com.jit.new_vstk.config.NewConfig;
import cn.com.jit.new_vstk.exception.NewCSSException;

import java.text.MessageFormat;
import java.util.Arrays;

import net.belrerix.entity.netcasvs.UserKeyEntry;
import net.belrerix.pki.Certificate;
import net.belrerix.pki.Hash;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.PublicKey;
import net.belrerix.pki.Signature;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Signable;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.util.ReleaseHelper;
import net.belrerix.util.Util;

public class JDZYSignable implements Signable {

    private UserKeyEntry userKeyEntry;

    private X509Certificate x509Certificate;

    /**
     * Prefix for the messages of PkiExceptions thrown inside sign.
     */
    public static final String JDZY_ERROR = "JDZY error:";


    @Override
    public byte[] sign(AlgorithmIdentifier belrerixAlgorithmIdentifier, byte[] data, int offset, int length) throws PkiException {

        // The entry and its certificate ID are checked before any client is created or any hashing
        // is done.
        if (this.userKeyEntry == null) {
            throw new PkiException(JDZY_ERROR + "the JDZY UserKeyEntry is null");
        }
        String certId = this.userKeyEntry.getJDZYCertId();

        if (Util.IsEmpty(certId)) {
            throw new PkiException(JDZY_ERROR + "the JDZY UserKey certId is blank");
        }

        // Optional. It overrides the configured server only when it is not empty.
        String jdzyServerUrl = this.userKeyEntry.getJDZYServerUrl();


        data = Arrays.copyOfRange(data, offset, offset + length);

        SignResult response = null;
        Certificate certificate = null;
        PublicKey publicKey = null;
        Hash hash = null;
        byte[] signatureValue = null;
        Signature jdzySignature = null;


        try {

            // A new client is built on each call and reads its settings from the
            // cssconfig.properties resource.
            AdvanceSignClient client = new AdvanceSignClient("cssconfig.properties");
            NewConfig config = client.getConfig();
            certificate = new Certificate(this.x509Certificate.derEncode());
            publicKey = certificate.getPublicKey(2);
            if (publicKey == null) {
                throw new PkiException(JDZY_ERROR + "the cert public key is null");
            }

            // Each branch sets three values together: the digest name in the client config, the
            // local Hash algorithm code, and the signature method code used for verification.
            // Changing one without the others makes verification fail.
            int signMethod = 0;
            if (publicKey.isSM2()) {
                config.setDigestAlg("SM3");
                hash = new Hash(28672);
                // The Z value is computed with the same algorithm code as the digest and is hashed
                // before the data.
                byte[] z = publicKey.ComputeSM2Z(28672);
                hash.update(z);
                signMethod = 25;
            } else {
                config.setDigestAlg("SHA256");
                hash = new Hash(16384);
                signMethod = 4;
            }

            hash.update(data);
            byte[] hashData = hash.doFinal();


            if (!Util.IsEmpty(jdzyServerUrl)) {
                config.setServerURL(jdzyServerUrl);
            }
            // The service signs the precomputed digest under the given certificate ID. The raw
            // data never leaves this method.
            response = client.p1DigestSign(hashData, certId);


            if (response == null) {
                throw new PkiException(JDZY_ERROR + "rpc error, JDZY response is null");
            }

            signatureValue = response.getSignData();


            // 用证书公钥校验返回的签名值，确认与证书匹配
            jdzySignature = new Signature(signMethod, publicKey);
            // Verification is fed the raw data, not hashData, with the method code chosen in the
            // key-type branch.
            jdzySignature.update(data);

            if(!jdzySignature.verify(signatureValue)){
                throw new PkiException(JDZY_ERROR + "rpc error, certificate not match");
            }
            return signatureValue;

        }catch (NewCSSException e){
            // Service exceptions keep their own description and code in the message, and the
            // original exception is kept as the cause.
            throw new PkiException(MessageFormat.format("JDZY error:rpc error: {0} , rpc error code: {1}",
                    e.getDescription(), e.getCode()), e);

        } catch (Exception e) {
            // This handler also catches the PkiExceptions thrown above for a null key, a null
            // response or a mismatch. They are rewrapped, so their message carries the prefix
            // twice.
            throw new PkiException(JDZY_ERROR + "rpc error: " + e.getMessage(), e);
        } finally {
            // Runs on every path, releasing the native objects that were created before a failure.
            ReleaseHelper.getInstance()
                    .release(jdzySignature)
                    .release(publicKey)
                    .release(hash)
                    .release(certificate);
        }
    }

    /**
     * <pre>
     * 构建一个新的JDZYSignable的实例.
     * </pre>
     *
     * @param userKeyEntry 本Signable的密钥信息
     * @param x509Certificate 原证书
     */
    public JDZYSignable(X509Certificate x509Certificate, UserKeyEntry userKeyEntry) {

        // Stores both values without validation. A null entry is reported only when sign is
        // called.
        this.x509Certificate = x509Certificate;
        this.userKeyEntry = userKeyEntry;
    }

}
