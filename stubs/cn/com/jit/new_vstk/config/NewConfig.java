/* Stand-in for the JIT signing server client (new_vstk), not the real one: the "server" is a PKCS#12 file named in cssconfig.properties (keys keystore and password; alias = cert id). */
package cn.com.jit.new_vstk.config;

import java.util.Properties;

public class NewConfig {
    private final Properties properties;
    private String digestAlg = "SHA256";

    public NewConfig(Properties properties) {
        this.properties = properties;
    }

    public String getDigestAlg() {
        return digestAlg;
    }

    /** SHA256 or SM3. */
    public void setDigestAlg(String digestAlg) {
        this.digestAlg = digestAlg;
    }

    public void setServerURL(String serverURL) {
        properties.setProperty("serverURL", serverURL);
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }
}
