/* Stand-in for the maker's PKI library (net.belrerix.pki), not the real one: ASN.1 encoding is done by BouncyCastle. */
package net.belrerix.pki.encoding.asn1;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERTaggedObject;

/** tagClass 128 = context-specific; implicit false = EXPLICIT tagging. */
public class TaggedValue implements ASN1Encodable {
    private final int tagClass;
    private final int tag;
    private final boolean implicit;
    private final ASN1Encodable value;

    public TaggedValue(int tagClass, int tag, boolean implicit, ASN1Encodable value) {
        this.tagClass = tagClass;
        this.tag = tag;
        this.implicit = implicit;
        this.value = value;
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        return new DERTaggedObject(!implicit, tagClass, tag, value);
    }
}
