/* Stand-in for the maker's PKI library (net.belrerix.pki), not the real one: ASN.1 encoding is done by BouncyCastle. */
package net.belrerix.pki.encoding.asn1;

public class SequenceOfType extends ASN1Type {
    private final ASN1Type componentType;

    public SequenceOfType(ASN1Type componentType) {
        this.componentType = componentType;
    }
}
