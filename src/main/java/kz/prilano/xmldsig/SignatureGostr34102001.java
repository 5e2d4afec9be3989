package kz.prilano.xmldsig;

import org.apache.xml.security.algorithms.implementations.SignatureBaseRSA;
import org.apache.xml.security.signature.XMLSignatureException;

/**
 * XML signatures under the GOST R 34.10-2001 (GOST R 34.11-94 digest) URI. Each nested class signs through the JCE signature that
 * JCEMapper names for its URI.
 */
public abstract class SignatureGostr34102001 extends SignatureBaseRSA {

    public SignatureGostr34102001() throws XMLSignatureException {
        super();
    }

    public static class Gostr34102001Gostr3411 extends SignatureGostr34102001 {

        public Gostr34102001Gostr3411() throws XMLSignatureException {
            super();
        }

        @Override
        public String engineGetURI() {
            return "http://www.w3.org/2001/04/xmldsig-more#gostr34102001-gostr3411";
        }
    }
}
