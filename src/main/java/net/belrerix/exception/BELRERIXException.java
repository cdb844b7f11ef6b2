/*
 * Checked exception that keeps a message together with its underlying cause.
 */
package net.belrerix.exception;

public class BELRERIXException extends Exception {

    public BELRERIXException(String message, Throwable cause) {
        super(message, cause);
    }
}
