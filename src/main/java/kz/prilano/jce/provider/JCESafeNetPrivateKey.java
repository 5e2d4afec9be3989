package kz.prilano.jce.provider;

import kz.prilano.crypto.pcsc.safenet.TokenSafeNet;

/**
 * A key on a SafeNet card, named on the card and opened with the card's PIN.
 */
public class JCESafeNetPrivateKey extends JCEGammaPrivateKey {

    private final TokenSafeNet token;
    private final String name;
    private final String password;

    public JCESafeNetPrivateKey(TokenSafeNet token, String name, String password) {
        this.token = token;
        this.name = name;
        this.password = password;
    }

    public TokenSafeNet getToken() {
        return token;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }
}
