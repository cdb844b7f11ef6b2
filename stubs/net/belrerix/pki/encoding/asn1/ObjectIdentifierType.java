/* Stand-in for the maker's PKI library (net.belrerix.pki), not the real one: ASN.1 encoding is done by BouncyCastle. */
package net.belrerix.pki.encoding.asn1;

public class ObjectIdentifierType extends ASN1Type {
    private static final ObjectIdentifierType INSTANCE = new ObjectIdentifierType();

    public static ObjectIdentifierType getInstance() {
        return INSTANCE;
    }
}
