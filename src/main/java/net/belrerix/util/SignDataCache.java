/*
 * Signs and verifies text with certificate settings read from a SignConfiguration, through one
 * shared instance. signInfo reads the configured certificate only to learn its serial number. It
 * then takes the certificate and key pair from a static cache keyed by that serial, so the key
 * pair is loaded once per serial. verifyInfo checks either the embedded or the detached original,
 * then requires the signer certificate's thumbprint to match the configured certificate. It loads
 * that certificate fresh and frees it afterwards. Cache entries are created and filled only inside
 * the synchronized initCacheArgs.
 */
package net.belrerix.util;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.belrerix.entity.SignConfiguration;
import net.belrerix.exception.BELRERIXException;
import net.belrerix.pki.Base64;
import net.belrerix.pki.Certificate;
import net.belrerix.pki.KeyPair;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.SignedData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignDataCache {

    private static Logger log4j = LoggerFactory.getLogger(SignDataCache.class);

    /**
     * Lazily created by getInstance; the synchronized getter means concurrent first calls still
     * produce a single instance.
     */
    private static SignDataCache signData = null;

    private SignDataCache() {
    }

    /**
     * 获取签名工具类实例
     */
    public static synchronized SignDataCache getInstance() {
        if (signData == null) {
            signData = new SignDataCache();
        }
        return signData;
    }


    /**
     * Maps a key (the certificate serial number from signInfo) to an entry holding "cert" and,
     * once a signing call has needed it, "keypair". Entries are never removed, and the objects in
     * them are shared by every caller using that key.
     */
    private static Map<String, Map<String, Object>> cacheArgs = null;

    /**
     * 数据签名
     *
     * @param configuration 配置项
     * @param info:         需要签名的内容
     * @return Base64编码的签名值
     * @throws Exception
     */
    public String signInfo(SignConfiguration configuration, String info) throws Exception {
        // Both checks run before any native object is created, so invalid input leaves nothing to
        // free.
        if (configuration == null) {
            throw new IllegalArgumentException("配置项为空");
        }
        if (Util.IsEmpty(info)) {
            throw new IllegalArgumentException("签名的内容为空");
        }
        Certificate cert = null;
        SignedData signedData = null;
        byte[] signedBytes = null;
        String signedStr = null;
        boolean isSign = true;
        try {
            // Built in signing mode; the finally block frees it on every path, including the
            // configuration errors thrown below.
            signedData = new SignedData(isSign);

            Boolean isNotHasSource = (Boolean) configuration.getConf("HSM_sign_isHasNoSource");
            if (isNotHasSource == null) {
                throw new IllegalArgumentException("没有设置是否包含原文属性");
            }
            // A true value marks the signature as detached, so the output carries no copy of the
            // original; verifyInfo must be given the same setting.
            signedData.setDetached(isNotHasSource);

            // 先读取配置中的证书得到序列号，再以序列号为key从缓存获取证书
            String serialNumber = null;
            Certificate tempCert = null;
            // This certificate serves only to read the serial number and is freed at once. The
            // cached copy obtained next is the one handed to the signer.
            try {
                tempCert = getCertificate(configuration);
                serialNumber = tempCert.getSerialNumber();
            } catch (Exception e) {
                // Load failures are logged, not thrown, so serialNumber stays null and the
                // following lookup uses null as the HashMap key.
                log4j.error(e.getMessage(), e);
            } finally {
                if (tempCert != null)
                    tempCert.free();
            }
            // Passing isSign = true also makes initCacheArgs load and cache the key pair. The
            // returned certificate belongs to the cache and is therefore not freed here.
            cert = getCertificate(serialNumber, configuration, isSign);
            log4j.debug("signedData.setSignCertificate(cert, null) before , print cert:" + cert);
            if (cert != null) {
                log4j.debug("cert is:" + Base64.encode(1, cert.derEncode()));
            }
            signedData.setSignCertificate(cert, null);
            String charset = (String) configuration.getConf("HSM_charset");
            if (Util.IsEmpty(charset)) {
                throw new IllegalArgumentException("没有设置加密字符集");
            }
            Integer algo = (Integer) configuration.getConf("HSM_sign_algorithm");
            if (algo == null) {
                throw new IllegalArgumentException("没有设置签名算法");
            }
            // The first argument is passed as 0 and only the configured algorithm varies.
            signedData.setSignAlgorithm(0, algo);
            // Optional; when absent, SignedData keeps its own default.
            Integer includeCertOption = (Integer) configuration.getConf("HSM_sign_includeCertOption");// 签名值是否包含签名证书
            if (includeCertOption != null) {
                signedData.setIncludeCertOption(includeCertOption);
            }
            // The same HSM_charset must be used when verifying, because verifyInfo compares bytes,
            // not strings.
            byte[] bMessage = info.getBytes(charset);
            signedBytes = signedData.sign(bMessage);
            // A null or empty result is treated as failure even when sign() did not throw.
            if (signedBytes == null || signedBytes.length == 0) {
                throw new Exception("签名结果为空,签名失败");
            }
            signedStr = Base64.encode(1, signedBytes);
            return signedStr;
        } finally {
            if (signedData != null) {
                signedData.free();
            }
        }
    }

    /**
     * 数据验签
     *
     * @param configuration 配置项
     * @param signInfo：    签名值
     * @param original：    原文
     * @return 验签通过返回true
     * @throws Exception
     */
    public boolean verifyInfo(SignConfiguration configuration, String signInfo, String original) throws Exception {
        // Every mismatch throws instead of returning false, so this value only turns true once all
        // checks have passed.
        boolean result = false;
        if (configuration == null) {
            throw new IllegalArgumentException("配置项为空");
        }
        if (Util.IsEmpty(signInfo)) {
            throw new IllegalArgumentException("签名值为空!");
        }
        if (Util.IsEmpty(original)) {
            throw new IllegalArgumentException("原文为空!");
        }
        Certificate cert = null;
        Certificate signCert = null;
        SignedData signedData = null;
        boolean isSign = false;
        try {
            Boolean isNotHasSource = (Boolean) configuration.getConf("HSM_sign_isHasNoSource");
            if (isNotHasSource == null) {
                throw new IllegalArgumentException("没有设置是否包含原文属性");
            }
            String charset = (String) configuration.getConf("HSM_charset");
            if (Util.IsEmpty(charset)) {
                throw new IllegalArgumentException("没有设置加密字符集");
            }

            // The signature arrives Base64 text and is decoded here; the original is encoded with
            // the configured charset for the comparison.
            byte[] message = original.getBytes(charset);
            byte[] bSignature = Base64.decode(0, signInfo);
            signedData = new SignedData(isSign);
            // Attached case: the verifyInit/verifyUpdate/verifyFinal sequence checks the signature
            // and returns the original embedded in it.
            if (!isNotHasSource) {
                byte[] originalBytes = null;
                signedData.verifyInit();
                originalBytes = signedData.verifyUpdate(bSignature);
                signedData.verifyFinal();
                // 比较原文，如果修改过原文的话，比较会失败
                int o_len = originalBytes.length;
                // A length check first, then byte by byte; for example, "ab" signed and "abc"
                // given fails here on length 2 versus 3.
                if (o_len != message.length) {
                    throw new PkiException("原文与签名信息不匹配!");
                } else {
                    for (int i = 0; i < o_len; i++) {
                        if (originalBytes[i] != message[i]) {
                            throw new PkiException("原文与签名信息不匹配!");
                        }
                    }
                }
            } else {
                // Detached case: the caller's original is supplied together with the signature,
                // since the signature does not contain it.
                if (!signedData.detachedVerify(message, bSignature)) {
                    throw new PkiException("原文与签名信息不匹配!");
                }
            }

            // Index 0 is the first signer; only that signer is checked.
            signCert = signedData.getSignCertificate(0);// 获取签名证书
            if (signCert == null) {
                throw new PkiException("获取签名证书失败!");
            }
            // Loaded fresh rather than from the cache, so it is owned here and freed in the
            // finally block.
            cert = getCertificate(configuration);
            // Both thumbprints use the same algorithm argument and hex encoding, so equal strings
            // mean the signature was made with the configured certificate.
            String signCertThumbprint = HexUtils.encode(false, signCert.computeThumbprint(16384));
            String certThumbprint = HexUtils.encode(false, cert.computeThumbprint(16384));
            //比较签名证书
            if (!signCertThumbprint.equals(certThumbprint)) {
                throw new PkiException("签名证书不匹配!");
            }
            result = true;
        } finally {
            // All three native objects are released whether verification succeeded or threw.
            if (signedData != null) {
                signedData.free();
            }
            if (cert != null) {
                cert.free();
            }
            if (signCert != null) {
                signCert.free();
            }
        }
        return result;
    }

    /**
     * 根据证书内容加载证书
     *
     * @param certContent 证书内容
     * @throws Exception
     */
    private Certificate loadByCertContent(String certContent) throws Exception {
        if (Util.IsEmpty(certContent)) {
            throw new IllegalArgumentException("证书内容为空");
        }
        Certificate cert = null;
        try {
            cert = new Certificate(certContent);
        } catch (Exception e) {
            // Any construction failure is wrapped so callers see one exception type, with the
            // cause kept.
            throw new BELRERIXException("证书构造失败", e);
        }
        return cert;
    }

    /**
     * 根据证书路径加载证书
     *
     * @param filePath 证书文件路径
     * @throws Exception
     */
    private Certificate loadByFilePath(String filePath) throws Exception {
        if (Util.IsEmpty(filePath)) {
            throw new IllegalArgumentException("证书路径为空");
        }
        Certificate cert = null;
        // inputStream2ByteArray closes the FileInputStream, so no separate close is needed here.
        byte[] in = inputStream2ByteArray(new FileInputStream(filePath));
        int len = in.length;
        cert = new Certificate(in,0,len);
        return cert;
    }

    /**
     * 流转字节数组，读取后关闭输入流
     *
     * @param is 输入流
     * @throws IOException
     */
    public static byte[] inputStream2ByteArray(InputStream is) throws IOException {
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            int i = -1;
            // Reads one byte per call until read() returns -1; the whole stream ends up in memory.
            while ((i = is.read()) != -1) {
                baos.write(i);
            }
            return baos.toByteArray();
        } finally {
            // The stream is closed even if reading throws, so it is the caller's stream that gets
            // closed.
            is.close();
            if (baos != null) {
                baos.close();
            }
        }
    }

    /**
     * 将证书和签名钥匙对进行缓存，可根据key重新获取证书和签名钥匙对
     *
     * @param keyPairKey：可以为证书序列号
     * @param configuration 配置项
     * @param sign 是否需要缓存签名钥匙对
     * @throws Exception
     */
    private synchronized void initCacheArgs(String keyPairKey, SignConfiguration configuration, boolean sign) throws Exception {
        // Created on first use; the synchronized method keeps two threads from each creating a
        // map.
        if (cacheArgs == null) {
            cacheArgs = new HashMap<String, Map<String, Object>>();
        }
        Map<String, Object> cacheArg = null;
        // The entry is stored before loading, so a failed certificate load leaves an empty entry
        // that the next call will try to fill again.
        if (!cacheArgs.containsKey(keyPairKey)) {
            cacheArg = new HashMap<String, Object>();
            cacheArgs.put(keyPairKey, cacheArg);
        } else {
            cacheArg = cacheArgs.get(keyPairKey);
        }
        // Once a key has a certificate, later calls reuse it and ignore whatever certificate their
        // configuration names.
        Certificate cert = (Certificate) cacheArg.get("cert");
        if (cert == null) {
            cert = getCertificate(configuration);
            cacheArg.put("cert", cert);
        }

        // 签名时才获取并缓存钥匙对
        if (sign && cacheArg.get("keypair") == null) {
            // The password may be null; only the flag and purpose are required.
            String pwd = (String) configuration.getConf("HSM_pwd");
            Integer flag = (Integer) configuration.getConf("HSM_flag");
            if (flag == null) {
                throw new IllegalArgumentException("没有设置证书获取方式");
            }
            Integer purpose = (Integer) configuration.getConf("HSM_sign_purpose");
            if (purpose == null) {
                throw new IllegalArgumentException("没有设置证书用途");
            }
            // The key pair comes from the cached certificate and is cached alongside it.
            KeyPair keypair = cert.getKeyPair(flag, purpose, pwd);
            cacheArg.put("keypair", keypair);
        }
    }

    /**
     * 通过key获取证书
     * @param keyPairKey：传入的是证书序列号
     * @param configuration 配置项
     * @param sign 是否需要缓存签名钥匙对
     * @throws Exception
     */
    public Certificate getCertificate(String keyPairKey, SignConfiguration configuration, boolean sign) throws Exception {
        // The entry is read after the synchronized fill returns, so the returned certificate is
        // the shared cached instance.
        initCacheArgs(keyPairKey, configuration, sign);
        Map<String, Object> cacheArg = cacheArgs.get(keyPairKey);
        return (Certificate) cacheArg.get("cert");
    }

    /**
     * 通过key获取签名钥匙对
     * @param keyPairKey：传入的是证书序列号
     * @param configuration 配置项
     * @param sign 是否需要缓存签名钥匙对
     * @throws Exception
     */
    public KeyPair getKeyPair(String keyPairKey, SignConfiguration configuration, boolean sign) throws Exception {
        initCacheArgs(keyPairKey, configuration, sign);
        Map<String, Object> cacheArg = cacheArgs.get(keyPairKey);
        // This is null if no call for this key has yet passed sign = true.
        return (KeyPair) cacheArg.get("keypair");
    }

    /**
     * 获取签名证书
     *
     * @param configuration 配置项
     * @throws Exception
     */
    private Certificate getCertificate(SignConfiguration configuration) throws Exception {
        Certificate cert = null;

        // Certificate content takes precedence; the file path is read only when the content is
        // empty.
        String certContent = (String) configuration.getConf("HSM_sign_certContent");
        // 根据证书内容加载证书
        if (!Util.IsEmpty(certContent)) {
            cert = loadByCertContent(certContent);
        } else {
            // An empty path makes loadByFilePath throw IllegalArgumentException.
            String filePath = (String) configuration.getConf("HSM_sign_certFilePath");
            // 根据证书路径加载证书
            cert = loadByFilePath(filePath);
        }

        // Each call returns a new certificate that the caller must free.
        if (cert == null) {
            throw new Exception("签名证书读取失败，获取签名证书为空");
        }

        return cert;
    }

}
