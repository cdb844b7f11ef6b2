/* Stand-in for the maker's PKI library (net.belrerix.pki), not the real one: the work is done by BouncyCastle and the JDK. */
package net.belrerix.pki;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.math.ec.ECPoint;

public class PublicKey implements Freeable {
    private static final byte[] SM2_DEFAULT_ID = "1234567812345678".getBytes(StandardCharsets.US_ASCII);
    final java.security.PublicKey key;

    PublicKey(java.security.PublicKey key) {
        this.key = key;
    }

    static boolean isSM2(java.security.PublicKey key) {
        SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(key.getEncoded());
        return GMObjectIdentifiers.sm2p256v1.equals(info.getAlgorithm().getParameters());
    }

    public boolean isSM2() {
        return isSM2(key);
    }

    /** Z = H(ENTL || ID || a || b || xG || yG || xA || yA), with the default user ID. */
    public byte[] ComputeSM2Z(int hashAlgo) throws PkiException {
        ECPublicKeyParameters params;
        try {
            params = (ECPublicKeyParameters) PublicKeyFactory.createKey(key.getEncoded());
        } catch (IOException | ClassCastException e) {
            throw new PkiException("not an SM2 public key", e);
        }
        ECDomainParameters domain = params.getParameters();
        ECPoint g = domain.getG().normalize();
        ECPoint q = params.getQ().normalize();
        Hash hash = new Hash(hashAlgo);
        int bits = SM2_DEFAULT_ID.length * 8;
        hash.update(new byte[] {(byte) (bits >> 8), (byte) bits});
        hash.update(SM2_DEFAULT_ID);
        hash.update(domain.getCurve().getA().getEncoded());
        hash.update(domain.getCurve().getB().getEncoded());
        hash.update(g.getAffineXCoord().getEncoded());
        hash.update(g.getAffineYCoord().getEncoded());
        hash.update(q.getAffineXCoord().getEncoded());
        hash.update(q.getAffineYCoord().getEncoded());
        return hash.doFinal();
    }

    @Override
    public void free() {
    }
}
