/*
 * Holds one user key's settings as a mutable bean: a numeric key index, the key's protection
 * password, an integer signing-method code, and a certificate id and server URL tied to that
 * method. Each getter returns its field as stored, and each setter overwrites it without checks.
 */
package net.belrerix.entity.netcasvs;

public class UserKeyEntry {

    /**
     * <pre>
     * 用户密钥在NETCASVS Server端密钥文件区中的索引号
     * </pre>
     */
    private int keyIndex;

    /**
     * <pre>
     * 用户密钥保护口令
     * </pre>
     */
    private String keyValueStr;

    /**
     * <pre>
     * 签名算法
     * </pre>
     */
    private int signMethod;

    /**
     * JDZY p1接口证书Id
     */
    private String JDZYCertId;

    /**
     * 针对当前签名方法，可以指定服务器url
     */
    private String JDZYServerUrl;

    /**
     * Returns 0 until setKeyIndex is called, because int fields default to zero, so an unset index
     * looks the same as index 0.
     */
    public int getKeyIndex() {
        return keyIndex;
    }

    public void setKeyIndex(int keyIndex) {
        this.keyIndex = keyIndex;
    }

    public String getKeyValueStr() {
        return keyValueStr;
    }

    /**
     * Accepts null and stores the password string as given.
     */
    public void setKeyValueStr(String keyValueStr) {
        this.keyValueStr = keyValueStr;
    }

    public int getSignMethod() {
        return signMethod;
    }

    public void setSignMethod(int signMethod) {
        this.signMethod = signMethod;
    }

    public String getJDZYCertId() {
        return JDZYCertId;
    }

    public void setJDZYCertId(String JDZYCertId) {
        this.JDZYCertId = JDZYCertId;
    }

    /**
     * Returns null until set, like the other String fields.
     */
    public String getJDZYServerUrl() {
        return JDZYServerUrl;
    }

    public void setJDZYServerUrl(String JDZYServerUrl) {
        this.JDZYServerUrl = JDZYServerUrl;
    }
}
