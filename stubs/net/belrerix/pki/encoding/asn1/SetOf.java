/* Stand-in for the maker's PKI library (net.belrerix.pki), not the real one: ASN.1 encoding is done by BouncyCastle. */
package net.belrerix.pki.encoding.asn1;

import java.io.IOException;

import net.belrerix.pki.PkiException;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSet;

public class SetOf extends ConstructedValue {
    private final SetOfType type;

    public SetOf(SetOfType type) {
        this.type = type;
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        return new DERSet(components());
    }

    public byte[] derEncode() throws PkiException {
        try {
            return toASN1Primitive().getEncoded("DER");
        } catch (IOException e) {
            throw new PkiException(e.getMessage(), e);
        }
    }
}
