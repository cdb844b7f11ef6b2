/* Stand-in for the NETCASVS signing server client, not the real one: the "server" is a PKCS#12 file named by the system property belrerix.svs.keystore (alias = key index, password = protect code). */
package net.belrerix.netcasvs.protocol.bo.req;

public class SignDataReq {
    private int signMethod;
    private int keyIndex;
    private String keyValue;
    private String inData;
    private int inDataLen;

    public int getSignMethod() {
        return signMethod;
    }

    public void setSignMethod(int signMethod) {
        this.signMethod = signMethod;
    }

    public int getKeyIndex() {
        return keyIndex;
    }

    public void setKeyIndex(int keyIndex) {
        this.keyIndex = keyIndex;
    }

    /** The protect code, base64. */
    public String getKeyValue() {
        return keyValue;
    }

    public void setKeyValue(String keyValue) {
        this.keyValue = keyValue;
    }

    /** The data to sign, base64. */
    public String getInData() {
        return inData;
    }

    public void setInData(String inData) {
        this.inData = inData;
    }

    public int getInDataLen() {
        return inDataLen;
    }

    public void setInDataLen(int inDataLen) {
        this.inDataLen = inDataLen;
    }
}
