/*
 * Carries what was read from a PKCS#7 signature: the signer certificate encoding, the digest name,
 * whether a timestamp exists, plus its validity, token and time, and whether revocation data
 * exists, plus its status. The nested HashAlgo table converts between numeric algorithm codes and
 * digest names. SignFile uses that table to turn its hash name into a code.
 */
package net.belrerix.entity;

import java.util.Date;

public class PKCS7Attributes {

    private String signCertEncode;
    private String hashAlgo;
    private boolean hasTimestamp;

    /**
     * Constant names mention a signature algorithm, but type holds only the digest name. Codes are
     * sparse: 0x02 to 0x06, then 0x19.
     */
    public enum HashAlgo {

        SHA1WITHRSA(0x02, "SHA1"),
        SHA224WITHRSA(0x03, "SHA224"),
        SHA256WITHRSA(0x04, "SHA256"),
        SHA384WITHRSA(0x05, "SHA384"),
        SHA512WITHRSA(0x06, "SHA512"),
        SM3WITHSM2(0x19, "SM3");

        private int code;
        private String type;

        private static final String UNKNOW = "UNKNOW";
        private static final int NOEXIT = -1;

        HashAlgo(int code, String type) {
            this.code = code;
            this.type = type;
        }

        /**
         * Linear scan over the constants. 0x04 gives "SHA256", while an unmatched code such as
         * 0x07 gives the sentinel "UNKNOW" rather than null or an exception.
         */
        public static String getTypeByCode(int code) {
            for (HashAlgo hashAlgo : HashAlgo.values()) {
                if (hashAlgo.code == code) {
                    return hashAlgo.type;
                }
            }
            return UNKNOW;
        }

        /**
         * Exact, case-sensitive match, so "sha256" or "SHA-256" gives -1. A null type also gives
         * -1, because equals(null) is false.
         */
        public static int getCodeByType(String type) {
            for (HashAlgo hashAlgo : HashAlgo.values()) {
                if (hashAlgo.type.equals(type)) {
                    return hashAlgo.code;
                }
            }
            return NOEXIT;
        }
    }

    /**
     * Stays false until a caller records a successful timestamp check.
     */
    private boolean timestampVaild = false;
    private String timestampToken;
    private Date timestampTime;

    private boolean hasRevokeInfo = false;
    /**
     * Starts at -1, outside the 0, 1 and 2 status constants of RevokeInfoEntry, so "not set" can
     * be told apart.
     */
    private int revokeStatus = -1;


    public String getSignCertEncode() {
        return signCertEncode;
    }

    public void setSignCertEncode(String signCertEncode) {
        this.signCertEncode = signCertEncode;
    }

    public String getHashAlgo() {
        return hashAlgo;
    }

    public void setHashAlgo(String hashAlgo) {
        this.hashAlgo = hashAlgo;
    }

    public boolean isHasTimestamp() {
        return hasTimestamp;
    }

    public void setHasTimestamp(boolean hasTimestamp) {
        this.hasTimestamp = hasTimestamp;
    }

    public boolean isTimestampVaild() {
        return timestampVaild;
    }

    public void setTimestampVaild(boolean timestampVaild) {
        this.timestampVaild = timestampVaild;
    }

    public String getTimestampToken() {
        return timestampToken;
    }

    public void setTimestampToken(String timestampToken) {
        this.timestampToken = timestampToken;
    }

    public Date getTimestampTime() {
        return timestampTime;
    }

    public void setTimestampTime(Date timestampTime) {
        this.timestampTime = timestampTime;
    }

    public boolean isHasRevokeInfo() {
        return hasRevokeInfo;
    }

    public void setHasRevokeInfo(boolean hasRevokeInfo) {
        this.hasRevokeInfo = hasRevokeInfo;
    }

    public int getRevokeStatus() {
        return revokeStatus;
    }

    public void setRevokeStatus(int revokeStatus) {
        this.revokeStatus = revokeStatus;
    }

    @Override
    public String toString() {
        return "PKCS7Attributes{" +
                "signCertEncode='" + signCertEncode + '\'' +
                ", hashAlgo='" + hashAlgo + '\'' +
                ", hasTimestamp=" + hasTimestamp +
                ", timestampVaild=" + timestampVaild +
                ", timestampToken='" + timestampToken + '\'' +
                ", timestampTime=" + timestampTime +
                ", hasRevokeInfo=" + hasRevokeInfo +
                ", revokeStatus=" + revokeStatus +
                '}';
    }
}
