/*
 * Registers GammaProvider, runs JCPXMLDSigInit, and checks with Apache XML Security that GOST and
 * RSA signature and digest URIs sign and verify an enveloped signature, and that changing the
 * signed text breaks verification.
 */
package kz.prilano.xmldsig;

import static kz.prilano.example.EnvelopedDataExample.certificate;
import static kz.prilano.example.EnvelopedDataExample.newContainer;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Security;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import kz.prilano.jce.provider.GammaProvider;
import kz.prilano.jce.provider.JCEECPrivateKey;

public class JCPXMLDSigInitTest {

    static {
        Security.addProvider(new GammaProvider());
        JCPXMLDSigInit.init();
        // init runs twice; if the second call threw, class initialisation would fail and every
        // test here would error.
        JCPXMLDSigInit.init();
    }

    /**
     * Signs a document enveloped, then checks the signature as it is and after the text is changed.
     */
    private static void signAndVerify(String signatureUri, String digestUri, Key privateKey, PublicKey publicKey) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Apache XML Security works on a namespace-aware DOM.
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream("<doc><text>Сәлем</text></doc>".getBytes("UTF-8")));
        XMLSignature signature = new XMLSignature(doc, "", signatureUri);
        doc.getDocumentElement().appendChild(signature.getElement());
        Transforms transforms = new Transforms(doc);
        // The enveloped transform drops the Signature element from the digested data, since it
        // sits inside the document it signs.
        transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
        // The empty URI references the whole document.
        signature.addDocument("", transforms, digestUri);
        signature.sign(privateKey);

        Element element = signature.getElement();
        // A new XMLSignature read from the element verifies against what the DOM holds now.
        assertTrue(signatureUri, new XMLSignature(element, "").checkSignatureValue(publicKey));
        // The first child of the root is the text element, as the XML has no whitespace between
        // tags.
        doc.getDocumentElement().getFirstChild().setTextContent("Сәлем!");
        assertFalse(signatureUri, new XMLSignature(element, "").checkSignatureValue(publicKey));
    }

    @Test
    public void gostAndRsaUrisSignAndVerifyThroughTheGammaProvider() throws Exception {
        Number hProv = newContainer();
        // The certificate is issued by the container to itself, to get a PublicKey object for that
        // key pair.
        PublicKey gostKey = certificate(hProv, "CN=Signer", hProv, 3).getPublicKey();
        signAndVerify("urn:EAEU:Signature:gostr34.10-2012-512", "urn:EAEU:Digest:gostr34.11-2012-512",
                new JCEECPrivateKey(hProv), gostKey);
        signAndVerify("http://www.w3.org/2001/04/xmldsig-more#gost34310-gost34311",
                "http://www.w3.org/2001/04/xmldsig-more#gost34311", new JCEECPrivateKey(hProv), gostKey);
        // The RSA pair comes from the platform's providers; the rsa-sha1 signature URI is combined
        // with a SHA-256 digest URI.
        KeyPair rsa = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        signAndVerify("http://www.w3.org/2001/04/xmldsig-more#rsa-sha1", "http://www.w3.org/2001/04/xmlenc#sha256",
                rsa.getPrivate(), rsa.getPublic());
    }
}
