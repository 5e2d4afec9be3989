/*
 * Registers XML signature support with the Apache XML Security library through one static call.
 * init first runs the library's own initialization with elevated privileges. It then binds W3C,
 * ietf urn and EAEU urn algorithm URIs to signature implementation classes in this package through
 * SignatureAlgorithm, and finally maps URIs to JCE algorithm names through JCEMapper. The steps
 * share only the library's global registries, so init must run before any signing or verifying
 * that uses these URIs. Each step catches and prints its own failures, so a failure in one step
 * does not stop the later steps.
 */
package kz.prilano.xmldsig;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.Init;
import org.apache.xml.security.algorithms.JCEMapper;
import org.apache.xml.security.algorithms.SignatureAlgorithm;
import org.apache.xml.security.exceptions.AlgorithmAlreadyRegisteredException;

public class JCPXMLDSigInit {

	/**
	 * Errors are only printed to standard error, so a caller cannot tell whether registration
	 * succeeded. A repeated call is tolerated because the signature block stops at its first
	 * already-registered URI.
	 */
	public static void init() {

		// initialize XML Security
		AccessController.doPrivileged(new PrivilegedAction<Void>() {
			// Init.init runs inside doPrivileged so that, under a security manager, the library's
			// setup uses this code's permissions rather than the caller's. Any Throwable,
			// including errors, is printed and swallowed.
			public Void run() {
				try {
					Init.init();
				} catch (Throwable e) {
					e.printStackTrace();
				}
				return null;
			}
		});

		DocumentBuilderFactory documentBuilderFactory = null;
		try {
			documentBuilderFactory = DocumentBuilderFactory.newInstance();
			documentBuilderFactory.setNamespaceAware(true);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// register signature algorithm implementations
		try {
			// The prefix is joined with Outer$Inner binary names, the form Class.forName needs for
			// nested classes. For example, xmlEnc + "SignatureRSA$RSAwhisSHA1" gives
			// kz.prilano.xmldsig.SignatureRSA$RSAwhisSHA1.
			String xmlEnc = "kz.prilano.xmldsig.";
			// Loading these classes first makes a missing one fail here with
			// ClassNotFoundException, caught below, before any URI in this block is registered.
			Class.forName(xmlEnc + "SignatureGost34310$Gost34310Gost34311");
			Class.forName(xmlEnc + "SignatureGostr34102001$Gostr34102001Gostr3411");
			Class.forName(xmlEnc + "SignatureRSA$RSAwhisSHA1");
			Class.forName(xmlEnc + "SignatureRSA$RSAwhisSHA256Token");
			Class.forName(xmlEnc + "SignatureGost343102012$Gost343102012Gost343112012512");

			// Each register binds a URI to an implementation class name. A URI that already has an
			// entry throws AlgorithmAlreadyRegisteredException, which ends the whole block and
			// skips every later line. Several URIs share one class, so documents using different
			// URI spellings resolve to the same signer.
			SignatureAlgorithm.register("http://www.w3.org/2001/04/xmldsig-more#gost34310-gost34311", xmlEnc + "SignatureGost34310$Gost34310Gost34311");
			SignatureAlgorithm.register("http://www.w3.org/2001/04/xmldsig-more#gostr34102001-gostr3411", xmlEnc + "SignatureGostr34102001$Gostr34102001Gostr3411");
			SignatureAlgorithm.register("http://www.w3.org/2001/04/xmldsig-more#rsa-sha1", xmlEnc + "SignatureRSA$RSAwhisSHA1");
			SignatureAlgorithm.register("http://www.w3.org/2001/04/xmldsig-more#gostr34102012-gostr34112012-512", xmlEnc + "SignatureGost343102012$Gost343102012Gost343112012512");

			SignatureAlgorithm.register("urn:ietf:params:xml:ns:cpxmlsec:algorithms:gostr34102012-gostr34112012-512", xmlEnc + "SignatureGost343102012$Gost343102012Gost343112012512");
			SignatureAlgorithm.register("urn:ietf:params:xml:ns:cpxmlsec:algorithms:gostr34112012-512", xmlEnc + "SignatureGost343102012$Gost343102012Gost343112012512");

			SignatureAlgorithm.register("urn:ietf:params:xml:ns:pkigovkz:xmlsec:algorithms:gostr34102015-gostr34112015-512", xmlEnc + "SignatureGost343102012$Gost34102015Gost34112015512");
			SignatureAlgorithm.register("urn:ietf:params:xml:ns:pkigovkz:xmlsec:algorithms:gostr34112015-512", xmlEnc + "SignatureGost343102012$Gost34102015Gost34112015512");

			SignatureAlgorithm.register("http://www.w3.org/2001/04/xmldsig-more#gostr34102015-gostr34112015-512", xmlEnc + "SignatureGost343102012$Gost34102015Gost34112015512");
			SignatureAlgorithm.register("http://www.w3.org/2001/04/xmldsig-more#gostr34112015-512", xmlEnc + "SignatureGost343102012$Gost34102015Gost34112015512");
			// URIs without a length suffix fall back to the 512-bit class. For example,
			// "urn:EAEU:Signature:gostr34.10-2012" and its "-512" form both name
			// Gost343102012Gost343112012512, and only the "-256" forms pick the 256 class.
			SignatureAlgorithm.register("urn:EAEU:Signature:gostr34.10-2012-512", xmlEnc + "SignatureGost343102012$Gost343102012Gost343112012512");
			SignatureAlgorithm.register("urn:EAEU:Signature:gostr34.10-2012-256", xmlEnc + "SignatureGost343102012$Gost343102012Gost343112012256");
			SignatureAlgorithm.register("urn:EAEU:Signature:gostr34.10-2012", xmlEnc + "SignatureGost343102012$Gost343102012Gost343112012512");
			SignatureAlgorithm.register("urn:EAEU:Digest:gostr34.11-2012-512", xmlEnc + "SignatureGost343102012$Gost343102012Gost343112012512");
			SignatureAlgorithm.register("urn:EAEU:Digest:gostr34.11-2012-256", xmlEnc + "SignatureGost343102012$Gost343102012Gost343112012256");
			SignatureAlgorithm.register("urn:EAEU:Digest:gostr34.11-2012", xmlEnc + "SignatureGost343102012$Gost343102012Gost343112012512");
			// The cpxmlsec 256 URIs use the separate _ru nested class, not the
			// Gost343102012Gost343112012256 class used by the EAEU 256 URIs.
			SignatureAlgorithm.register("urn:ietf:params:xml:ns:cpxmlsec:algorithms:gostr34102012-gostr34112012-256", xmlEnc + "SignatureGost343102012$Gost343102012Gost343112012256_ru");
			SignatureAlgorithm.register("urn:ietf:params:xml:ns:cpxmlsec:algorithms:gostr34112012-256", xmlEnc + "SignatureGost343102012$Gost343102012Gost343112012256_ru");

		} catch (AlgorithmAlreadyRegisteredException e) {
			// already registered by an earlier call
		} catch (Exception e) {
			 // Any other failure, such as a class that cannot be loaded, is printed and leaves the
			 // registry filled only up to the failing line.
			 e.printStackTrace();
		}

		// map algorithm URIs to JCE algorithm names
		try {
			// Each entry tells the library which JCE engine type (MessageDigest or Signature) and
			// algorithm name to request for a URI, and the empty first argument is the required
			// key algorithm. This six-argument form also sets key and IV lengths to zero and names
			// a JCE provider for this digest.
			JCEMapper.register("http://www.w3.org/2001/04/xmldsig-more#gost34311", new JCEMapper.Algorithm("", "GOST3411", "MessageDigest",0,0, "GAMMA"));
			JCEMapper.register("http://www.w3.org/2001/04/xmldsig-more#gost34310-gost34311", new JCEMapper.Algorithm("", "ECGOST34310", "Signature"));
			JCEMapper.register("http://www.w3.org/2001/04/xmldsig-more#sha1", new JCEMapper.Algorithm("", "sha1", "MessageDigest"));
			JCEMapper.register("http://www.w3.org/2001/04/xmldsig-more#rsa-sha1", new JCEMapper.Algorithm("", "RSAwhisSHA1", "Signature"));
			JCEMapper.register("http://www.w3.org/2001/04/xmldsig-more#gostr3411", new JCEMapper.Algorithm("", "GOSTR3411", "MessageDigest"));
			JCEMapper.register("http://www.w3.org/2001/04/xmldsig-more#gostr34102001-gostr3411", new JCEMapper.Algorithm("", "CRYPTOPRO", "Signature"));
			JCEMapper.register("http://www.w3.org/2001/04/xmldsig-more#gostr34112012-512", new JCEMapper.Algorithm("", "GOST3411-2012-512", "MessageDigest"));
			JCEMapper.register("http://www.w3.org/2001/04/xmldsig-more#gostr34102012-gostr34112012-512", new JCEMapper.Algorithm("", "GOST2012512withECGOST3410", "Signature"));
			JCEMapper.register("urn:ietf:params:xml:ns:cpxmlsec:algorithms:gostr34112012-512", new JCEMapper.Algorithm("", "GOST3411-2012-512", "MessageDigest"));
			JCEMapper.register("urn:ietf:params:xml:ns:cpxmlsec:algorithms:gostr34102012-gostr34112012-512", new JCEMapper.Algorithm("", "GOST2012512withECGOST3410", "Signature"));
			// The pkigovkz 2015 URIs map signatures to KZWITHGOST3410-2015-512 and digests to
			// GOST3411-2012-512, the same digest name used by the 2012 URIs.
			JCEMapper.register("urn:ietf:params:xml:ns:pkigovkz:xmlsec:algorithms:gostr34102015-gostr34112015-512", new JCEMapper.Algorithm("", "KZWITHGOST3410-2015-512", "Signature"));
			JCEMapper.register("urn:ietf:params:xml:ns:pkigovkz:xmlsec:algorithms:gostr34112015-512", new JCEMapper.Algorithm("", "GOST3411-2012-512", "MessageDigest"));
			JCEMapper.register("http://www.w3.org/2001/04/xmldsig-more#gostr34102015-gostr34112015-512", new JCEMapper.Algorithm("", "KZWITHGOST3410-2015-512", "Signature"));
			JCEMapper.register("http://www.w3.org/2001/04/xmldsig-more#gostr34112015-512", new JCEMapper.Algorithm("", "GOST3411-2012-512", "MessageDigest"));
			// EAEU signatures map to the 2015 signature names. As above, the URI without a length
			// suffix is treated as 512.
			JCEMapper.register("urn:EAEU:Signature:gostr34.10-2012-512", new JCEMapper.Algorithm("", "KZWITHGOST3410-2015-512", "Signature"));
			JCEMapper.register("urn:EAEU:Signature:gostr34.10-2012-256", new JCEMapper.Algorithm("", "KZWITHGOST3410-2015-256", "Signature"));
			JCEMapper.register("urn:EAEU:Signature:gostr34.10-2012", new JCEMapper.Algorithm("", "KZWITHGOST3410-2015-512", "Signature"));
			JCEMapper.register("urn:EAEU:Digest:gostr34.11-2012-512", new JCEMapper.Algorithm("", "GOST3411-2012-512", "MessageDigest"));
			JCEMapper.register("urn:EAEU:Digest:gostr34.11-2012-256", new JCEMapper.Algorithm("", "GOST3411-2012-256", "MessageDigest"));
			JCEMapper.register("urn:EAEU:Digest:gostr34.11-2012", new JCEMapper.Algorithm("", "GOST3411-2012-512", "MessageDigest"));
			JCEMapper.register("urn:ietf:params:xml:ns:cpxmlsec:algorithms:gostr34102012-gostr34112012-256", new JCEMapper.Algorithm("", "KZWITHGOST3410-2015-256", "Signature"));
			JCEMapper.register("urn:ietf:params:xml:ns:cpxmlsec:algorithms:gostr34112012-256", new JCEMapper.Algorithm("", "GOST3411-2012-256", "MessageDigest"));
			// SHA-256 and RSA with SHA-256 resolve to standard JCE names rather than to
			// provider-specific ones.
			JCEMapper.register("http://www.w3.org/2001/04/xmlenc#sha256", new JCEMapper.Algorithm("", "SHA256", "MessageDigest"));
			JCEMapper.register("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", new JCEMapper.Algorithm("", "SHA256withRSA", "Signature"));

		} catch (Throwable e) {
			// Throwable is caught here, so an error from any one mapping stops all the remaining
			// mappings and is only printed.
			e.printStackTrace();
		}
	}

}
