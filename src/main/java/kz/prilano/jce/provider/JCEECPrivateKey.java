package kz.prilano.jce.provider;

/**
 * The signature key pair of a CSP container, reached through the context that holds it.
 */
public class JCEECPrivateKey extends JCEGammaPrivateKey {

    private final Number handleProv;

    public JCEECPrivateKey(Number handleProv) {
        this.handleProv = handleProv;
    }

    public Number getHandleProv() {
        return handleProv;
    }
}
