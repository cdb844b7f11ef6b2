/* Stand-in for the NETCASVS signing server client, not the real one: the "server" is a PKCS#12 file named by the system property belrerix.svs.keystore (alias = key index, password = protect code). */
package net.belrerix.netcasvs.protocol.bo.resp;

public class SignDataResp {
    private final int respValue;
    private final String signature;

    public SignDataResp(int respValue, String signature) {
        this.respValue = respValue;
        this.signature = signature;
    }

    /** 0 success, else an error code. */
    public int getRespValue() {
        return respValue;
    }

    /** The signature value, base64. */
    public String getSignature() {
        return signature;
    }
}
