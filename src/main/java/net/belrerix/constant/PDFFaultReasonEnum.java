/*
 * Lists the reasons a PDF signature check can fail, each pairing a fixed numeric code from 0 to 6
 * with a Chinese message. Callers read these through the two getters.
 */
package net.belrerix.constant;

/**
 * @File 电子签章错误原因枚举类
 */
public enum PDFFaultReasonEnum {

    /**
     * 签名和原文校验失败
     */
    SIGNATURE_VALID_FAIL(0, "指定签名原文被篡改"),
    /**
     * 签名时间戳断言失败
     */
    SIGNATURE_TSA_VALID_FAIL(1, "签名时间戳验证失败"),
    /**
     * 获取签名时间失败
     */
    SIGNATURE_NON_SING_TIME(2, "获取签名时间失败"),
    /**
     * 签名时签名证书在作废列表之中
     */
    CERT_REVOKE(3, "签名时签名证书已被吊销"),
    /**
     * 签名时签名证书已过期
     */
    CERT_OUT_OF_DATE(4, "签名时签名证书已过期"),
    /**
     * 签名证书无法构建可信证书链
     */
    CERT_PATH_NO_TRUST(5, "签名证书无法构建可信证书链"),
    /**
     * 因OCSP服务异常无法确认签名时签名证书状态
     */
    OCSP_ERROR(6, "OCSP服务异常");





    /**
     * Boxed Integer, but every constant passes an int literal, so getCode never returns null.
     */
    private Integer code;
    private String description;

    PDFFaultReasonEnum(int code, String description) {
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
