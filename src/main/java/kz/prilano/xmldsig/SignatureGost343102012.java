/*
 * Binds four XML signature URIs, two for 512-bit and two for 256-bit GOST R 34.10 signatures, to
 * the signing machinery of Apache Santuario's SignatureBaseRSA. The nested classes differ only in
 * the constant engineGetURI returns.
 */
package kz.prilano.xmldsig;

import org.apache.xml.security.algorithms.implementations.SignatureBaseRSA;
import org.apache.xml.security.signature.XMLSignatureException;

/**
 * XML signatures under the GOST R 34.10-2012 and 34.10-2015 URIs. Each nested class signs through the JCE signature that
 * JCEMapper names for its URI.
 */
public abstract class SignatureGost343102012 extends SignatureBaseRSA {

    /**
     * The base constructor calls engineGetURI to find the JCE algorithm and throws
     * XMLSignatureException when none is available, so each subclass returns a constant needing no
     * field set yet.
     */
    public SignatureGost343102012() throws XMLSignatureException {
        super();
    }

    public static class Gost343102012Gost343112012512 extends SignatureGost343102012 {

        public Gost343102012Gost343112012512() throws XMLSignatureException {
            super();
        }

        @Override
        public String engineGetURI() {
            return "http://www.w3.org/2001/04/xmldsig-more#gostr34102012-gostr34112012-512";
        }
    }

    public static class Gost34102015Gost34112015512 extends SignatureGost343102012 {

        public Gost34102015Gost34112015512() throws XMLSignatureException {
            super();
        }

        @Override
        public String engineGetURI() {
            return "urn:ietf:params:xml:ns:pkigovkz:xmlsec:algorithms:gostr34102015-gostr34112015-512";
        }
    }

    public static class Gost343102012Gost343112012256 extends SignatureGost343102012 {

        public Gost343102012Gost343112012256() throws XMLSignatureException {
            super();
        }

        /**
         * Two 256-bit URIs exist, an EAEU one and one in the CryptoPro namespace; each needs its
         * own class because a class reports one URI.
         */
        @Override
        public String engineGetURI() {
            return "urn:EAEU:Signature:gostr34.10-2012-256";
        }
    }

    public static class Gost343102012Gost343112012256_ru extends SignatureGost343102012 {

        public Gost343102012Gost343112012256_ru() throws XMLSignatureException {
            super();
        }

        @Override
        public String engineGetURI() {
            return "urn:ietf:params:xml:ns:cpxmlsec:algorithms:gostr34102012-gostr34112012-256";
        }
    }
}
