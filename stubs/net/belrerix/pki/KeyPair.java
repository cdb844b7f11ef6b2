/* Stand-in for the maker's PKI library (net.belrerix.pki), not the real one: the work is done by BouncyCastle and the JDK. */
package net.belrerix.pki;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.signers.StandardDSAEncoding;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.util.BigIntegers;

public class KeyPair implements Freeable {
    final PrivateKey privateKey;
    final java.security.PublicKey publicKey;

    KeyPair(PrivateKey privateKey, java.security.PublicKey publicKey) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }

    public boolean isSM2() {
        return PublicKey.isSM2(publicKey);
    }

    /** Signs a hash already computed: PKCS#1 DigestInfo for RSA, the SM2 equation on e = hash for SM2. */
    public byte[] sign(int signAlgo, byte[] param, byte[] hash) throws PkiException {
        try {
            if (isSM2()) {
                return sm2SignHash(hash);
            }
            DigestInfo digestInfo = new DigestInfo(new DefaultDigestAlgorithmIdentifierFinder()
                    .find(new DefaultSignatureAlgorithmIdentifierFinder().find(Signature.name(signAlgo))), hash);
            java.security.Signature rsa = java.security.Signature.getInstance("NONEwithRSA", Util.BC);
            rsa.initSign(privateKey);
            rsa.update(digestInfo.getEncoded(ASN1Encoding.DER));
            return rsa.sign();
        } catch (GeneralSecurityException | IOException e) {
            throw new PkiException(e.getMessage(), e);
        }
    }

    private byte[] sm2SignHash(byte[] hash) throws IOException {
        ECPrivateKeyParameters key = (ECPrivateKeyParameters) PrivateKeyFactory.createKey(privateKey.getEncoded());
        ECDomainParameters domain = key.getParameters();
        BigInteger n = domain.getN();
        BigInteger d = key.getD();
        BigInteger e = new BigInteger(1, hash);
        SecureRandom random = new SecureRandom();
        BigInteger k;
        BigInteger r;
        do {
            k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), random);
            r = e.add(domain.getG().multiply(k).normalize().getAffineXCoord().toBigInteger()).mod(n);
        } while (r.signum() == 0 || r.add(k).equals(n));
        BigInteger s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
        return StandardDSAEncoding.INSTANCE.encode(n, r, s);
    }

    /** Decrypts with the private key: SM2 for SM2 keys, PKCS#1 v1.5 for RSA. */
    public byte[] decrypt(int algo, byte[] data) throws PkiException {
        try {
            Cipher cipher = Cipher.getInstance(isSM2() ? "SM2" : "RSA/ECB/PKCS1Padding", Util.BC);
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new PkiException(e.getMessage(), e);
        }
    }

    @Override
    public void free() {
    }
}
