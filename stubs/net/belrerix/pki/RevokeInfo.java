/* Stand-in for the maker's PKI library (net.belrerix.pki), not the real one: the work is done by BouncyCastle and the JDK. */
package net.belrerix.pki;

import java.util.Date;

public class RevokeInfo {
    private final Date time;

    public RevokeInfo(Date time) {
        this.time = time;
    }

    /** The revocation time. */
    public Date getTime() {
        return time;
    }
}
