/*
 * Builds and reads an enveloped structure whose content is encrypted under the session key of the
 * GammaGOST28147 instance enc, with that key wrapped once per recipient. To build one, callers
 * encrypt with cryptText or cryptTextELGAM, add recipients with addKeyRecipient, call
 * generateEnvelopedData with the sender certificate, and then call close. To read one, the
 * byte-array constructor fills senderCert, recipientInfs, content and unAttr. Either decryptText
 * overload then finds the caller's recipient entry, restores the session key from its wrapped key
 * and the sender public key, and decrypts content.
 */
package kz.prilano.cms;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetStringParser;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1SequenceParser;
import org.bouncycastle.asn1.ASN1SetParser;
import org.bouncycastle.asn1.ASN1StreamParser;
import org.bouncycastle.asn1.BERConstructedOctetString;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.ContentInfoParser;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfoParser;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.EnvelopedDataParser;
import org.bouncycastle.asn1.cms.OriginatorInfo;
import kz.prilano.asn1.cryptopro.GammaObjectIndentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509Name;
import kz.prilano.core.UtilCM;
import kz.prilano.crypto.chiper.GammaGOST28147;
import kz.prilano.jce.provider.JCEECPrivateKey;
import kz.prilano.tumarcsp.TumarCspFunctions;

/**
 * Класс для создания CMS типа Enveloped-data с Gamma шаблоном. Содержит методы
 * для создания Enveloped-data, генерации сессионного ключа
 * и шифрования данных ГОСТом.
 */

public class CMSGammaEnvelopedData {

    /**
     * RecipientInfGamma entries in insertion order. generateEnvelopedData writes them in this
     * order after three header elements, and the parse constructor clears and refills the list.
     */
    private List recipientInfs = new ArrayList();

    /**
     * addKeyRecipient, addUnprotectedAttrs and every generateEnvelopedData call append here, so
     * generating twice adds the sender-name attribute twice.
     */
    private ASN1EncodableVector unAttr = new ASN1EncodableVector();

    /**
     * version, dnSenderIssuer and snSender are set only by the parse constructor. snSender holds
     * the whole DER encoding of the serial INTEGER, tag and length included.
     */
    private int version;
    private X509Name dnSenderIssuer;
    private byte[] snSender;
    /**
     * The ciphertext: written by cryptText or cryptTextELGAM, or read from the encrypted content
     * when parsing, and decrypted by decryptText.
     */
    private byte[] content;
    /**
     * Set only by the parse constructor, since generateEnvelopedData uses its own parameter.
     * decryptText reads this field, so decryption needs an instance built from bytes.
     */
    X509Certificate senderCert = null;
    /**
     * A single encryptor whose session key encrypts content and is wrapped for every recipient.
     */
    GammaGOST28147 enc = new GammaGOST28147();

    Number hProv = null;

    /**
     * One recipient entry: the issuer name and serial of the recipient certificate, plus the
     * session key wrapped for that certificate's public key.
     */
    protected class RecipientInfGamma extends ASN1Encodable {

        X509Name dnIssuerRecipient = null;
        DERInteger snRecipient = null;
        byte[] keySecret = null;

        /**
         * Expects SEQUENCE { SEQUENCE { issuer name, serial }, OCTET STRING wrapped key }, which
         * is the inner sequence that toASN1Object writes.
         */
        public RecipientInfGamma(DERSequence der) { // конструктор по разобранному RecipientInfo
            dnIssuerRecipient = new X509Name((ASN1Sequence) ((DERSequence) der.getObjectAt(0)).getObjectAt(0));
            snRecipient = (DERInteger) ((DERSequence) der.getObjectAt(0)).getObjectAt(1);
            keySecret = ((DEROctetString) der.getObjectAt(1)).getOctets();

        }

        public RecipientInfGamma(X509Certificate certRecipient, GammaGOST28147 enc) {

            // The wrapped key is taken from enc when the entry is built, so recipients must be
            // added after the session key has been generated.
            keySecret = enc.getSessionKey(certRecipient.getPublicKey());
            dnIssuerRecipient = new X509Name(certRecipient.getIssuerDN().getName());
            snRecipient = new DERInteger(certRecipient.getSerialNumber());

        }

