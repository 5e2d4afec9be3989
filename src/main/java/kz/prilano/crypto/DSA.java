package kz.prilano.crypto;

import org.bouncycastle.crypto.CipherParameters;

/**
 * A signer of hash values whose signatures are byte arrays in the CSP's format.
 */
public interface DSA {

    void init(boolean forSigning, CipherParameters param);

    byte[] generateSignature(byte[] message);

    boolean verifySignature(byte[] message, byte[] signature);
}
