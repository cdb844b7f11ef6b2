/* Stand-in for the maker's PKI library (net.belrerix.pki), not the real one: the work is done by BouncyCastle and the JDK. */
package net.belrerix.pki.encoding.asn1.pki;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.Util;

public class JCEHasher implements Hashable {

    @Override
    public byte[] hash(AlgorithmIdentifier algorithm, byte[] data) throws PkiException {
        try {
            return MessageDigest.getInstance(algorithm.getOid(), Util.BC).digest(data);
        } catch (GeneralSecurityException e) {
            throw new PkiException(e.getMessage(), e);
        }
    }
}
