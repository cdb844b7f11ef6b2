/* Stand-in for the maker's PKI library (net.belrerix.pki), not the real one: ASN.1 encoding is done by BouncyCastle. */
package net.belrerix.pki.encoding.asn1;

/** tagClass 128 = context-specific; implicit false = EXPLICIT tagging. */
public class TaggedType extends ASN1Type {
    private final int tagClass;
    private final int tag;
    private final boolean implicit;
    private final ASN1Type baseType;

    public TaggedType(int tagClass, int tag, boolean implicit, ASN1Type baseType) {
        this.tagClass = tagClass;
        this.tag = tag;
        this.implicit = implicit;
        this.baseType = baseType;
    }
}
