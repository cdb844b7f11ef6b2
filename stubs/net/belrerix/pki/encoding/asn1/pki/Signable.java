/* Stand-in for the maker's PKI library (net.belrerix.pki), not the real one: the work is done by BouncyCastle and the JDK. */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

/** Computes a signature value over data[offset, offset + length) with the algorithm given. */
public interface Signable {
    byte[] sign(AlgorithmIdentifier algorithm, byte[] data, int offset, int length) throws PkiException;
}