        @Override
        public DERObject toASN1Object() {

            // Output is SEQUENCE { SEQUENCE { SEQUENCE { issuer, serial }, OCTET STRING key } }.
            // The extra outer SEQUENCE is why the parse constructor takes getObjectAt(0) of each
            // recipient element.
            ASN1EncodableVector recInf = new ASN1EncodableVector();
            ASN1EncodableVector infKeyId = new ASN1EncodableVector();
            infKeyId.add(dnIssuerRecipient);
            infKeyId.add(snRecipient);

            recInf.add(new DERSequence(infKeyId));
            DEROctetString oct = new BERConstructedOctetString(keySecret);
            recInf.add(oct);
            ASN1EncodableVector out = new ASN1EncodableVector();
            out.add(new DERSequence(recInf));
            return new DERSequence(out);
        }

    }

    /**
     * Генерация EnvelopedData
     *
     * @param senderCert - сертификат отправителя
     * @throws IOException
     * @throws CertificateEncodingException
     * @see EnvelopedData
     */
    public EnvelopedData generateEnvelopedData(X509Certificate senderCert) throws CertificateEncodingException, IOException {

        // All recipient data goes into one SEQUENCE: INTEGER 3, a [0]-tagged sender issuer and
        // serial, the algorithm identifier with NULL parameters, then one element per recipient.
        // The parse constructor reads positions 0, 1, and 3 onward.
        ASN1EncodableVector recipientInfos = new ASN1EncodableVector();
        recipientInfos.add(new DERInteger(3));

        ASN1EncodableVector vecSendInf = new ASN1EncodableVector();
        vecSendInf.add(new X509Name(senderCert.getIssuerDN().toString()));
        vecSendInf.add(new DERInteger(senderCert.getSerialNumber()));
        recipientInfos.add(new DERTaggedObject(0, new DERSequence(vecSendInf)));
        recipientInfos.add(new AlgorithmIdentifier(
                GammaObjectIndentifiers.gost28147.getDERObjectIdentifier(), new DERNull()));

        for (Iterator it = recipientInfs.iterator(); it.hasNext(); ) { // Добавляем все сессионные ключи
            RecipientInfGamma recipient = (RecipientInfGamma) it.next();
            recipientInfos.add(recipient.toASN1Object());

        }

        // The sender certificate is re-read as an ASN.1 object so it can sit in the originator
        // certificates, where the parse constructor recovers it as senderCert.
        ASN1InputStream inStr = new ASN1InputStream(senderCert.getEncoded());
        OriginatorInfo originatorInfo = new OriginatorInfo(new DERSet(inStr.readObject()), null);
        EncryptedContentInfo encryptedContentInfo =
                new EncryptedContentInfo(
                        new DERObjectIdentifier("1.2.840.113549.1.7.2"),
                        new AlgorithmIdentifier(
                                GammaObjectIndentifiers.gost28147.getDERObjectIdentifier(), new DERNull()),
                        new BERConstructedOctetString(content));
        // Each call appends an attribute carrying the sender subject name. The whole vector
        // becomes the unprotected attributes.
        unAttr.add(new Attribute(new DERObjectIdentifier("1.3.6.1.4.1.6801.2.8"),
                new DERSet(new X509Name(senderCert.getSubjectDN().getName()))));

        // The single recipient SEQUENCE is the only member of the recipient-info set.
        return new EnvelopedData(originatorInfo, new DERSet(new DERSequence(
                recipientInfos)), encryptedContentInfo,
                new DERSet(unAttr));

    }

    /**
     * Добавление ключа получателя
     *
     * @param recipientCert - сертификат получаетела
     */
    public void addKeyRecipient(X509Certificate recipientCert) {

        // Besides the wrapped key, an attribute with the recipient subject name is appended to
        // unAttr.
        RecipientInfGamma rec = new RecipientInfGamma(recipientCert, enc);
        recipientInfs.add(rec);

        unAttr
                .add(new Attribute(new DERObjectIdentifier(
                        "1.3.6.1.4.1.6801.2.9"), new DERSet(new X509Name(recipientCert
                        .getSubjectDN().getName()))));
    }

