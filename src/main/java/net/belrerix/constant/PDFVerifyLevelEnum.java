/*
 * Lists the checks a PDF signature verification can run (signature, signing time, certificate
 * chain, OCSP at signing time), each with a code from 0 to 3 and a Chinese label.
 */
package net.belrerix.constant;

public enum  PDFVerifyLevelEnum {
    VERIFY_SIGNATURE(0,"校验签名"),
    VERIFY_SIGNTIME(1,"校验签名时间"),
    VERIFY_CERTPATH(2,"校验证书链"),
    VERIFY_OCSP(3,"校验签名时OCSP响应")
    ;

    private Integer code;
    private String description;

    PDFVerifyLevelEnum(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public Integer getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
