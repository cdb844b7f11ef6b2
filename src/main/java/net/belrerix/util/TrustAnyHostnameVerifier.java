/*
 * Checks a TLS hostname by handing it to the default HttpsURLConnection hostname verifier, and
 * rejects the host if that check throws.
 */
package net.belrerix.util;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class TrustAnyHostnameVerifier implements HostnameVerifier {
    @Override
    public boolean verify(String hostname, SSLSession session) {
        try {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        } catch(Exception ex){
            // Any exception makes this method return false, so the host is rejected.
            ex.printStackTrace();
            return false;
        }
    }
}