    public void addUnprotectedAttrs(Attribute attr) {
        unAttr.add(attr);
    }

    public CMSGammaEnvelopedData() {

    }

    /**
     * Разбор закодированного Enveloped-data
     *
     * @param cmsEnvelopedBuf
     * @throws IOException
     * @throws NoSuchProviderException
     * @throws CertificateException
     * @throws CMSException
     * @throws NoSuchAlgorithmException
     */
    public CMSGammaEnvelopedData(byte[] cmsEnvelopedBuf) throws IOException, NoSuchProviderException, CertificateException, CMSException, NoSuchAlgorithmException {

        ASN1StreamParser as = new ASN1StreamParser(cmsEnvelopedBuf);

        // Reads the outer content info, then its content as a universal SEQUENCE (tag 16) holding
        // the enveloped structure.
        ContentInfoParser cP = new ContentInfoParser((ASN1SequenceParser) as.readObject());

        EnvelopedDataParser eP = new EnvelopedDataParser((ASN1SequenceParser) cP.getContent(16));

        version = eP.getVersion().getValue().intValue();

        // Парсинг отправителя
        ASN1SetParser certPars = eP.getCertificates();
        // Only the first entry of the certificates set is read. It is treated as a tagged object
        // whose explicit content is the sender certificate.
        DERTaggedObject certObject = (DERTaggedObject) certPars.readObject();
        DEREncodable en = certObject.getObjectParser(0, true);
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        this.senderCert =
                (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(en
                        .getDERObject().getEncoded()));

        // Парсинг получателя
        DERSet recipientSet = (DERSet) eP.getRecipientInfos().getDERObject();
        // Only the first member of the recipient set is read, which matches the one SEQUENCE that
        // generateEnvelopedData writes. The version at index 0 is read and then discarded.
        DERSequence recipientSeq = (DERSequence) recipientSet.getObjectAt(0);
        ((DERInteger) recipientSeq.getObjectAt(0)).getValue().intValue();
        // Position 1 is the [0]-tagged sequence of sender issuer name and serial.
        this.dnSenderIssuer = new X509Name((ASN1Sequence) ((DERSequence) ((DERTaggedObject) recipientSeq.getObjectAt(1)).getObjectParser(0, true)).getObjectAt(0));
        this.snSender = ((DERInteger) ((DERSequence) ((DERTaggedObject) recipientSeq.getObjectAt(1)).getObjectParser(0, true)).getObjectAt(1)).getEncoded();
        this.recipientInfs.clear();

        // Recipients start at index 3, after version, sender id and algorithm. For example, size 5
        // gives j = 2 and reads indexes 3 and 4.
        for (int i = 0, j = recipientSeq.size() - 3; i < j; i++) {

            DERSequence seq = (DERSequence) ((DERSequence) recipientSeq.getObjectAt(i + 3)).getObjectAt(0);
            this.recipientInfs.add(new RecipientInfGamma(seq));

        }

        // Парсинг контента
        EncryptedContentInfoParser ecP = eP.getEncryptedContentInfo();

        // The encrypted content is read as a primitive OCTET STRING (tag 4), and its octets become
        // content.
        this.content = ((DEROctetString) ((ASN1OctetStringParser) ecP
                .getEncryptedContent(4)).getDERObject())
                .getOctets();

        ASN1SetParser prs = eP.getUnprotectedAttrs();
        // Every unprotected attribute is appended to unAttr, which starts empty for a new
        // instance.
        for (Object nextObject = prs.readObject(); nextObject != null; nextObject = prs
                .readObject())

            this.unAttr.add((DEREncodable) nextObject);

    }

    /**
     * Uses the provider handle of the given private key. Each call generates a fresh session key
     * in enc and overwrites content, so recipients added before the call hold a key wrapped from
     * the earlier session key.
     */
    public void cryptText(byte[] buf, JCEECPrivateKey privKey) {
        enc.setHProv(privKey.getHandleProv());
        enc.genSesKey(26655);
        content = enc.doEncrypt(buf);
    }

