/* Stand-in for the JIT signing server client (new_vstk), not the real one: the "server" is a PKCS#12 file named in cssconfig.properties (keys keystore and password; alias = cert id). */
package cn.com.jit.new_vstk.Bean;

public class SignResult {
    private final byte[] signData;

    public SignResult(byte[] signData) {
        this.signData = signData;
    }

    /** The PKCS#1 signature value. */
    public byte[] getSignData() {
        return signData;
    }
}
