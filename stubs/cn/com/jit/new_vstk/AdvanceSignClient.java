/* Stand-in for the JIT signing server client (new_vstk), not the real one: the "server" is a PKCS#12 file named in cssconfig.properties (keys keystore and password; alias = cert id). */
package cn.com.jit.new_vstk;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Properties;

import cn.com.jit.new_vstk.Bean.SignResult;
import cn.com.jit.new_vstk.config.NewConfig;
import cn.com.jit.new_vstk.exception.NewCSSException;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.Util;

public class AdvanceSignClient {
    private final NewConfig config;

    public AdvanceSignClient(String configFile) throws NewCSSException {
        Properties properties = new Properties();
        try (InputStream is = new FileInputStream(configFile)) {
            properties.load(is);
        } catch (IOException e) {
            throw new NewCSSException("10001", "config file error: " + e.getMessage());
        }
        config = new NewConfig(properties);
    }

    public NewConfig getConfig() {
        return config;
    }

    /** Signs a digest computed with the config's digest algorithm by the key of the cert id. */
    public SignResult p1DigestSign(byte[] digest, String certId) throws NewCSSException {
        KeyStore ks;
        String password = config.getProperty("password");
        try (InputStream is = new FileInputStream(config.getProperty("keystore"))) {
            ks = KeyStore.getInstance("PKCS12", Util.BC);
            ks.load(is, password.toCharArray());
            if (!ks.isKeyEntry(certId)) {
                throw new NewCSSException("10702", "certificate not found: " + certId);
            }
        } catch (IOException | GeneralSecurityException e) {
            throw new NewCSSException("10002", "key store error: " + e.getMessage());
        }
        try {
            return new SignResult(Util.getKeyPairFromKeyStore(ks, certId, password)
                    .sign("SM3".equals(config.getDigestAlg()) ? 25 : 4, null, digest));
        } catch (PkiException e) {
            throw new NewCSSException("10703", "sign error: " + e.getMessage());
        }
    }
}
