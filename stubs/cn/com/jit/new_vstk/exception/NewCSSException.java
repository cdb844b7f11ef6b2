/* Stand-in for the JIT signing server client (new_vstk), not the real one: the "server" is a PKCS#12 file named in cssconfig.properties (keys keystore and password; alias = cert id). */
package cn.com.jit.new_vstk.exception;

public class NewCSSException extends Exception {
    private final String code;
    private final String description;

    public NewCSSException(String code, String description) {
        super(code + ": " + description);
        this.code = code;
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
