package kz.prilano.jce.provider;

import java.security.PrivateKey;

/**
 * A GOST private key that never leaves its CSP container, card or HSM, so it has no encoding.
 */
public abstract class JCEGammaPrivateKey implements PrivateKey {

    public String getAlgorithm() {
        return "ECGOST3410";
    }

    public String getFormat() {
        return null;
    }

    public byte[] getEncoded() {
        return null;
    }
}
