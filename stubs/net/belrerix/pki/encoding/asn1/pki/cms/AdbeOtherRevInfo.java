/* Stand-in for the maker's PKI library (net.belrerix.pki), not the real one: the work is done by BouncyCastle and the JDK. */
package net.belrerix.pki.encoding.asn1.pki.cms;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;

/** OtherRevInfo ::= SEQUENCE { type OBJECT IDENTIFIER, value OCTET STRING } */
public class AdbeOtherRevInfo {
    private final ASN1Encodable value;

    public AdbeOtherRevInfo(String type, byte[] value) {
        this.value = new DERSequence(new ASN1Encodable[] {new ASN1ObjectIdentifier(type), new DEROctetString(value)});
    }

    public ASN1Encodable getASN1Object() {
        return value;
    }
}
