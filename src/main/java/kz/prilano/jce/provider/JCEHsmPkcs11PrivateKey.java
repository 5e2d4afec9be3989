package kz.prilano.jce.provider;

/**
 * A private key object of a PKCS#11 HSM session. A session shared between threads comes with
 * the object its calls lock on.
 */
public class JCEHsmPkcs11PrivateKey extends JCEGammaPrivateKey {

    private final long session;
    private final long privateKey;
    private final long mechanismId;
    private final int publicKeyLen;
    private final Object syncObject;

    public JCEHsmPkcs11PrivateKey(long session, long privateKey, long mechanismId, int publicKeyLen, Object syncObject) {
        this.session = session;
        this.privateKey = privateKey;
        this.mechanismId = mechanismId;
        this.publicKeyLen = publicKeyLen;
        this.syncObject = syncObject;
    }

    public boolean isSynchronized() {
        return syncObject != null;
    }

    public Object getSyncObject() {
        return syncObject;
    }

    public long getSession() {
        return session;
    }

    public long getPrivateKey() {
        return privateKey;
    }

    public long getMechanismId() {
        return mechanismId;
    }

    public int getPublicKeyLen() {
        return publicKeyLen;
    }
}
