/*
 * Shows the whole CMS EnvelopedData flow on CSP contexts and supplies the helpers the other tests
 * share. newContainer creates a context holding a fresh signature key pair; certificate exports a
 * subject's public key, builds a TBSCertificate around it, hashes and signs that with the issuer's
 * context, and parses the result as an X509Certificate. main makes issuer, sender and recipient
 * keys, encrypts for the recipient, encodes, parses and decrypts.
 */
package kz.prilano.example;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x509.X509Name;

import kz.prilano.cms.CMSGammaEnvelopedData;
import kz.prilano.jce.provider.JCEECPrivateKey;
import kz.prilano.jce.provider.ProviderAlgs;
import kz.prilano.tumarcsp.TumarCspFunctions;

/**
 * Encrypts a text for a recipient as CMS EnvelopedData, parses the bytes back and decrypts them.
 */
public class EnvelopedDataExample {

    public static void main(String[] args) throws Exception {
        Number ca = newContainer();
        Number sender = newContainer();
        Number recipient = newContainer();
        // Serials 1 and 2 tell the parties apart; the recipient's serial is what decryptText is
        // later given.
        X509Certificate senderCert = certificate(ca, "CN=Sender", sender, 1);
        X509Certificate recipientCert = certificate(ca, "CN=Recipient", recipient, 2);

        CMSGammaEnvelopedData envelope = new CMSGammaEnvelopedData();
        // The text is encoded as UTF-8 here and decoded as UTF-8 below, so the printout does not
        // depend on the platform charset.
        envelope.cryptText("Сәлем, әлем!".getBytes("UTF-8"), new JCEECPrivateKey(sender));
        envelope.addKeyRecipient(recipientCert);
        byte[] encoded = new ContentInfo(CMSObjectIdentifiers.envelopedData,
                envelope.generateEnvelopedData(senderCert)).getEncoded();
        // close comes after the bytes are taken; decryption uses a new object built from them.
        envelope.close();

        CMSGammaEnvelopedData received = new CMSGammaEnvelopedData(encoded);
        byte[] text = received.decryptText(new JCEECPrivateKey(recipient), recipientCert.getSerialNumber());
        System.out.println(new String(text, "UTF-8"));
    }

    /**
     * A CSP context with a new signature key pair.
     */
    public static Number newContainer() {
        Number hProv = TumarCspFunctions.cpAcquireContext("", 0);
        // Without this key pair cpGetUserKey and cpSignHashData fail with NTE_NO_KEY, so
        // certificate and signing both depend on it.
        TumarCspFunctions.cpGenKey(hProv, ProviderAlgs.EC_512_1024_GOST_34_10_2012_A.alg, 0);
        return hProv;
    }

    /**
     * A certificate for the key pair of subjectProv, signed by the key pair of issuerProv (CN=CA).
     */
    public static X509Certificate certificate(Number issuerProv, String subject, Number subjectProv, long serial) throws Exception {
        Number hKey = TumarCspFunctions.cpGetUserKey(subjectProv, 2);
        // Blob type 6 yields the public key as a DER SubjectPublicKeyInfo, which goes unchanged
        // into the certificate.
        byte[] spki = TumarCspFunctions.cpExportKeyData(subjectProv, hKey, 0, 6, 0);
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier(CryptoProObjectIdentifiers.gostR3411_94_with_gostR3410_2001);
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        tbs.setSerialNumber(new DERInteger(BigInteger.valueOf(serial)));
        tbs.setSignature(algorithm);
        // The issuer name is always CN=CA whatever issuerProv is; only the signature ties the
        // certificate to issuerProv's key.
        tbs.setIssuer(new X509Name("CN=CA"));
        // Valid from one minute before now (60000 ms) to 24 hours after (86400000 ms).
        tbs.setStartDate(new Time(new Date(System.currentTimeMillis() - 60000L)));
        tbs.setEndDate(new Time(new Date(System.currentTimeMillis() + 86400000L)));
        tbs.setSubject(new X509Name(subject));
        tbs.setSubjectPublicKeyInfo(new SubjectPublicKeyInfo((org.bouncycastle.asn1.ASN1Sequence) ASN1Object.fromByteArray(spki)));
        byte[] tbsBytes = tbs.generateTBSCertificate().getDEREncoded();

        Number hHash = TumarCspFunctions.cpCreateHash(issuerProv, ProviderAlgs.GOST_34_11_94.alg, 0, 0);
        TumarCspFunctions.cpHashData(issuerProv, hHash, tbsBytes, tbsBytes.length, 0);
        ASN1EncodableVector cert = new ASN1EncodableVector();
        // tbsBytes is parsed back rather than generated again, so the certificate holds exactly
        // the bytes that were hashed.
        cert.add(ASN1Object.fromByteArray(tbsBytes));
        // tbsCertificate, signatureAlgorithm, signatureValue: the order an X.509 certificate
        // requires.
        cert.add(algorithm);
        cert.add(new DERBitString(TumarCspFunctions.cpSignHashData(issuerProv, hHash, 2, "", 0)));
        // CertificateFactory only parses the DER; generateCertificate does not check the
        // signature.
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(new DERSequence(cert).getDEREncoded()));
    }
}
