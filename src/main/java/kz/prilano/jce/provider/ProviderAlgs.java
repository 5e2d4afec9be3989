/*
 * Numeric CSP algorithm identifiers; GammaProvider passes the hash ones to cpCreateHash and
 * GammaParameters.
 */
package kz.prilano.jce.provider;

/**
 * Algorithm identifiers of the CSP.
 */
public enum ProviderAlgs {

    GOST_34_11_94(0x801E),
    GOST_34_11_2012_256(0x8021),
    GOST_34_11_2012_512(0x8022),
    EC_512_1024_GOST_34_10_2012_A(0x2E49);

    public final int alg;

    ProviderAlgs(int alg) {
        this.alg = alg;
    }
}
