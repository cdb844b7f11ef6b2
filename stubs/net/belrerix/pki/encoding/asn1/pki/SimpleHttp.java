/* Stand-in for the maker's PKI library (net.belrerix.pki), not the real one: the work is done by BouncyCastle and the JDK. */
package net.belrerix.pki.encoding.asn1.pki;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.belrerix.pki.PkiException;

public class SimpleHttp implements IHttp {

    @Override
    public byte[] post(String url, String contentType, byte[] data) throws PkiException {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(data);
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new PkiException("HTTP " + conn.getResponseCode() + " from " + url);
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (InputStream is = conn.getInputStream()) {
                byte[] buf = new byte[4096];
                for (int n; (n = is.read(buf)) != -1;) {
                    bos.write(buf, 0, n);
                }
            }
            return bos.toByteArray();
        } catch (IOException e) {
            throw new PkiException("HTTP error: " + e.getMessage(), e);
        }
    }
}
