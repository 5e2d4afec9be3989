/*
 * Registers GOST signature and digest services under fixed names and backs them with the Tumar
 * CSP. Each service's newInstance builds a GostSignature or GostDigest bound to one ProviderAlgs
 * hash, so the class name given to Service is never used to create anything. Both engines only
 * buffer input; at the end digest opens a short-lived CSP context, hashes everything at once and
 * releases it. Signing hands that hash to ECGOST3410Signer, while the one name with no hash uses
 * the JDK's SHA1withRSA.
 */
package kz.prilano.jce.provider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.MessageDigestSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import kz.prilano.crypto.params.GammaParameters;
import kz.prilano.crypto.signers.ECGOST3410Signer;
import kz.prilano.tumarcsp.TumarCspFunctions;

/**
 * The "GAMMA" JCE provider: GOST hashes through the CSP and GOST signatures through
 * ECGOST3410Signer, under the names JCPXMLDSigInit maps the XML signature URIs to.
 */
public class GammaProvider extends Provider {

    public GammaProvider() {
        super("GAMMA", 1.0, "GOST R 34.10 signatures and GOST R 34.11 hashes through the Tumar CSP");
        add("Signature", "ECGOST34310", ProviderAlgs.GOST_34_11_94);
        add("Signature", "CRYPTOPRO", ProviderAlgs.GOST_34_11_94);
        add("Signature", "GOST2012512withECGOST3410", ProviderAlgs.GOST_34_11_2012_512);
        add("Signature", "KZWITHGOST3410-2015-512", ProviderAlgs.GOST_34_11_2012_512);
        add("Signature", "KZWITHGOST3410-2015-256", ProviderAlgs.GOST_34_11_2012_256);
        // The null hash is what GostSignature reads as the choice of SHA1withRSA.
        add("Signature", "RSAwhisSHA1", null);
        add("MessageDigest", "GOST3411", ProviderAlgs.GOST_34_11_94);
        add("MessageDigest", "GOSTR3411", ProviderAlgs.GOST_34_11_94);
        add("MessageDigest", "GOST3411-2012-256", ProviderAlgs.GOST_34_11_2012_256);
        add("MessageDigest", "GOST3411-2012-512", ProviderAlgs.GOST_34_11_2012_512);
    }

    private void add(final String type, String name, final ProviderAlgs hash) {
        putService(new Service(this, type, name, GammaProvider.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                // type and hash are captured from the add call; any type other than Signature
                // yields a digest engine, and constructorParameter is ignored.
                return type.equals("Signature") ? new GostSignature(hash) : new GostDigest(hash);
            }
        });
    }

    /**
     * Hashes the data in a CSP context that holds no key pair.
     */
    static byte[] digest(ProviderAlgs hash, byte[] data) {
        // Acquired before the try, so a failure here leaves nothing to release.
        Number hProv = TumarCspFunctions.cpAcquireContext("", 0xF0000000);
        // Zero means no hash exists yet, so the finally block destroys the hash only if
        // cpCreateHash succeeded, while the context is released on every path.
        Number hHash = 0;
        try {
            hHash = TumarCspFunctions.cpCreateHash(hProv, hash.alg, 0, 0);
            TumarCspFunctions.cpHashData(hProv, hHash, data, data.length, 0);
            return TumarCspFunctions.cpGetHashParam(hProv, hHash, 2, 0);
        } finally {
            if (hHash.longValue() != 0)
                TumarCspFunctions.cpDestroyHash(hProv, hHash);
            TumarCspFunctions.cpReleaseContext(hProv, 0);
        }
    }

    static class GostDigest extends MessageDigestSpi {

        private final ProviderAlgs hash;
        /**
         * Input stays in memory until engineDigest, since the CSP is called once per digest; a
         * large input costs its full size.
         */
        private final ByteArrayOutputStream data = new ByteArrayOutputStream();

        GostDigest(ProviderAlgs hash) {
            this.hash = hash;
        }

        protected void engineUpdate(byte input) {
            data.write(input);
        }

        protected void engineUpdate(byte[] input, int offset, int len) {
            data.write(input, offset, len);
        }

        protected byte[] engineDigest() {
            byte[] value = digest(hash, data.toByteArray());
            // Clearing the buffer lets the same MessageDigest start a new digest, as the JCA
            // contract expects.
            data.reset();
            return value;
        }

        protected void engineReset() {
            data.reset();
        }
    }

    /**
     * A GOST signature of the CSP hash of the data, or, with no hash, the JDK's SHA1withRSA.
     */
    static class GostSignature extends SignatureSpi {

        private final ProviderAlgs hash;
        private final ByteArrayOutputStream data = new ByteArrayOutputStream();
        /**
         * Holds whichever key the last init gave; rsa() picks sign or verify from its type, and
         * each init also drops earlier buffered data.
         */
        private Key key;

        GostSignature(ProviderAlgs hash) {
            this.hash = hash;
        }

        protected void engineInitSign(PrivateKey privateKey) {
            key = privateKey;
            data.reset();
        }

        protected void engineInitVerify(PublicKey publicKey) {
            key = publicKey;
            data.reset();
        }

        protected void engineUpdate(byte b) {
            data.write(b);
        }

        protected void engineUpdate(byte[] b, int off, int len) {
            data.write(b, off, len);
        }

        protected byte[] engineSign() throws SignatureException {
            if (hash == null)
                return rsa().sign();
            // Only a JCEECPrivateKey carries a CSP context; any other private key goes to the
            // signer with a zero handle.
            Number hProv = key instanceof JCEECPrivateKey ? ((JCEECPrivateKey) key).getHandleProv() : 0;
            ECGOST3410Signer signer = new ECGOST3410Signer();
            signer.init(true, new GammaParameters((PrivateKey) key, hProv, hash.alg, 2, null, null));
            // The signer receives the CSP hash of the buffered data, not the data itself.
            return signer.generateSignature(digest(hash, data.toByteArray()));
        }

        protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
            if (hash == null)
                return rsa().verify(sigBytes);
            // The encoding is read as a SubjectPublicKeyInfo; its algorithm OID is passed with the
            // whole encoding to the signer.
            byte[] spki = key.getEncoded();
            try {
                String alg = SubjectPublicKeyInfo.getInstance(ASN1Object.fromByteArray(spki)).getAlgorithmId().getObjectId().getId();
                ECGOST3410Signer signer = new ECGOST3410Signer();
                signer.init(false, new GammaParameters(null, null, hash.alg, 2, alg, spki));
                return signer.verifySignature(digest(hash, data.toByteArray()), sigBytes);
            } catch (IOException e) {
                throw new SignatureException("Not a GOST public key", e);
            }
        }

        private Signature rsa() throws SignatureException {
            try {
                // Looked up by name across installed providers, so whichever ranks first for
                // SHA1withRSA does the work.
                Signature signature = Signature.getInstance("SHA1withRSA");
                if (key instanceof PrivateKey)
                    signature.initSign((PrivateKey) key);
                else
                    signature.initVerify((PublicKey) key);
                // All buffered data goes in one update, so the returned Signature is ready to sign
                // or verify.
                signature.update(data.toByteArray());
                return signature;
            } catch (GeneralSecurityException e) {
                throw new SignatureException(e);
            }
        }

        protected void engineSetParameter(String param, Object value) {
            throw new InvalidParameterException("No parameters: " + param);
        }

        protected Object engineGetParameter(String param) {
            throw new InvalidParameterException("No parameters: " + param);
        }
    }
}
