/* Stand-in for the maker's PKI library (net.belrerix.pki), not the real one: the work is done by BouncyCastle and the JDK. */
package net.belrerix.pki;

public interface Freeable {
    /** Releases the native resources of the object; may be called more than once. */
    void free();
}
