package kz.prilano.crypto.pcsc.android;

/**
 * The connection to a smart card failed.
 */
public class CardException extends Exception {

    public CardException(String message) {
        super(message);
    }
}
