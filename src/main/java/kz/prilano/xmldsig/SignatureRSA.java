package kz.prilano.xmldsig;

import org.apache.xml.security.algorithms.implementations.SignatureBaseRSA;
import org.apache.xml.security.signature.XMLSignatureException;

/**
 * XML signatures under the RSA URIs. Each nested class signs through the JCE signature that
 * JCEMapper names for its URI.
 */
public abstract class SignatureRSA extends SignatureBaseRSA {

    public SignatureRSA() throws XMLSignatureException {
        super();
    }

    public static class RSAwhisSHA1 extends SignatureRSA {

        public RSAwhisSHA1() throws XMLSignatureException {
            super();
        }

        @Override
        public String engineGetURI() {
            return "http://www.w3.org/2001/04/xmldsig-more#rsa-sha1";
        }
    }

    public static class RSAwhisSHA256Token extends SignatureRSA {

        public RSAwhisSHA256Token() throws XMLSignatureException {
            super();
        }

        @Override
        public String engineGetURI() {
            return "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
        }
    }
}
