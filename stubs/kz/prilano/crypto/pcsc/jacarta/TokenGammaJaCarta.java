/*
 * STAND-IN for a JaCarta card with the Gamma applet (a device that can't be had here); see
 * CardStandIn. It gives r and s each in reversed byte order.
 */
package kz.prilano.crypto.pcsc.jacarta;

import kz.prilano.crypto.pcsc.CardStandIn;
import kz.prilano.crypto.pcsc.ResponceCard;
import kz.prilano.crypto.pcsc.android.CardException;

public class TokenGammaJaCarta extends CardStandIn {

    public TokenGammaJaCarta(String pin, String keyName, Number hProv) {
        super(pin, keyName, hProv, true);
    }

    public ResponceCard selectApplet() throws CardException {
        return select();
    }

    public ResponceCard verifyPin(String pin) throws CardException {
        return verify(pin);
    }

    public ResponceCard signature(String keyName, byte[] hash) throws CardException {
        return reverseParts(sign(keyName, hash));
    }
}
