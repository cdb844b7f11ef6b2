/*
 * Hex-encodes each byte as two digits; masking with 0xff prints a byte of -1 as ff or FF.
 */
package net.belrerix.util;

public class HexUtils {

    /**
     * 字节数组转十六进制字符串
     *
     * @param upperCase 是否大写
     */
    public static String encode(boolean upperCase, byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(String.format(upperCase ? "%02X" : "%02x", b & 0xff));
        }
        return sb.toString();
    }
}
