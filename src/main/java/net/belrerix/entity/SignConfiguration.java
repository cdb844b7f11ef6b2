package net.belrerix.entity;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @File pdf签名参数配置类
 */
public class SignConfiguration {

    private Map<String, Object> conf = new HashMap<>();


    private static Logger log = LoggerFactory.getLogger(SignConfiguration.class);

    /**
     * Returns null both for a missing key and for a key stored with a null value.
     */
    public Object getConf(String key) {
        return conf.get(key);
    }

    /**
     * Replaces any earlier value under the same key, including those set by the constructor.
     */
    public void putConf(String key, Object val) {
        conf.put(key, val);
    }

    public SignConfiguration() {

    }

    /**
     * @param certContent        签名证书内容
     * @param certFilePath       签名证书路径
     * @param charset            字符集
     * @param algorithm          签名算法
     * @param pwd                加密机pwd
     * @param flag               选择证书
     * @param purpose            证书用途
     * @param isHasNoSource      是否签名源数据
     * @see SignConfiguration#SignConfiguration(String, String, String, Integer, String, Integer, Integer, Boolean, Integer)
     */
    public SignConfiguration(String certContent, String certFilePath, String charset, Integer algorithm, String pwd, Integer flag, Integer purpose, Boolean isHasNoSource) {
        // includeCertOption is passed as null, so its key is still present, holding null.
        this(certContent, certFilePath, charset, algorithm, pwd, flag, purpose, isHasNoSource, null);
    }


    /**
     * @param certContent        签名证书内容
     * @param certFilePath       签名证书路径
     * @param charset            字符集
     * @param algorithm          签名算法
     * @param pwd                加密机pwd
     * @param flag               选择证书
     * @param purpose            证书用途
     * @param isHasNoSource      是否签名源数据
     * @param includeCertOption  签名是否包含带证书
     */
    public SignConfiguration(String certContent, String certFilePath, String charset, Integer algorithm, String pwd, Integer flag, Integer purpose, Boolean isHasNoSource,
                             Integer includeCertOption) {
        // Every key is stored even when its argument is null, so after this constructor the map
        // always holds all nine keys.
        conf.put("HSM_sign_certContent", certContent);
        conf.put("HSM_sign_certFilePath", certFilePath);
        conf.put("HSM_charset", charset);
        conf.put("HSM_sign_algorithm", algorithm);
        conf.put("HSM_pwd", pwd);
        conf.put("HSM_flag", flag);
        conf.put("HSM_sign_purpose", purpose);
        conf.put("HSM_sign_isHasNoSource", isHasNoSource);
        conf.put("HSM_sign_includeCertOption", includeCertOption);
        // Element 1 of the stack trace is normally this constructor's own frame, so the banner
        // names this class and the method "<init>".
        log.debug("****************" + Thread.currentThread().getStackTrace()[1].getClassName() + "." + Thread.currentThread().getStackTrace()[1].getMethodName() + "打印加密机签名参数****************");
        log.debug("加密机签名证书内容:" + certContent);
        log.debug("加密机签名证书存放路径:" + certFilePath);
        log.debug("加密机字符集:" + charset);
        log.debug("加密机签名算法:" + algorithm);
        // Only whether a password was given is logged; a non-null value shows as asterisks, so
        // this constructor never writes the secret itself to the log.
        log.debug("加密机访问密码:" + (pwd == null ? null : "******"));
        log.debug("加密机获取证书对应密钥对的方式:" + flag);
        log.debug("加密机签名证书的用途:" + purpose);
        log.debug("加密机签名是否包含原文:" + isHasNoSource);
        log.debug("加密机签名是否包含带证书:" + includeCertOption);
        log.debug("****************" + Thread.currentThread().getStackTrace()[1].getClassName() + "." + Thread.currentThread().getStackTrace()[1].getMethodName() + "打印加密机签名参数****************");

    }
}
