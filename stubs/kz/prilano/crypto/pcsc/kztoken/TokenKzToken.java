/*
 * STAND-IN for a KazToken card (a device that can't be had here); see CardStandIn. It has no
 * applet to select, its user PIN is reference 2, and it gives the signature as the CSP does.
 */
package kz.prilano.crypto.pcsc.kztoken;

import kz.prilano.crypto.pcsc.CardStandIn;
import kz.prilano.crypto.pcsc.ResponceCard;
import kz.prilano.crypto.pcsc.android.CardException;

public class TokenKzToken extends CardStandIn {

    public TokenKzToken(String pin, int idKey, Number hProv) {
        super(pin, idKey, hProv, false);
    }

    public ResponceCard verifyPin(byte pinReference, String pin) throws CardException {
        return pinReference == 2 ? verify(pin) : new ResponceCard(0x6A88, new byte[0]);
    }

    public ResponceCard getSignature(int idKey, byte[] hash) throws CardException {
        return sign(idKey, hash);
    }

    public ResponceCard signature(int idKey, byte[] hash) throws CardException {
        return sign(idKey, hash);
    }
}
