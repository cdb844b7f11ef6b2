/*
 * Pairs one certificate status code with the net.belrerix.pki revocation data behind it. Both are
 * fixed at construction; the constructor does not check that the status is one of the three
 * constants.
 */
package net.belrerix.entity;

public class RevokeInfoEntry {

    public static final int CERT_STATUS_GOOD = 0;
    public static final int CERT_STATUS_REVOKE = 1;
    public static final int CERT_STATUS_UNKNOWN = 2;

    private int certStatus;
    private net.belrerix.pki.RevokeInfo revokeInfo;

    public RevokeInfoEntry(int certStatus, net.belrerix.pki.RevokeInfo revokeInfo) {
        this.certStatus = certStatus;
        this.revokeInfo = revokeInfo;
    }

    public int getCertStatus() {
        return certStatus;
    }

    public net.belrerix.pki.RevokeInfo getRevokeInfo() {
        return revokeInfo;
    }
}
