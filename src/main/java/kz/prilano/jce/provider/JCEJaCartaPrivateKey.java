package kz.prilano.jce.provider;

import kz.prilano.crypto.pcsc.jacarta.TokenGammaJaCarta;

/**
 * A key on a JaCarta card, named on the card and opened with the card's PIN.
 */
public class JCEJaCartaPrivateKey extends JCEGammaPrivateKey {

    private final TokenGammaJaCarta token;
    private final String name;
    private final String password;

    public JCEJaCartaPrivateKey(TokenGammaJaCarta token, String name, String password) {
        this.token = token;
        this.name = name;
        this.password = password;
    }

    public TokenGammaJaCarta getToken() {
        return token;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }
}
