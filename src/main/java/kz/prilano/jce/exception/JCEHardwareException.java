package kz.prilano.jce.exception;

/**
 * A token, card or HSM refused or failed an operation.
 */
public class JCEHardwareException extends RuntimeException {

    public JCEHardwareException(String message) {
        super(message);
    }
}
