package kz.prilano.jce.provider;

import kz.prilano.crypto.pcsc.kztoken.TokenKzToken;

/**
 * A key on a KazToken card, numbered on the card and opened with the card's user PIN.
 */
public class JCEKAZTokenPrivateKey extends JCEGammaPrivateKey {

    private final TokenKzToken token;
    private final int idKey;
    private final String password;

    public JCEKAZTokenPrivateKey(TokenKzToken token, int idKey, String password) {
        this.token = token;
        this.idKey = idKey;
        this.password = password;
    }

    public TokenKzToken getToken() {
        return token;
    }

    public int getIdKey() {
        return idKey;
    }

    public String getPassword() {
        return password;
    }
}
