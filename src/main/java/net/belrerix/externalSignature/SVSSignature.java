/*
 * Chooses the remote signing backend from one stored key entry: a non-empty JDZY certificate id
 * selects JDZYSignable, otherwise BelrerixSVSSignable is built. Neither branch uses the signature
 * algorithm code passed in.
 */
package net.belrerix.externalSignature;

import net.belrerix.entity.netcasvs.UserKeyEntry;
import net.belrerix.entity.netcasvs.signable.BelrerixSVSSignable;
import net.belrerix.entity.netcasvs.signable.JDZYSignable;
import net.belrerix.pki.encoding.asn1.pki.Signable;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.util.Util;

/**
 * 签名服务器签名：设置了JDZY证书Id时用JIT签名服务，否则用NETCASVS签名服务
 */
public class SVSSignature extends AbstractCMSSignature {

    private final UserKeyEntry userKeyEntry;

    public SVSSignature(UserKeyEntry userKeyEntry) {
        this.userKeyEntry = userKeyEntry;
    }

    @Override
    protected Signable createSignable(X509Certificate signCert, int signAlgo) {
        if (!Util.IsEmpty(userKeyEntry.getJDZYCertId())) {
            return new JDZYSignable(signCert, userKeyEntry);
        }
        return new BelrerixSVSSignable(signCert, userKeyEntry);
    }
}
