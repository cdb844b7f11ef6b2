/* Stand-in for the maker's PKI library (net.belrerix.pki), not the real one: the work is done by BouncyCastle and the JDK. */
package net.belrerix.pki;

import java.nio.charset.StandardCharsets;

public class Base64 {

    /** flag 0: lines of 64 characters broken by CRLF; otherwise one line. */
    public static String encode(int flag, byte[] data) {
        if (flag == 0) {
            return java.util.Base64.getMimeEncoder(64, "\r\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(data);
        }
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /** Accepts one line or broken lines, whatever the flag. */
    public static byte[] decode(int flag, String data) {
        return java.util.Base64.getMimeDecoder().decode(data);
    }
}
