/*
 * Sends HTTP requests for certificate status checks and other fetches, returning the whole
 * response body. Both POST forms and the GET share open, which sets a 15-second connect and read
 * timeout, and read, which accepts only status 200 and disconnects afterwards. The POST form adds
 * a Content-Type and, when a user name is given, a Basic Authorization header. createOcspReq
 * builds the request object whose encoded bytes the OCSP overload posts.
 */
package net.belrerix.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.asn1.pki.ocsp.OCSPRequest;

/**
 * 网络请求工具类：OCSP请求、HTTP POST和GET
 */
public class NetWorkUtil {
    /**
     * Milliseconds, 15 s, used for both the connect and the read timeout so a stalled server ends
     * in an exception instead of a hang.
     */
    private static final int TIMEOUT = 15000;

    /**
     * True for null, empty or whitespace-only text; a user of "  " counts as empty, so no
     * Authorization header is sent.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.trim().isEmpty();
    }

    /**
     * 构造OCSP请求（SHA-1证书标识）
     */
    public static OCSPRequest createOcspReq(X509Certificate holderCert, X509Certificate issuerCert) throws PkiException {
        return new OCSPRequest(holderCert, issuerCert, AlgorithmIdentifier.CreateAlgorithmIdentifier("1.3.14.3.2.26"));
    }

    /**
     * HTTP POST OCSP请求
     */
    public static byte[] getHttpData(String url, byte[] data) throws IOException {
        // The bytes are posted as they are, under the OCSP request media type, with no
        // credentials.
        return getHttpData(url, "application/ocsp-request", data, null, null);
    }

    /**
     * HTTP POST，用户名非空时使用Basic认证
     */
    public static byte[] getHttpData(String url, String contentType, byte[] data, String user, String pwd) throws IOException {
        HttpURLConnection conn = open(url);
        conn.setRequestMethod("POST");
        // Output must be enabled before getOutputStream is called, or HttpURLConnection refuses to
        // open the request body stream.
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", contentType);
        if (!isEmpty(user)) {
            // A null password becomes empty: user "a" with no password gives "a:" before UTF-8
            // encoding and Base64.
            String auth = user + ":" + (pwd == null ? "" : pwd);
            conn.setRequestProperty("Authorization",
                    "Basic " + java.util.Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
        }
        // Closing the stream completes the request body before read asks for the response code;
        // data must not be null.
        try (OutputStream os = conn.getOutputStream()) {
            os.write(data);
        }
        return read(conn);
    }

    /**
     * HTTP GET
     */
    public static byte[] doRequest(String url) throws IOException {
        HttpURLConnection conn = open(url);
        conn.setRequestMethod("GET");
        return read(conn);
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        return conn;
    }

    /**
     * Only 200 counts as success; any other code, 204 included, raises an IOException naming the
     * code and URL. The body is copied in 4 KB chunks until read returns -1, and disconnect in
     * finally runs on both the success and failure paths.
     */
    private static byte[] read(HttpURLConnection conn) throws IOException {
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode() + " from " + conn.getURL());
            }
            try (InputStream is = conn.getInputStream()) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = is.read(buf)) != -1) {
                    bos.write(buf, 0, n);
                }
                return bos.toByteArray();
            }
        } finally {
            conn.disconnect();
        }
    }
}
