/* Stand-in for the maker's PKI library (net.belrerix.pki), not the real one: ASN.1 encoding is done by BouncyCastle. */
package net.belrerix.pki.encoding.asn1;

import net.belrerix.pki.PkiException;

public class ASN1Exception extends PkiException {

    public ASN1Exception(String message) {
        super(message);
    }
}
