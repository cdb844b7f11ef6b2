/* Stand-in for the NETCASVS signing server client, not the real one: the "server" is a PKCS#12 file named by the system property belrerix.svs.keystore (alias = key index, password = protect code). */
package net.belrerix.netcasvs.client.util;

public class BelrerixSVSClientUtils {

    public static String base64Encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
