/* Stand-in for the NETCASVS signing server client, not the real one: the "server" is a PKCS#12 file named by the system property belrerix.svs.keystore (alias = key index, password = protect code). */
package net.belrerix.netcasvs.client;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;

import net.belrerix.netcasvs.protocol.bo.req.SignDataReq;
import net.belrerix.netcasvs.protocol.bo.resp.SignDataResp;
import net.belrerix.pki.Util;

public class BelrerixSVSClient {
    /** respValue codes of the stand-in. */
    static final int WRONG_PROTECT_CODE = 0x101;
    static final int NO_SUCH_KEY = 0x102;
    static final int BAD_SIGN_METHOD = 0x103;
    static final int BAD_IN_DATA = 0x104;

    /** Signs inData with the key at keyIndex: signMethod 4 = SHA256withRSA, 25 = SM3withSM2. */
    public SignDataResp signData(SignDataReq req) throws Exception {
        String method = req.getSignMethod() == 4 ? "SHA256withRSA" : req.getSignMethod() == 25 ? "SM3withSM2" : null;
        if (method == null) {
            return new SignDataResp(BAD_SIGN_METHOD, null);
        }
        if (req.getInData() == null || req.getInData().length() != req.getInDataLen()) {
            return new SignDataResp(BAD_IN_DATA, null);
        }
        char[] protectCode = new String(Base64.getDecoder().decode(req.getKeyValue()), StandardCharsets.UTF_8).toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12", Util.BC);
        try (InputStream is = new FileInputStream(System.getProperty("belrerix.svs.keystore"))) {
            ks.load(is, protectCode);
        } catch (IOException e) {
            return new SignDataResp(WRONG_PROTECT_CODE, null);
        }
        String alias = String.valueOf(req.getKeyIndex());
        if (!ks.isKeyEntry(alias)) {
            return new SignDataResp(NO_SUCH_KEY, null);
        }
        Signature signature = Signature.getInstance(method, Util.BC);
        signature.initSign((PrivateKey) ks.getKey(alias, protectCode));
        signature.update(Base64.getDecoder().decode(req.getInData()));
        return new SignDataResp(0, Base64.getEncoder().encodeToString(signature.sign()));
    }
}
