/*
 * STAND-IN for a SafeNet card (a device that can't be had here); see CardStandIn. It takes the
 * hash in reversed byte order, gives r and s each reversed, and leaves the status word 90 00
 * after the signature of a 64-byte hash.
 */
package kz.prilano.crypto.pcsc.safenet;

import kz.prilano.core.UtilCM;
import kz.prilano.crypto.pcsc.CardStandIn;
import kz.prilano.crypto.pcsc.ResponceCard;
import kz.prilano.crypto.pcsc.android.CardException;

public class TokenSafeNet extends CardStandIn {

    public TokenSafeNet(String pin, String keyName, Number hProv) {
        super(pin, keyName, hProv, true);
    }

    public ResponceCard selectAplet() throws CardException {
        return select();
    }

    public ResponceCard verifyPin(String pin) throws CardException {
        return verify(pin);
    }

    public ResponceCard signature(String keyName, byte[] hash) throws CardException {
        ResponceCard responce = reverseParts(sign(keyName, UtilCM.inverseCopyByte(hash, 0, hash.length)));
        if (responce.getRetCode() != 0x9000 || hash.length != 64)
            return responce;
        byte[] data = UtilCM.copyByte(responce.getData(), 0, responce.getData().length + 2);
        data[data.length - 2] = (byte) 0x90;
        return new ResponceCard(0x9000, data);
    }
}
