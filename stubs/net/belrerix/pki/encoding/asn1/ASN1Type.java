/* Stand-in for the maker's PKI library (net.belrerix.pki), not the real one: ASN.1 encoding is done by BouncyCastle. */
package net.belrerix.pki.encoding.asn1;

/** An ASN.1 type description. */
public abstract class ASN1Type {
}
