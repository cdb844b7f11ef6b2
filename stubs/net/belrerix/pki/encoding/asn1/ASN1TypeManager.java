/* Stand-in for the maker's PKI library (net.belrerix.pki), not the real one: ASN.1 encoding is done by BouncyCastle. */
package net.belrerix.pki.encoding.asn1;

import java.util.HashMap;
import java.util.Map;

/** The named types of the PKI structures. */
public class ASN1TypeManager {
    private static final ASN1TypeManager INSTANCE = new ASN1TypeManager();
    private final Map<String, ASN1Type> types = new HashMap<>();

    private ASN1TypeManager() {
        types.put("CRL", new SequenceType());
        types.put("OCSPResponse", new SequenceType());
    }

    public static ASN1TypeManager getInstance() {
        return INSTANCE;
    }

    public ASN1Type get(String name) {
        return types.get(name);
    }
}