    public void cryptTextELGAM(byte[] buf) {//метод для шифрования данных при старом эльгамальном алгоритме
        // A context acquired here is kept for later calls and released only by close().
        if (hProv == null || hProv.longValue() == 0)
            hProv = TumarCspFunctions.cpAcquireContext("", 0xF0000000);
        enc.setHProv(hProv);
        enc.genSesKey(26655);
        content = enc.doEncrypt(buf);
    }

    /**
     * Destroys enc's session key and releases only the context that cryptTextELGAM acquired. hProv
     * is reset so a later cryptTextELGAM acquires anew, and any exception is ignored.
     */
    public void close() {
        try {
            enc.destroySessionKey();
            if (hProv != null && hProv.longValue() != 0)
                TumarCspFunctions.cpReleaseContext(hProv, 0);
            hProv = null;
        } catch (Exception e) {

        }
    }

    /**
     * Метод расшифровки данных
     *
     * @param store    : keyStore
     * @param password : пароль
     * @deprecated
     */
    @Deprecated
    public byte[] dencryptText(KeyStore store, String password) {
        return decryptText(store, password);
    }

    public byte[] decryptText(KeyStore store, String password) {
        // A null password becomes empty, and surrounding spaces are trimmed before the key lookup.
        password = password == null ? "" : password.trim();
        JCEECPrivateKey prKey = null;
        RecipientInfGamma rinf = null;

        for (Iterator itr = recipientInfs.iterator(); itr.hasNext(); ) {
            rinf = (RecipientInfGamma) itr.next();
            try {
                // The alias is UtilCM.array2hex of the serial's BigInteger.toByteArray(), which is
                // two's complement; serial 128, for example, gives bytes 00 80 with a leading zero
                // byte. Lookup exceptions are printed and the next entry is tried. A stored key of
                // another type throws ClassCastException.
                prKey = (JCEECPrivateKey) store.getKey(UtilCM.array2hex(rinf.snRecipient.getValue().toByteArray()), password.toCharArray());
            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (UnrecoverableKeyException e) {
                e.printStackTrace();
            }
            // Breaking here leaves rinf on the entry whose key was found, and its wrapped key is
            // used below.
            if (prKey != null)
                break;
        }
        if (prKey == null)
            throw new IllegalArgumentException("Не найден подходящий закрытый ключ для расшифрования");

        GammaGOST28147 decr = new GammaGOST28147();
        decr.setHProv(prKey.getHandleProv());
        // The session key is rebuilt from the wrapped key and the encoded sender public key taken
        // from the parsed senderCert.
        decr.setSessionKey(rinf.keySecret, senderCert.getPublicKey().getEncoded());

        return decr.doDecrypt(content);

    }

    /**
     * Matches the serial by exact BigInteger equality and decrypts with the first matching entry
     * only. No match, or a null result from doDecrypt, ends in IllegalArgumentException.
     */
    public byte[] decryptText(JCEECPrivateKey recipientPrivateKey, BigInteger recipientCertSerialNumber) {
        byte[] plainText = null;
        for (Iterator itr = recipientInfs.iterator(); itr.hasNext(); ) {
            RecipientInfGamma rinf = (RecipientInfGamma) itr.next();
            if (!rinf.snRecipient.getValue().equals(recipientCertSerialNumber))
                continue;

            GammaGOST28147 decr = new GammaGOST28147();
            decr.setHProv(recipientPrivateKey.getHandleProv());
            decr.setSessionKey(rinf.keySecret, senderCert.getPublicKey().getEncoded());

            plainText = decr.doDecrypt(content);
            break;
        }
        if (plainText == null)
            throw new IllegalArgumentException("Закрытый ключ не соответствует данным");
        return plainText;

    }

    public X509Certificate getSenderCert() {
        return senderCert;
    }

    /**
     * Returns the live vector, so changes made through it appear in later generateEnvelopedData
     * output.
     */
    public ASN1EncodableVector getUnAttr() {
        return unAttr;
    }

}
