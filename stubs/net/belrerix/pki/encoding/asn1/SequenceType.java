/* Stand-in for the maker's PKI library (net.belrerix.pki), not the real one: ASN.1 encoding is done by BouncyCastle. */
package net.belrerix.pki.encoding.asn1;

import java.util.LinkedHashMap;
import java.util.Map;

/** SEQUENCE of named components. */
public class SequenceType extends ASN1Type {
    private final Map<String, ASN1Type> components = new LinkedHashMap<>();

    public void add(String name, ASN1Type type) throws ASN1Exception {
        add(name, type, false);
    }

    public void add(String name, ASN1Type type, boolean optional) throws ASN1Exception {
        if (components.containsKey(name)) {
            throw new ASN1Exception("duplicate component " + name);
        }
        components.put(name, type);
    }
}
