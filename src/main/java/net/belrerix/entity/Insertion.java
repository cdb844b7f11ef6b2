/*
 * Holds the settings and collected data for writing a signature's supporting material into a PDF.
 * This covers the timestamp server connection, the signer chain in both java.security and
 * net.belrerix.pki form, the OCSP and CRL addresses for the CA and signing certificates, and
 * gathered revocation data. caculateSize reads only pkiChain and revokeInfo to estimate how many
 * bytes the incremental update needs. Set both before calling it, or the estimate falls back to
 * the fixed base.
 */
package net.belrerix.entity;

import java.security.cert.Certificate;
import java.util.List;

public class Insertion {

    private String tsaUrl;
    private String tsaUser;
    private String tsaPassword;
    private String tsaHashAlgo;
    private Certificate[] chain;


    private String caCertocspUrl;
    private String signCertocspUrl;
    
    private String caCertCrlUrl;
    private String signCertCrlUrl;

    /**
     * 是否嵌入吊销信息, 默认值: false
     */
    private boolean revInfoIncludeFlag = false;
    /**
     * The library-side copy of the chain; caculateSize counts this array, never chain.
     */
    private net.belrerix.pki.Certificate[] pkiChain;
    /**
     * Raw OCSP responses and CRLs whose byte lengths are added to the size estimate.
     */
    private RevokeInfo revokeInfo;

    public String getTsaUrl() {
        return tsaUrl;
    }

    public void setTsaUrl(String tsaUrl) {
        this.tsaUrl = tsaUrl;
    }

    public String getSignCertocspUrl() {
        return signCertocspUrl;
    }

    public void setSignCertocspUrl(String signCertocspUrl) {
        this.signCertocspUrl = signCertocspUrl;
    }

    public String getCaCertocspUrl() {
        return caCertocspUrl;
    }

    public void setCaCertocspUrl(String caCertocspUrl) {
        this.caCertocspUrl = caCertocspUrl;
    }

    public String getSignCertCrlUrl() {
        return signCertCrlUrl;
    }

    public void setSignCertCrlUrl(String signCertCrlUrl) {
        this.signCertCrlUrl = signCertCrlUrl;
    }

    public Certificate[] getChain() {
        return chain;
    }

    public void setChain(Certificate[] chain) {
        this.chain = chain;
    }

    public String getTsaUser() {
        return tsaUser;
    }

    public void setTsaUser(String tsaUser) {
        this.tsaUser = tsaUser;
    }

    public String getTsaPassword() {
        return tsaPassword;
    }

    public void setTsaPassword(String tsaPassword) {
        this.tsaPassword = tsaPassword;
    }

    public String getTsaHashAlgo() {
        // Normalizes the stored name and writes it back to the field. For example, "sha-256"
        // becomes "SHA256", which matches the type strings of PKCS7Attributes.HashAlgo; null stays
        // null.
        if (tsaHashAlgo != null) {
            tsaHashAlgo = tsaHashAlgo.toUpperCase().replace("-", "");
        }
        return tsaHashAlgo;
    }

    public void setTsaHashAlgo(String tsaHashAlgo) {
        this.tsaHashAlgo = tsaHashAlgo;
    }

    public String getCaCertCrlUrl() {
        return caCertCrlUrl;
    }

    public void setCaCertCrlUrl(String caCertCrlUrl) {
        this.caCertCrlUrl = caCertCrlUrl;
    }
    
    public boolean isRevInfoIncludeFlag() {
        return revInfoIncludeFlag;
    }

    public void setRevInfoIncludeFlag(boolean revInfoIncludeFlag) {
        this.revInfoIncludeFlag = revInfoIncludeFlag;
    }
    
    public net.belrerix.pki.Certificate[] getPkiChain() {
        return pkiChain;
    }

    public void setPkiChain(net.belrerix.pki.Certificate[] pkiChain) {
        this.pkiChain = pkiChain;
    }

    public RevokeInfo getRevokeInfo() {
        return revokeInfo;
    }

    public void setRevokeInfo(RevokeInfo revokeInfo) {
        this.revokeInfo = revokeInfo;
    }

    /**
      * 方法实现说明 计算pdf文档增量更新空间大小
     */
    public  int caculateSize(){
        //元数据空间
        int estimatedSize = 8 * 1024;
        // Without a pkiChain only the 8192-byte base is returned, even when revokeInfo holds data.
        if(pkiChain==null || pkiChain.length==0){
            return estimatedSize;
        }
        // Each certificate adds the byte length of its PEM text in the platform default charset.
        // Two certificates of 1,700 PEM bytes each give 8192 + 3400 = 11592.
        for(int i=0; i<pkiChain.length;i++){
            //叠加证书大小
            estimatedSize +=pkiChain[i].pemEncode().getBytes().length;
        }
        // A chain with no revocation data stops here with just the base plus certificates.
        if(revokeInfo==null){
            return estimatedSize;
        }
        // RevokeInfo starts both lists empty, so empty lists add nothing. Continuing the example,
        // a 2,000-byte CRL and a 1,500-byte OCSP response bring the total to 15092.
        List<byte[]> crlList = revokeInfo.getCrlList();
        for(int i=0; i<crlList.size(); i++){
            //叠加CRL大小
            estimatedSize +=crlList.get(i).length;
        }
        List<byte[]> ocspList = revokeInfo.getOcspList();
        for(int i=0; i<ocspList.size(); i++){
            //叠加OCSP响应大小
            estimatedSize +=ocspList.get(i).length;
        }
        return estimatedSize;
    }

}
