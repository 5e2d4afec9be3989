package kz.prilano.asn1.cryptopro;

import org.bouncycastle.asn1.DERObjectIdentifier;

/**
 * CryptoPro and TC 26 object identifiers, those of Bouncy Castle and the GOST R 34.10-2012 ones it lacks.
 */
public interface CryptoProObjectIdentifiers extends org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers {

    /** GOST R 34.10-2012 public key, 512 bits */
    DERObjectIdentifier gostR3410_12_512 = new DERObjectIdentifier("1.2.643.7.1.1.1.2");
}
