/*
 * Checked exception raised with a message alone; no cause is chained.
 */
package net.belrerix.exception;

public class VerifyException extends Exception {

    public VerifyException(String message) {
        super(message);
    }
}
