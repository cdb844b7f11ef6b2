/* Stand-in for the maker's PKI library (net.belrerix.pki), not the real one: ASN.1 encoding is done by BouncyCastle. */
package net.belrerix.pki.encoding.asn1;

public class OctetStringType extends ASN1Type {
    private static final OctetStringType INSTANCE = new OctetStringType();

    public static OctetStringType getInstance() {
        return INSTANCE;
    }
}
