/*
 * Tests ECGOST3410Signer through GammaParameters: a CSP key signs a hash, and verification is
 * given only an algorithm id and the encoded public key. Card, token and HSM keys go through the
 * same signer and must give signatures the container's public key accepts, while hardware refusals
 * must surface as JCEHardwareException with a fixed message. The public key is the container's key
 * pair exported by cpExportKeyData as a DER SubjectPublicKeyInfo.
 */
package kz.prilano.crypto.signers;

import static kz.prilano.example.EnvelopedDataExample.newContainer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.PrivateKey;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.junit.Test;

import kz.prilano.asn1.cryptopro.CryptoProObjectIdentifiers;
import kz.prilano.crypto.params.GammaParameters;
import kz.prilano.crypto.pcsc.jacarta.TokenGammaJaCarta;
import kz.prilano.crypto.pcsc.kztoken.TokenKzToken;
import kz.prilano.crypto.pcsc.safenet.TokenSafeNet;
import kz.prilano.jce.exception.JCEHardwareException;
import kz.prilano.jce.provider.JCEECPrivateKey;
import kz.prilano.jce.provider.JCEGammaPrivateKey;
import kz.prilano.jce.provider.JCEHsmPkcs11PrivateKey;
import kz.prilano.jce.provider.JCEJaCartaPrivateKey;
import kz.prilano.jce.provider.JCEKAZTokenPrivateKey;
import kz.prilano.jce.provider.JCESafeNetPrivateKey;
import kz.prilano.jce.provider.ProviderAlgs;
import kz.prilano.pkcs11.jna.PKCS11Utils;
import kz.prilano.tumarcsp.TumarCspFunctions;

public class ECGOST3410SignerTest {

    private static final int HASH = ProviderAlgs.GOST_34_11_94.alg;
    /**
     * A fresh container per test instance; the card and HSM keys below sign with this same key
     * pair.
     */
    private final Number hProv = newContainer();
    /**
     * A 32-byte and a 64-byte hash value, so both lengths pass through every signer.
     */
    private final byte[][] hashes = { new byte[32], new byte[64] };

    {
        // The loop runs 64 times, so each byte of the 32-byte hash is written twice and keeps the
        // second value: index 0 ends as (byte) (32 * 7), that is 224 stored as -32.
        for (int i = 0; i < 64; i++) {
            hashes[0][i % 32] = (byte) (i * 7);
            hashes[1][i] = (byte) (i * 3 + 1);
        }
    }

    private static byte[] publicKey(Number hProv) {
        // Key spec 2 selects the container's signature key pair and blob type 6 asks for its
        // public key as SubjectPublicKeyInfo.
        return TumarCspFunctions.cpExportKeyData(hProv, TumarCspFunctions.cpGetUserKey(hProv, 2), 0, 6, 0);
    }

    private static byte[] sign(PrivateKey key, Number hProv, byte[] hash) {
        ECGOST3410Signer signer = new ECGOST3410Signer();
        signer.init(true, new GammaParameters(key, hProv, HASH, 2, null, null));
        return signer.generateSignature(hash);
    }

    private static boolean verify(String alg, byte[] publicKey, byte[] hash, byte[] signature) {
        ECGOST3410Signer signer = new ECGOST3410Signer();
        // No private key or context is passed for verifying; the algorithm id and public key bytes
        // carry all that is needed.
        signer.init(false, new GammaParameters(null, null, HASH, 2, alg, publicKey));
        return signer.verifySignature(hash, signature);
    }

    @Test
    public void aCspKeySignsAndOnlyItsPublicKeyVerifiesTheSameHash() {
        byte[] signature = sign(new JCEECPrivateKey(hProv), hProv, hashes[0]);
        String alg = CryptoProObjectIdentifiers.gostR3410_2001.getId();
        assertTrue(verify(alg, publicKey(hProv), hashes[0], signature));
        // The same signature must fail on the other hash and under another container's key.
        assertFalse(verify(alg, publicKey(hProv), hashes[1], signature));
        assertFalse(verify(alg, publicKey(newContainer()), hashes[0], signature));
    }

