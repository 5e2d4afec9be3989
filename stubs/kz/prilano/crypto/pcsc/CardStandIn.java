/*
 * STAND-IN: the shared part of the smart card stand-ins (JaCarta, SafeNet, KazToken); the cards are
 * devices that can't be had here. A card answers with status words: 0x6D00 while its applet is not
 * selected, 0x6414 while the PIN is not verified (it must be verified again for each signature),
 * 0x63C0 for a wrong PIN, 0x6A88 for an unknown key, 0x9000 with data on success. Its one key
 * pair is held in a context of the CSP stand-in, which signs the hash value.
 */
package kz.prilano.crypto.pcsc;

import kz.prilano.core.UtilCM;
import kz.prilano.crypto.pcsc.android.CardException;
import kz.prilano.jce.provider.ProviderAlgs;
import kz.prilano.tumarcsp.TumarCspFunctions;

public abstract class CardStandIn {

    private final String pin;
    private final Object keyId;
    private final Number hProv;
    private boolean selected;
    private boolean verified;

    /**
     * @param hProv     the CSP context holding the card's key pair
     * @param hasApplet whether the applet must be selected before use
     */
    protected CardStandIn(String pin, Object keyId, Number hProv, boolean hasApplet) {
        this.pin = pin;
        this.keyId = keyId;
        this.hProv = hProv;
        this.selected = !hasApplet;
    }

    protected ResponceCard select() {
        selected = true;
        return new ResponceCard(0x9000, new byte[0]);
    }

    protected ResponceCard verify(String pin) {
        if (!selected)
            return new ResponceCard(0x6D00, new byte[0]);
        verified = this.pin.equals(pin);
        return new ResponceCard(verified ? 0x9000 : 0x63C0, new byte[0]);
    }

    /**
     * Signs the hash value with the card's key, r || s as the CSP gives it.
     */
    protected ResponceCard sign(Object keyId, byte[] hash) throws CardException {
        if (!selected || !verified || !this.keyId.equals(keyId))
            return new ResponceCard(!selected ? 0x6D00 : !verified ? 0x6414 : 0x6A88, new byte[0]);
        verified = false;
        Number hHash = 0;
        try {
            hHash = TumarCspFunctions.cpCreateHash(hProv, ProviderAlgs.GOST_34_11_94.alg, 0, 0);
            TumarCspFunctions.cpSetHashParam(hProv, hHash, 2, hash, 0);
            return new ResponceCard(0x9000, TumarCspFunctions.cpSignHashData(hProv, hHash, 2, "", 0));
        } catch (RuntimeException e) {
            throw new CardException("card error: " + e.getMessage());
        } finally {
            if (hHash.longValue() != 0)
                TumarCspFunctions.cpDestroyHash(hProv, hHash);
        }
    }

    /**
     * A successful answer with the byte order of r and s each reversed, as some cards give it.
     */
    protected static ResponceCard reverseParts(ResponceCard responce) {
        if (responce.getRetCode() != 0x9000)
            return responce;
        return new ResponceCard(0x9000, UtilCM.reverseParts(responce.getData(), 0));
    }
}
