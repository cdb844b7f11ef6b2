/* Stand-in for the maker's PKI library (net.belrerix.pki), not the real one: the work is done by BouncyCastle and the JDK. */
package net.belrerix.pki.encoding.asn1.pki;

import java.security.GeneralSecurityException;
import java.security.Signature;

import org.bouncycastle.operator.DefaultAlgorithmNameFinder;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.Util;

public class JCEVerifier implements Verifible {

    @Override
    public boolean verify(java.security.PublicKey key, AlgorithmIdentifier algorithm, byte[] tbs, byte[] signature) throws PkiException {
        try {
            Signature verifier = Signature.getInstance(
                    new DefaultAlgorithmNameFinder().getAlgorithmName(algorithm.getASN1Object().getAlgorithm()), Util.BC);
            verifier.initVerify(key);
            verifier.update(tbs);
            return verifier.verify(signature);
        } catch (GeneralSecurityException e) {
            throw new PkiException(e.getMessage(), e);
        }
    }
}
