/* Stand-in for the maker's PKI library (net.belrerix.pki), not the real one: ASN.1 encoding is done by BouncyCastle. */
package net.belrerix.pki.encoding.asn1;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;

public class Sequence implements ASN1Encodable {
    private final SequenceType type;
    private final List<ASN1Encodable> values = new ArrayList<>();

    public Sequence(SequenceType type) {
        this.type = type;
    }

    public void add(ASN1Encodable value) {
        values.add(value);
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        return new DERSequence(values.toArray(new ASN1Encodable[0]));
    }
}
