package kz.prilano.asn1.cryptopro;

import org.bouncycastle.asn1.DERObjectIdentifier;

/**
 * Object identifiers of the algorithms the CSP names in CMS structures.
 */
public enum GammaObjectIndentifiers {

    /** GOST 28147-89 encryption */
    gost28147("1.2.643.2.2.21");

    private final String id;

    GammaObjectIndentifiers(String id) {
        this.id = id;
    }

    public DERObjectIdentifier getDERObjectIdentifier() {
        return new DERObjectIdentifier(id);
    }
}
