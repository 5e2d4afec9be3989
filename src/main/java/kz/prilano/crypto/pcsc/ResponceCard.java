package kz.prilano.crypto.pcsc;

/**
 * A card's answer to a command: the status word and the data before it.
 */
public class ResponceCard {

    private final int retCode;
    private final byte[] data;

    public ResponceCard(int retCode, byte[] data) {
        this.retCode = retCode;
        this.data = data;
    }

    public int getRetCode() {
        return retCode;
    }

    public byte[] getData() {
        return data;
    }
}
