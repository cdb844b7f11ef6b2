/*
 * Signs for the base class's CMS flow with a key pair taken from the signing certificate's
 * keystore or device entry, using the library's own Signature class. createSignable returns a
 * Signable lambda that the CMS builder calls with a buffer and byte range.
 */
package net.belrerix.externalSignature;

import java.util.Arrays;

import net.belrerix.entity.Insertion;
import net.belrerix.entity.SignFile;
import net.belrerix.pki.KeyPair;
import net.belrerix.pki.Signature;
import net.belrerix.pki.encoding.asn1.pki.Signable;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.util.ReleaseHelper;

/**
 * 默认签名实现：用签名证书的本地密钥对（密钥库或设备）签名
 */
public class BelrerixSignature extends AbstractCMSSignature {

    public BelrerixSignature(SignFile signFile, Insertion insertion) {
        setSignFile(signFile);
        setInsertion(insertion);
    }

    @Override
    protected Signable createSignable(X509Certificate signCert, int signAlgo) throws Exception {
        // The key pair is fetched once, when the signable is built, and reused on every sign call;
        // the lambda signs with signAlgo and does not read its algorithm argument.
        KeyPair keyPair = signFile.getSignCert().getKeyPair(0x10000000, 2, null);
        return (algorithm, data, offset, length) -> {
            Signature signature = null;
            try {
                signature = new Signature(signAlgo, keyPair);
                // Only data[offset, offset + length) is copied and signed, so the caller can pass
                // a whole buffer plus a range; for offset 5 and length 15, bytes 5 to 19 are
                // signed.
                signature.update(Arrays.copyOfRange(data, offset, offset + length));
                return signature.sign();
            } finally {
                ReleaseHelper.getInstance().release(signature);
            }
        };
    }
}
