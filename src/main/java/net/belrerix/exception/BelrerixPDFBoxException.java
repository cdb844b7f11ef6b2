/*
 * Checked exception that carries only a message, with no cause attached.
 */
package net.belrerix.exception;

public class BelrerixPDFBoxException extends Exception {

    public BelrerixPDFBoxException(String message) {
        super(message);
    }
}
