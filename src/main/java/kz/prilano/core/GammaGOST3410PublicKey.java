package kz.prilano.core;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import kz.prilano.asn1.cryptopro.CryptoProObjectIdentifiers;

/**
 * GOST R 34.10 public keys in the form the CSP imports.
 */
public class GammaGOST3410PublicKey {

    /**
     * Re-wraps the key of a SubjectPublicKeyInfo under the CSP's algorithm identifier: the GOST
     * R 34.10 OID with the CSP algorithm as its parameter.
     */
    public static byte[] convertToGammaPublicKey(byte[] subjectPublicKeyInfo, int alg) {
        try {
            SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(ASN1Object.fromByteArray(subjectPublicKeyInfo));
            return new SubjectPublicKeyInfo(new AlgorithmIdentifier(CryptoProObjectIdentifiers.gostR3410_2001,
                    new DERInteger(alg)), info.getPublicKeyData().getBytes()).getDEREncoded();
        } catch (IOException e) {
            throw new IllegalArgumentException("Not a SubjectPublicKeyInfo", e);
        }
    }
}
