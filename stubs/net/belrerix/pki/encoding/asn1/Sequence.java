/* Stand-in for the maker's PKI library (net.belrerix.pki), not the real one: ASN.1 encoding is done by BouncyCastle. */
package net.belrerix.pki.encoding.asn1;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;

public class Sequence extends ConstructedValue {
    private final SequenceType type;

    public Sequence(SequenceType type) {
        this.type = type;
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        return new DERSequence(components());
    }
}
