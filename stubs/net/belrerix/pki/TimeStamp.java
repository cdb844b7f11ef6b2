/* Stand-in for the maker's PKI library (net.belrerix.pki), not the real one: the work is done by BouncyCastle and the JDK. */
package net.belrerix.pki;

import java.util.Date;

public class TimeStamp implements Freeable {
    private final byte[] token;
    private final Date time;

    TimeStamp(byte[] token, Date time) {
        this.token = token;
        this.time = time;
    }

    /** The DER encoded time-stamp token. */
    public byte[] getToken() {
        return token;
    }

    public Date getTime() {
        return time;
    }

    @Override
    public void free() {
    }
}
