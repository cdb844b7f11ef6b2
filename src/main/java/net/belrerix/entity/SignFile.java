/*
 * Describes where the signing certificate and key come from, chosen by which constructor is used:
 * a device identified by certificate encoding, a JKS or PKCS#12 keystore stream, or an already
 * built net.belrerix.pki certificate. getSignCert resolves the source on first call and caches the
 * result in pkiSignCert. On the keystore path it can also fill chain, so getChain may return null
 * until getSignCert has run.
 */
package net.belrerix.entity;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;

import net.belrerix.pki.KeyPair;
import net.belrerix.pki.Util;
import net.belrerix.util.SignDataCache;

public class SignFile {

    public enum MediaType {
        DEVICE,
        KEYSTORE,
        PERSUDO;
    }

    /**
     * The strings are the type names passed to KeyStore.getInstance.
     */
    public enum KsType {
        JKS("jks"),
        PFX("pkcs12");

        private String type;

        KsType(String type) {
            this.type = type;
        }

    }

    private MediaType mediaType;

    private String certEncoding;

    private String devicePassword;

    /**
     * Consumed by KeyStore.load on the first getSignCert call and not closed here.
     */
    private InputStream ksIns;

    private KsType ksType;

    private String accessPassword;

    private String alias;

    private String keyPassword;

    private String hashAlgo;

    private Certificate[] chain;

    private net.belrerix.pki.Certificate pkiCert;

    private net.belrerix.pki.Certificate pkiSignCert;


    public SignFile(String certEncoding, String hashAlgo, String password, Certificate[] chain) {
        this.hashAlgo = hashAlgo;
        this.certEncoding = certEncoding;
        this.devicePassword = password;
        this.chain = chain;
        this.mediaType = MediaType.DEVICE;
    }

    public SignFile(net.belrerix.pki.Certificate cert, String hashAlgo, Certificate[] chain) {
        this.hashAlgo = hashAlgo;
        this.chain = chain;
        this.pkiCert = cert;
        this.mediaType = MediaType.PERSUDO;
    }

    public SignFile(InputStream is, KsType ksType, String accessPassword, String alias, String keyPassword, String hashAlgo, Certificate[] chain) {
        this.ksType = ksType;
        this.hashAlgo = hashAlgo;
        this.ksIns = is;
        this.accessPassword = accessPassword;
        this.alias = alias;
        this.keyPassword = keyPassword;
        this.chain = chain;
        this.mediaType = MediaType.KEYSTORE;
    }

    /**
     * @return 签名证书
     * @throws Exception 获取签名证书报错
     */
    public net.belrerix.pki.Certificate getSignCert() throws Exception {
        // Cached result; later calls skip loading, so the keystore stream is read only once.
        if(pkiSignCert != null) {
            return pkiSignCert;
        }
        KeyPair keyPair = null;
        try {
            if(mediaType.equals(MediaType.DEVICE)) {
                net.belrerix.pki.Certificate certTemp = new net.belrerix.pki.Certificate(this.certEncoding);
                SignDataCache signDataCache = SignDataCache.getInstance();
                // The hash name is turned into a code through HashAlgo.getCodeByType. A name
                // outside its table, such as "SHA-256", yields -1.
                SignConfiguration configuration = new SignConfiguration(this.certEncoding, null, "UTF-8", PKCS7Attributes.HashAlgo.getCodeByType(this.hashAlgo), this.devicePassword, 0x10000000, 0x2, false);
                // The certificate is looked up in the shared SignDataCache by the serial number
                // parsed from certEncoding.
                pkiSignCert = signDataCache.getCertificate(certTemp.getSerialNumber(), configuration, true);
            } else if(mediaType.equals(MediaType.KEYSTORE)) {
                KeyStore ks = KeyStore.getInstance(ksType.type);
                // A null access password is passed to load as null.
                char[] passCharArr = accessPassword == null ? null : accessPassword.toCharArray();
                ks.load(ksIns, passCharArr);
                keyPair = Util.getKeyPairFromKeyStore(ks, alias, keyPassword);
                pkiSignCert = new net.belrerix.pki.Certificate(ks.getCertificate(alias).getEncoded());
                pkiSignCert.setKeyPair(keyPair);
                // A chain supplied to the constructor wins; otherwise the keystore's chain for the
                // alias is used.
                if(this.chain == null) {
                    this.chain = ks.getCertificateChain(alias);
                }
            } else if(mediaType.equals(MediaType.PERSUDO)) {
                // The pseudo source simply hands back the certificate given to its constructor.
                pkiSignCert = pkiCert;
            }
        } finally {
            // Runs on success and failure alike; keyPair is non-null only on the keystore path.
            if(keyPair != null) {
                keyPair.free();
            }
        }

        // If the source produced null, nothing is cached and the next call tries again.
        return pkiSignCert;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public String getHashAlgo() {
        return hashAlgo;
    }

    public Certificate[] getChain() {
        return chain;
    }
}
