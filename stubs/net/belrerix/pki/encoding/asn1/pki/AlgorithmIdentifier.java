/* Stand-in for the maker's PKI library (net.belrerix.pki), not the real one: the work is done by BouncyCastle and the JDK. */
package net.belrerix.pki.encoding.asn1.pki;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;

public class AlgorithmIdentifier {
    private final org.bouncycastle.asn1.x509.AlgorithmIdentifier value;

    AlgorithmIdentifier(org.bouncycastle.asn1.x509.AlgorithmIdentifier value) {
        this.value = value;
    }

    /** Without parameters. */
    public static AlgorithmIdentifier CreateAlgorithmIdentifier(String oid) {
        return new AlgorithmIdentifier(new org.bouncycastle.asn1.x509.AlgorithmIdentifier(new ASN1ObjectIdentifier(oid)));
    }

    /** With NULL parameters. */
    public static AlgorithmIdentifier CreateAlgorithmIdentifierNullParam(String oid) {
        return new AlgorithmIdentifier(new org.bouncycastle.asn1.x509.AlgorithmIdentifier(new ASN1ObjectIdentifier(oid), DERNull.INSTANCE));
    }

    public String getOid() {
        return value.getAlgorithm().getId();
    }

    public org.bouncycastle.asn1.x509.AlgorithmIdentifier getASN1Object() {
        return value;
    }
}
