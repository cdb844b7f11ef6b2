/* Stand-in for the maker's PKI library (net.belrerix.pki), not the real one: ASN.1 encoding is done by BouncyCastle. */
package net.belrerix.pki.encoding.asn1;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;

/** A SEQUENCE, SEQUENCE OF or SET OF value: its components in the order added. */
public abstract class ConstructedValue implements ASN1Encodable {
    private final List<ASN1Encodable> values = new ArrayList<>();

    public void add(ASN1Encodable value) {
        values.add(value);
    }

    protected ASN1Encodable[] components() {
        return values.toArray(new ASN1Encodable[0]);
    }
}
