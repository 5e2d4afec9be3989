/*
 * Checks PollingResponse against CMP messages built by hand with Bouncy Castle. A CA context and a
 * user context come from newContainer, the CA issues the user a certificate, and each message is
 * protected by the CA key's GOST signature or by an HMAC-SHA1 keyed with a password. verify
 * imports the CA certificate into the user's context and runs verifyResponse, so each test covers
 * reading the body tag, checking protection and reading the body. Cases cover issued and waiting
 * certificates, polling and general responses, and refused messages.
 */
package kz.prilano.cmp;

import static kz.prilano.example.EnvelopedDataExample.certificate;
import static kz.prilano.example.EnvelopedDataExample.newContainer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.crypto.RuntimeCryptoException;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.Test;

import kz.prilano.jce.provider.ProviderAlgs;
import kz.prilano.tumarcsp.TumarCspFunctions;

public class PollingResponseTest {

    /**
     * JUnit makes a new instance per test method, so each test works on its own pair of contexts
     * and its own params map.
     */
    private final Number ca = newContainer();
    private final Number user = newContainer();
    private final X509Certificate issued;
    private final Map<String, Object> params = new HashMap<String, Object>();

    public PollingResponseTest() throws Exception {
        issued = certificate(ca, "CN=User", user, 7);
    }

    private static DERSequence sequence(DEREncodable... items) {
        ASN1EncodableVector vector = new ASN1EncodableVector();
        for (DEREncodable item : items)
            vector.add(item);
        return new DERSequence(vector);
    }

    /**
     * An ip or cp body: the CA certificate in caPubs, and one CertResponse with the issued certificate.
     */
    private DEREncodable certRep(int status) throws Exception {
        DEREncodable cert = ASN1Object.fromByteArray(issued.getEncoded());
        DEREncodable caCert = ASN1Object.fromByteArray(certificate(ca, "CN=CA", ca, 1).getEncoded());
        // Follows CertRepMessage: caPubs under tag [1], then one CertResponse with certReqId 0, a
        // PKIStatusInfo holding status (0 accepted, 3 waiting) and the certificate under tag [0]
        // of CertOrEncCert.
        return sequence(new DERTaggedObject(1, sequence(caCert)), sequence(sequence(new DERInteger(0),
                sequence(new DERInteger(status)), sequence(new DERTaggedObject(0, cert)))));
    }

    /**
     * A PKIMessage signed by the CA's key, or protected by an HMAC-SHA1 of the password.
     */
    private PollingResponse response(int type, DEREncodable content, String password) throws Exception {
        // A minimal PKIHeader: pvno 2, sender and recipient, with no optional fields.
        ASN1Encodable header = sequence(new DERInteger(2), new GeneralName(new X509Name("CN=CA")),
                new GeneralName(new X509Name("CN=User")));
        // The tag number is the body type verifyResponse reads back as responseTypeCode, for
        // example 26 for pollRep.
        DERTaggedObject body = new DERTaggedObject(type, content);
        // Protection covers the DER of header and body together, as RFC 4210's ProtectedPart.
        byte[] part = sequence(header, body).getDEREncoded();
        byte[] protection;
        if (password != null) {
            HMac mac = new HMac(new SHA1Digest());
            // The raw UTF-8 password is the MAC key; SHA-1 gives the 20-byte output.
            mac.init(new KeyParameter(password.getBytes("UTF-8")));
            mac.update(part, 0, part.length);
            protection = new byte[20];
            mac.doFinal(protection, 0);
        } else {
            Number hHash = TumarCspFunctions.cpCreateHash(ca, ProviderAlgs.GOST_34_11_94.alg, 0, 0);
            TumarCspFunctions.cpHashData(ca, hHash, part, part.length, 0);
            // The CA's own context signs, so only the imported CA certificate can verify it.
            protection = TumarCspFunctions.cpSignHashData(ca, hHash, 2, "", 0);
        }
        PollingResponse response = new PollingResponse();
        // Protection is the third element, a BIT STRING under tag [0].
        response.setResponse(sequence(header, body, new DERTaggedObject(0, new DERBitString(protection))).getDEREncoded());
        return response;
    }

    private boolean verify(PollingResponse response) throws Exception {
        X509Certificate caCert = certificate(ca, "CN=CA", ca, 1);
        // The key handle returned by importing the CA certificate into the user's context is what
        // the response is checked against.
        Number hCaKey = TumarCspFunctions.cpImportKey(user, caCert.getEncoded(), caCert.getEncoded().length, 0, 0);
        return response.verifyResponse(user, hCaKey, params);
    }

    @Test
    public void anIssuedCertificateIsVerifiedAndMovedIntoTheContainer() throws Exception {
        params.put("processResponse", true);
        PollingResponse response = response(1, certRep(0), null);
        assertTrue(verify(response));
        assertEquals(0, response.getStatus());
        // Reads back from the user's key what the container now holds; processResponse must have
        // stored the issued certificate there.
        byte[] stored = TumarCspFunctions.cpGetKeyParamData(user, TumarCspFunctions.cpGetUserKey(user, 2), 26, 0);
        assertArrayEquals(issued.getEncoded(), stored);
        assertEquals(1, response.getCertificates().size());
        assertArrayEquals(issued.getEncoded(), response.getCertificates().get(0));
    }

    @Test
    public void aPasswordProtectedWaitingResponseGivesTheStartTime() throws Exception {
        PollingResponse response = response(3, certRep(3), "secret");
        params.put("userPassword", "secret");
        assertTrue(verify(response));
        assertEquals(3, response.getStatus());
        // getTime is private, so reflection reaches it; for a waiting response it must equal the
        // issued certificate's notBefore.
        Method getTime = PollingResponse.class.getDeclaredMethod("getTime");
        getTime.setAccessible(true);
        assertEquals(issued.getNotBefore(), getTime.invoke(response));
    }

    @Test
    public void pollRepGivesCheckAfterAndGenpNoCertificates() throws Exception {
        // pollRep content: one entry of certReqId 0 and checkAfter 60, which getCheckAfter must
        // return.
        PollingResponse pollRep = response(26, sequence(sequence(new DERInteger(0), new DERInteger(60))), null);
        assertTrue(verify(pollRep));
        assertEquals(Integer.valueOf(60), pollRep.getCheckAfter());
        PollingResponse genp = response(22, sequence(), null);
        assertTrue(verify(genp));
        assertTrue(genp.getCertificates().isEmpty());
    }

    @Test
    public void changedOrUnknownResponsesAreRefused() throws Exception {
        PollingResponse response = response(1, certRep(0), null);
        byte[] changed = response.response.clone();
        // Flipping one bit near the end of the encoding must make the check fail with
        // NTE_BAD_SIGNATURE.
        changed[changed.length - 80] ^= 1;
        response.setResponse(changed);
        try {
            verify(response);
            fail("a changed response verified");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("NTE_BAD_SIGNATURE"));
        }
        params.put("userPassword", "wrong");
        try {
            verify(response(1, certRep(0), "secret"));
            fail("a wrong password verified");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("NTE_BAD_SIGNATURE"));
        }
        params.remove("userPassword");
        try {
            // Tag 23 is none of 1, 3, 22 or 26, so the body type itself is refused.
            verify(response(23, sequence(), null));
            fail("an unknown body type verified");
        } catch (RuntimeCryptoException e) {
            assertEquals("Unknown polling response type: 23", e.getMessage());
        }
    }
}
