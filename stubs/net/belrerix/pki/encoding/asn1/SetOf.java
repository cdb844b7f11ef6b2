/* Stand-in for the maker's PKI library (net.belrerix.pki), not the real one: ASN.1 encoding is done by BouncyCastle. */
package net.belrerix.pki.encoding.asn1;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.belrerix.pki.PkiException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSet;

public class SetOf implements ASN1Encodable {
    private final SetOfType type;
    private final List<ASN1Encodable> values = new ArrayList<>();

    public SetOf(SetOfType type) {
        this.type = type;
    }

    public void add(ASN1Encodable value) {
        values.add(value);
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        return new DERSet(values.toArray(new ASN1Encodable[0]));
    }

    public byte[] derEncode() throws PkiException {
        try {
            return toASN1Primitive().getEncoded("DER");
        } catch (IOException e) {
            throw new PkiException(e.getMessage(), e);
        }
    }
}
