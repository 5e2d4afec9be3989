/*
 * Round-trips a text through CMSGammaEnvelopedData for two key recipients and checks who can open
 * it. encrypt builds the envelope in the sender-key mode or the ELGAM mode, adds both recipients
 * by certificate, encodes it as ContentInfo, and parses the bytes into a fresh object, so each
 * test decrypts only what was encoded. Recipients are found either by private key plus certificate
 * serial or through a key store whose aliases are serials in hex.
 */
package kz.prilano.cms;

import static kz.prilano.example.EnvelopedDataExample.certificate;
import static kz.prilano.example.EnvelopedDataExample.newContainer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.util.Collections;
import java.util.Map;

import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.junit.Test;

import kz.prilano.jce.provider.JCEECPrivateKey;

public class CMSGammaEnvelopedDataTest {

    private final byte[] text = "Қазақстан Республикасы".getBytes();
    /**
     * Each field is a separate CSP context with its own key pair; JUnit builds a new test instance
     * per test method, so every test gets fresh keys.
     */
    private final Number sender = newContainer();
    private final Number first = newContainer();
    private final Number second = newContainer();

    /**
     * With elgamal false the text is encrypted under the sender's private key; with true
     * cryptTextELGAM is used, which takes no sender key.
     */
    private CMSGammaEnvelopedData encrypt(boolean elgamal) throws Exception {
        CMSGammaEnvelopedData envelope = new CMSGammaEnvelopedData();
        if (elgamal)
            envelope.cryptTextELGAM(text);
        else
            envelope.cryptText(text, new JCEECPrivateKey(sender));
        // Serials 11 and 0xFF are the values the tests later pass to decryptText to pick each
        // recipient.
        envelope.addKeyRecipient(certificate(sender, "CN=First", first, 11));
        envelope.addKeyRecipient(certificate(sender, "CN=Second", second, 0xFF));
        // The sender's own certificate, serial 10, is given to generateEnvelopedData rather than
        // added as a recipient.
        byte[] encoded = new ContentInfo(CMSObjectIdentifiers.envelopedData,
                envelope.generateEnvelopedData(certificate(sender, "CN=Sender", sender, 10))).getEncoded();
        // The envelope is closed only after its bytes have been taken.
        envelope.close();
        // Parsing the encoded bytes leaves behind all state of the sending object, so decryption
        // rests on the encoding alone.
        return new CMSGammaEnvelopedData(encoded);
    }

    @Test
    public void eachRecipientDecryptsWithItsKey() throws Exception {
        for (boolean elgamal : new boolean[] { false, true }) {
            CMSGammaEnvelopedData received = encrypt(elgamal);
            assertEquals("CN=Sender", received.getSenderCert().getSubjectX500Principal().getName());
            // The test expects 3 unprotected attributes in both modes.
            assertEquals(3, received.getUnAttr().size());
            assertArrayEquals(text, received.decryptText(new JCEECPrivateKey(first), BigInteger.valueOf(11)));
            assertArrayEquals(text, received.decryptText(new JCEECPrivateKey(second), BigInteger.valueOf(0xFF)));
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void aKeyOfNoRecipientIsRefused() throws Exception {
        // The sender has a certificate, serial 10, but was never added with addKeyRecipient, so
        // its key must be refused with IllegalArgumentException.
        encrypt(false).decryptText(new JCEECPrivateKey(sender), BigInteger.valueOf(10));
    }

    @Test
    public void decryptsWithTheKeyStoreEntryOfTheSerialHex() throws Exception {
        // Only the second recipient's key is in the store, under alias "00FF": its serial 0xFF
        // written as four hex digits.
        KeyStore store = keyStore(Collections.<String, Key>singletonMap("00FF", new JCEECPrivateKey(second)));
        // The store hands out a key only for exactly "pass", so this assertion holds only if the
        // padded password " pass " reaches the store as "pass".
        assertArrayEquals(text, encrypt(false).dencryptText(store, " pass "));
    }

    @Test(expected = IllegalArgumentException.class)
    public void aKeyStoreWithoutARecipientsKeyIsRefused() throws Exception {
        // The store is empty, so no alias matches either recipient.
        encrypt(false).decryptText(keyStore(Collections.<String, Key>emptyMap()), null);
    }

    /**
     * A key store over a map, the way a caller's key store hands out CSP keys.
     */
    private static KeyStore keyStore(final Map<String, Key> keys) throws Exception {
        // KeyStore's constructor is protected, hence the anonymous subclass closed by "{ }"; the
        // SPI reads keys from the map and ignores every write.
        KeyStore store = new KeyStore(new KeyStoreSpi() {
            public Key engineGetKey(String alias, char[] password) {
                // A wrong password yields null, the same as a missing alias.
                return "pass".equals(new String(password)) ? keys.get(alias) : null;
            }
            public java.security.cert.Certificate[] engineGetCertificateChain(String alias) { return null; }
            public java.security.cert.Certificate engineGetCertificate(String alias) { return null; }
            public java.util.Date engineGetCreationDate(String alias) { return null; }
            public void engineSetKeyEntry(String a, Key k, char[] p, java.security.cert.Certificate[] c) { }
            public void engineSetKeyEntry(String a, byte[] k, java.security.cert.Certificate[] c) { }
            public void engineSetCertificateEntry(String a, java.security.cert.Certificate c) { }
            public void engineDeleteEntry(String alias) { }
            public java.util.Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
            public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
            public int engineSize() { return keys.size(); }
            public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
            public boolean engineIsCertificateEntry(String alias) { return false; }
            public String engineGetCertificateAlias(java.security.cert.Certificate cert) { return null; }
            public void engineStore(java.io.OutputStream stream, char[] password) { }
            public void engineLoad(java.io.InputStream stream, char[] password) { }
        }, null, "map") { };
        // A KeyStore must be loaded before use or its methods throw KeyStoreException; here
        // engineLoad does nothing.
        store.load(null, null);
        return store;
    }
}