    @Test
    public void aGost2012_512KeyIsConvertedBeforeImport() throws Exception {
        byte[] signature = sign(new JCEECPrivateKey(hProv), hProv, hashes[1]);
        // The key bits are re-wrapped under the GOST 2012-512 identifier, so this verifies only if
        // the signer handles that identifier before importing the key.
        SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(ASN1Object.fromByteArray(publicKey(hProv)));
        byte[] key2012 = new SubjectPublicKeyInfo(new AlgorithmIdentifier(CryptoProObjectIdentifiers.gostR3410_12_512),
                info.getPublicKeyData().getBytes()).getDEREncoded();
        assertTrue(verify(CryptoProObjectIdentifiers.gostR3410_12_512.getId(), key2012, hashes[1], signature));
        // The same key bytes named by this other identifier must not verify.
        assertFalse(verify("1.2.643.2.2.19", key2012, hashes[1], signature));
    }

    @Test
    public void cardAndHsmKeysSignWithTheirRetries() {
        // Each device works over hProv; the two HSM keys differ only in their last argument, null
        // or an object.
        PrivateKey[] keys = {
                new JCEJaCartaPrivateKey(new TokenGammaJaCarta("1234", "key", hProv), "key", "1234"),
                new JCESafeNetPrivateKey(new TokenSafeNet("1234", "key", hProv), "key", "1234"),
                new JCEKAZTokenPrivateKey(new TokenKzToken("1234", 5, hProv), 5, "1234"),
                new JCEHsmPkcs11PrivateKey(hProv.longValue(), 2, PKCS11Utils.CKM_GOSTR3410, 64, null),
                new JCEHsmPkcs11PrivateKey(hProv.longValue(), 2, PKCS11Utils.CKM_GOSTR3410, 64, new Object()) };
        for (PrivateKey key : keys) {
            // the first signature selects the applet and verifies the PIN, the second verifies it again
            for (byte[] hash : hashes) {
                // The signature is made with a null context, so it comes from the key's device
                // alone, yet must verify against the container's public key.
                assertTrue(key.getClass().getSimpleName(), verify(null, publicKey(hProv), hash, sign(key, null, hash)));
            }
        }
    }

    @Test
    public void hardwareRefusalsEndInJCEHardwareException() {
        // A wrong PIN "0000" on each card, an unknown key name "other", mechanism 0x1200 where the
        // HSM signs only with 0x1201, and a bare JCEGammaPrivateKey subclass.
        PrivateKey[] keys = {
                new JCEJaCartaPrivateKey(new TokenGammaJaCarta("1234", "key", hProv), "key", "0000"),
                new JCESafeNetPrivateKey(new TokenSafeNet("1234", "key", hProv), "key", "0000"),
                new JCEKAZTokenPrivateKey(new TokenKzToken("1234", 5, hProv), 5, "0000"),
                new JCEJaCartaPrivateKey(new TokenGammaJaCarta("1234", "key", hProv), "other", "1234"),
                new JCEHsmPkcs11PrivateKey(hProv.longValue(), 2, 0x1200, 64, null),
                new JCEGammaPrivateKey() { } };
        // Messages pair with keys by index; 25536 is the status word 0x63C0 (wrong PIN) and 27272
        // is 0x6A88 (unknown key), both written in decimal.
        String[] messages = { "Signature error password not correct [25536]", "Signature error password not correct [25536]",
                "Signature error password not correct [25536]", "Signature error [27272]",
                "Signature error CKR_MECHANISM_INVALID 0x1200", "Unknown private key " };
        for (int i = 0; i < keys.length; i++) {
            try {
                sign(keys[i], null, hashes[0]);
                // Reached only if signing did not throw, which fails the case with its expected
                // message.
                fail(messages[i]);
            } catch (JCEHardwareException e) {
                assertEquals(messages[i], e.getMessage());
            }
        }
    }
}
