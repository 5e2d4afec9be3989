package kz.prilano.crypto.params;

import java.security.PrivateKey;

import org.bouncycastle.crypto.CipherParameters;

/**
 * What ECGOST3410Signer needs: the private key and its CSP context to sign, or the public key
 * (SubjectPublicKeyInfo and its algorithm OID) to verify, and the CSP hash algorithm.
 */
public class GammaParameters implements CipherParameters {

    private final PrivateKey privKey;
    private final Number cspHandle;
    private final int hashAlgID;
    private final int cspKeyType;
    private final String publicKeyAlg;
    private final byte[] publicKey;

    public GammaParameters(PrivateKey privKey, Number cspHandle, int hashAlgID, int cspKeyType,
            String publicKeyAlg, byte[] publicKey) {
        this.privKey = privKey;
        this.cspHandle = cspHandle;
        this.hashAlgID = hashAlgID;
        this.cspKeyType = cspKeyType;
        this.publicKeyAlg = publicKeyAlg;
        this.publicKey = publicKey;
    }

    public PrivateKey getPrivKey() {
        return privKey;
    }

    public Number getCSPHandle() {
        return cspHandle;
    }

    public int gethashAlgID() {
        return hashAlgID;
    }

    public int getCSPkeyType() {
        return cspKeyType;
    }

    public String getPublicKeyAlg() {
        return publicKeyAlg;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }
}
