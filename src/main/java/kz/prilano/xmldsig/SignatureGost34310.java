package kz.prilano.xmldsig;

import org.apache.xml.security.algorithms.implementations.SignatureBaseRSA;
import org.apache.xml.security.signature.XMLSignatureException;

/**
 * XML signatures under the GOST R 34.10-94 (GOST R 34.11-94 digest) URI. Each nested class signs through the JCE signature that
 * JCEMapper names for its URI.
 */
public abstract class SignatureGost34310 extends SignatureBaseRSA {

    public SignatureGost34310() throws XMLSignatureException {
        super();
    }

    public static class Gost34310Gost34311 extends SignatureGost34310 {

        public Gost34310Gost34311() throws XMLSignatureException {
            super();
        }

        @Override
        public String engineGetURI() {
            return "http://www.w3.org/2001/04/xmldsig-more#gost34310-gost34311";
        }
    }
}
