/*
 * STAND-IN for the Tumar CSP's JNI binding, a native library that can't be had here. It does the
 * CSP's work in Java with Bouncy Castle 1.38, and simplifies it so:
 * - every EC key is on one curve, GOST R 34.10-2001 CryptoPro-A, whatever algorithm it is made
 *   for; public keys travel as SubjectPublicKeyInfo under the GOST R 34.10-2001 OID with the CSP
 *   algorithm as parameter and the plain EC point as key; signatures are r || s, 32 bytes each;
 * - GOST R 34.11-2012 is missing from Bouncy Castle 1.38: its 256-bit hash is GOST R 34.11-94
 *   and its 512-bit hash SHA-512;
 * - a session key is a GOST 28147-89 key used in gamma (OFB) mode with a zero IV; a SIMPLEBLOB
 *   is 01 02 00 00 1F 68 00 00, then 20 A0 when an ephemeral key pair was used (else 00 00), the
 *   session key encrypted under GOST R 34.11-94 of the EC Diffie-Hellman secret, and the
 *   ephemeral public point;
 * - a CMP password key protects with HMAC-SHA1 keyed by the password bytes;
 * - every context starts with no key pair; containers are not kept after the JVM ends.
 * Handles are numbers as in the binding, and a failure throws with the CSP error in the message.
 */
package kz.prilano.tumarcsp;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;
import org.bouncycastle.crypto.digests.GOST3411Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.engines.GOST28147Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.modes.GOFBBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.ECGOST3410Signer;

import kz.prilano.jce.provider.ProviderAlgs;

public class TumarCspFunctions {

    private static final int SESSION_KEY = 26655;
    private static final int PASSWORD_KEY = 41050;
    private static final int SIMPLEBLOB = 1;
    private static final int PUBLICKEYBLOB = 6;
    private static final int CMP_PROTECTION = 0x08000000;
    private static final ECDomainParameters CURVE = org.bouncycastle.asn1.cryptopro.ECGOST3410NamedCurves.getByName("GostR3410-2001-CryptoPro-A");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<Long, Object> HANDLES = new HashMap<Long, Object>();
    private static long lastHandle;

    /**
     * A key object; a context is the key object of its container's key pair.
     */
    private static class Key {
        int alg;
        byte[] secret;
        ECPublicKeyParameters pub;
        ECPrivateKeyParameters priv;
        ASN1Sequence cmp;
        final Map<Integer, byte[]> params = new HashMap<Integer, byte[]>();
    }

    private static class Hash {
        Digest digest;
        byte[] value;
    }

    private static synchronized Number handle(Object object) {
        HANDLES.put(++lastHandle, object);
        return lastHandle;
    }

    private static synchronized <T> T get(Number handle, Class<T> type) {
        Object object = HANDLES.get(handle.longValue());
        if (!type.isInstance(object))
            throw new RuntimeException("NTE_BAD_" + type.getSimpleName().toUpperCase() + ": invalid handle " + handle);
        return type.cast(object);
    }

    private static synchronized void release(Number handle) {
        HANDLES.remove(handle.longValue());
    }

    public static Number cpAcquireContext(String container, int flags) {
        return handle(new Key());
    }

    public static void cpReleaseContext(Number hProv, int flags) {
        release(hProv);
    }

    /**
     * 26655: a GOST 28147 session key; 41050: a password key (its password is param 87); any other
     * algorithm: a new key pair for the context.
     */
    public static Number cpGenKey(Number hProv, int alg, int flags) {
        Key key = alg == SESSION_KEY || alg == PASSWORD_KEY ? new Key() : get(hProv, Key.class);
        key.alg = alg;
        if (alg == SESSION_KEY) {
            key.secret = new byte[32];
            RANDOM.nextBytes(key.secret);
        } else if (alg != PASSWORD_KEY) {
            AsymmetricCipherKeyPair pair = generateKeyPair();
            key.pub = (ECPublicKeyParameters) pair.getPublic();
            key.priv = (ECPrivateKeyParameters) pair.getPrivate();
        }
        return handle(key);
    }

    /**
     * The container's key pair; its handle can be destroyed without destroying the pair.
     */
    public static Number cpGetUserKey(Number hProv, int keySpec) {
        Key context = get(hProv, Key.class);
        if (context.priv == null)
            throw new RuntimeException("NTE_NO_KEY: the container has no key pair");
        return handle(context);
    }

    public static void cpDestroyKey(Number hProv, Number hKey) {
        release(hKey);
    }

    /**
     * Imports an X.509 certificate (its public key, with the certificate as param 26), a
     * SubjectPublicKeyInfo, or a SIMPLEBLOB unwrapped with the context's key pair and hImpKey's
     * public key (or the blob's ephemeral one).
     */
    public static Number cpImportKey(Number hProv, byte[] data, int len, Number hImpKey, int flags) {
        byte[] blob = Arrays.copyOf(data, len);
        Key key = new Key();
        if (blob[0] == 1 && blob[1] == 2) {
            ECPublicKeyParameters peer = hImpKey.longValue() != 0 ? get(hImpKey, Key.class).pub
                    : new ECPublicKeyParameters(CURVE.getCurve().decodePoint(Arrays.copyOfRange(blob, 42, len)), CURVE);
            key.alg = SESSION_KEY;
            key.secret = wrap(false, get(hProv, Key.class).priv, peer, Arrays.copyOfRange(blob, 10, 42));
            return handle(key);
        }
        ASN1Sequence seq = parse(blob);
        SubjectPublicKeyInfo info;
        if (seq.size() == 3) {
            info = X509CertificateStructure.getInstance(seq).getSubjectPublicKeyInfo();
            key.params.put(26, blob);
        } else {
            info = new SubjectPublicKeyInfo(seq);
        }
        if (!CryptoProObjectIdentifiers.gostR3410_2001.equals(info.getAlgorithmId().getObjectId()))
            throw new RuntimeException("NTE_BAD_ALGID: " + info.getAlgorithmId().getObjectId().getId());
        key.alg = ((DERInteger) info.getAlgorithmId().getParameters()).getValue().intValue();
        key.pub = new ECPublicKeyParameters(CURVE.getCurve().decodePoint(info.getPublicKeyData().getBytes()), CURVE);
        return handle(key);
    }

    /**
     * 1: the session key hKey as a SIMPLEBLOB for hExpKey's public key; 6: hKey's public key as
     * a SubjectPublicKeyInfo.
     */
    public static byte[] cpExportKeyData(Number hProv, Number hKey, Number hExpKey, int blobType, int flags) {
        Key key = get(hKey, Key.class);
        if (blobType == PUBLICKEYBLOB)
            return new SubjectPublicKeyInfo(new AlgorithmIdentifier(CryptoProObjectIdentifiers.gostR3410_2001,
                    new DERInteger(key.alg)), key.pub.getQ().getEncoded()).getDEREncoded();
        if (blobType != SIMPLEBLOB || key.secret == null)
            throw new RuntimeException("NTE_BAD_TYPE: blob type " + blobType);
        ECPrivateKeyParameters priv = get(hProv, Key.class).priv;
        byte[] ephemeral = new byte[0];
        if (priv == null) {
            AsymmetricCipherKeyPair pair = generateKeyPair();
            priv = (ECPrivateKeyParameters) pair.getPrivate();
            ephemeral = ((ECPublicKeyParameters) pair.getPublic()).getQ().getEncoded();
        }
        byte[] blob = new byte[42 + ephemeral.length];
        System.arraycopy(new byte[] { 1, 2, 0, 0, 0x1F, 0x68, 0, 0 }, 0, blob, 0, 8);
        if (ephemeral.length > 0) {
            blob[8] = 0x20;
            blob[9] = (byte) 0xA0;
        }
        System.arraycopy(wrap(true, priv, get(hExpKey, Key.class).pub, key.secret), 0, blob, 10, 32);
        System.arraycopy(ephemeral, 0, blob, 42, ephemeral.length);
        return blob;
    }

    public static byte[] cpEncrypt(Number hProv, Number hKey, Number hHash, int fFinal, int flags, byte[] data, int len, int bufLen) {
        return gamma(get(hKey, Key.class), Arrays.copyOf(data, len));
    }

    public static byte[] cpDecrypt(Number hProv, Number hKey, Number hHash, int fFinal, int flags, byte[] data, int len) {
        return gamma(get(hKey, Key.class), Arrays.copyOf(data, len));
    }

    public static Number cpCreateHash(Number hProv, int alg, Number hKey, int flags) {
        Hash hash = new Hash();
        hash.digest = alg == ProviderAlgs.GOST_34_11_2012_512.alg ? new SHA512Digest() : new GOST3411Digest();
        return handle(hash);
    }

    public static void cpHashData(Number hProv, Number hHash, byte[] data, int len, int flags) {
        get(hHash, Hash.class).digest.update(data, 0, len);
    }

    /**
     * Param 2 sets the hash value.
     */
    public static void cpSetHashParam(Number hProv, Number hHash, int param, byte[] value, int flags) {
        if (param != 2)
            throw new RuntimeException("NTE_BAD_TYPE: hash param " + param);
        get(hHash, Hash.class).value = value.clone();
    }

    /**
     * Param 2 gives the hash value, finishing the hash of the data.
     */
    public static byte[] cpGetHashParam(Number hProv, Number hHash, int param, int flags) {
        if (param != 2)
            throw new RuntimeException("NTE_BAD_TYPE: hash param " + param);
        return value(get(hHash, Hash.class)).clone();
    }

    public static void cpDestroyHash(Number hProv, Number hHash) {
        release(hHash);
    }

    public static byte[] cpSignHashData(Number hProv, Number hHash, int keySpec, String description, int flags) {
        Key context = get(hProv, Key.class);
        if (context.priv == null)
            throw new RuntimeException("NTE_NO_KEY: the container has no key pair");
        ECGOST3410Signer signer = new ECGOST3410Signer();
        signer.init(true, new ParametersWithRandom(context.priv, RANDOM));
        BigInteger[] rs = signer.generateSignature(value(get(hHash, Hash.class)));
        byte[] signature = new byte[64];
        for (int i = 0; i < 2; i++) {
            byte[] part = rs[i].toByteArray();
            int n = Math.min(part.length, 32);
            System.arraycopy(part, part.length - n, signature, 32 * i + 32 - n, n);
        }
        return signature;
    }

    /**
     * Checks a signature on the hash value with hPubKey, or, with hash 0 and flag 0x08000000, the
     * protection of the CMP PKIMessage passed as the signature: a password key checks the
     * HMAC, a public key the signature over GOST R 34.11-94 of the ProtectedPart. Returns 1;
     * throws when it does not verify.
     */
    public static int cpVerifySignature(Number hProv, Number hHash, byte[] sign, int len, Number hPubKey, String description, int flags) {
        Key key = get(hPubKey, Key.class);
        byte[] value;
        byte[] signature = Arrays.copyOf(sign, len);
        if (hHash.longValue() == 0 && flags == CMP_PROTECTION) {
            ASN1Sequence message = parse(signature);
            ASN1EncodableVector header = new ASN1EncodableVector();
            header.add(message.getObjectAt(0));
            header.add(message.getObjectAt(1));
            byte[] protectedPart = new DERSequence(header).getDEREncoded();
            signature = DERBitString.getInstance(((ASN1TaggedObject) message.getObjectAt(2)).getObject()).getBytes();
            if (key.alg == PASSWORD_KEY) {
                HMac mac = new HMac(new SHA1Digest());
                mac.init(new KeyParameter(key.params.get(87)));
                mac.update(protectedPart, 0, protectedPart.length);
                value = new byte[mac.getMacSize()];
                mac.doFinal(value, 0);
                if (Arrays.equals(value, signature))
                    return 1;
                throw new RuntimeException("NTE_BAD_SIGNATURE: the CMP message's MAC does not match");
            }
            value = gost3411(protectedPart);
        } else {
            value = value(get(hHash, Hash.class));
        }
        ECGOST3410Signer signer = new ECGOST3410Signer();
        signer.init(false, key.pub);
        if (signature.length == 64 && signer.verifySignature(value, new BigInteger(1, Arrays.copyOf(signature, 32)),
                new BigInteger(1, Arrays.copyOfRange(signature, 32, 64))))
            return 1;
        throw new RuntimeException("NTE_BAD_SIGNATURE: the signature does not verify");
    }

    /**
     * 68: a CMP PKIMessage, read back through params 76, 77 and 78; 26: a CMP response, of which
     * the issued certificate is kept; any other: the value itself (87: a password).
     */
    public static void cpSetKeyParam(Number hProv, Number hKey, int param, byte[] value, int flags) {
        Key key = get(hKey, Key.class);
        if (param == 68) {
            key.cmp = parse(value);
        } else if (param == 26) {
            key.params.put(param, issuedCertificate(parse(value)).getDEREncoded());
        } else {
            key.params.put(param, value.clone());
        }
    }

    /**
     * 76: checkAfter of a pollRep; 77: PKIStatus of the first CertResponse (both little-endian
     * DWORDs); 78: notBefore of the issued certificate as GMT "dd.MM.yyyy HH:mm:ss"; any other:
     * the value set or imported.
     */
    public static byte[] cpGetKeyParamData(Number hProv, Number hKey, int param, int flags) {
        Key key = get(hKey, Key.class);
        if (param == 76 || param == 77) {
            ASN1Sequence content = (ASN1Sequence) body(key.cmp, param == 76 ? 26 : -1).getObject();
            int value = param == 76 ? ((DERInteger) ((ASN1Sequence) content.getObjectAt(0)).getObjectAt(1)).getValue().intValue()
                    : ((DERInteger) ((ASN1Sequence) certResponse(key.cmp).getObjectAt(1)).getObjectAt(0)).getValue().intValue();
            return new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
        }
        if (param == 78) {
            SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            return format.format(issuedCertificate(key.cmp).getStartDate().getDate()).getBytes();
        }
        byte[] value = key.params.get(param);
        if (value == null)
            throw new RuntimeException("NTE_BAD_TYPE: key param " + param + " is not set");
        return value.clone();
    }

    private static ASN1Sequence parse(byte[] data) {
        try {
            return (ASN1Sequence) ASN1Object.fromByteArray(data);
        } catch (IOException e) {
            throw new RuntimeException("NTE_BAD_DATA: " + e.getMessage());
        } catch (ClassCastException e) {
            throw new RuntimeException("NTE_BAD_DATA: not a sequence");
        }
    }

    /**
     * The PKIBody of a PKIMessage, of the given tag or (tag -1) an ip or cp.
     */
    private static ASN1TaggedObject body(ASN1Sequence message, int tag) {
        ASN1TaggedObject body = (ASN1TaggedObject) message.getObjectAt(1);
        if (tag == -1 ? body.getTagNo() != 1 && body.getTagNo() != 3 : body.getTagNo() != tag)
            throw new RuntimeException("NTE_BAD_DATA: CMP body " + body.getTagNo());
        return body;
    }

    private static ASN1Sequence certResponse(ASN1Sequence message) {
        ASN1Sequence certRepMessage = (ASN1Sequence) body(message, -1).getObject();
        return (ASN1Sequence) ((ASN1Sequence) certRepMessage.getObjectAt(certRepMessage.size() - 1)).getObjectAt(0);
    }

    private static X509CertificateStructure issuedCertificate(ASN1Sequence message) {
        ASN1Sequence certifiedKeyPair = (ASN1Sequence) certResponse(message).getObjectAt(2);
        return X509CertificateStructure.getInstance(((ASN1TaggedObject) certifiedKeyPair.getObjectAt(0)).getObject());
    }

    private static AsymmetricCipherKeyPair generateKeyPair() {
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(CURVE, RANDOM));
        return generator.generateKeyPair();
    }

    private static byte[] value(Hash hash) {
        if (hash.value == null) {
            hash.value = new byte[hash.digest.getDigestSize()];
            hash.digest.doFinal(hash.value, 0);
        }
        return hash.value;
    }

    /**
     * Encrypts or decrypts a session key with GOST 28147 under the hash of the EC Diffie-Hellman
     * secret of priv and pub.
     */
    private static byte[] wrap(boolean encrypt, ECPrivateKeyParameters priv, ECPublicKeyParameters pub, byte[] sessionKey) {
        if (priv == null)
            throw new RuntimeException("NTE_NO_KEY: the container has no key pair");
        ECDHBasicAgreement agreement = new ECDHBasicAgreement();
        agreement.init(priv);
        byte[] kek = gost3411(agreement.calculateAgreement(pub).toByteArray());
        return blocks(new GOST28147Engine(), encrypt, new KeyParameter(kek), sessionKey);
    }

    private static byte[] gost3411(byte[] data) {
        Hash hash = new Hash();
        hash.digest = new GOST3411Digest();
        hash.digest.update(data, 0, data.length);
        return value(hash);
    }

    private static byte[] gamma(Key key, byte[] data) {
        if (key.secret == null)
            throw new RuntimeException("NTE_BAD_KEY: not a session key");
        return blocks(new GOFBBlockCipher(new GOST28147Engine()), true, new ParametersWithIV(new KeyParameter(key.secret), new byte[8]), data);
    }

    private static byte[] blocks(BlockCipher cipher, boolean encrypt, CipherParameters params, byte[] data) {
        cipher.init(encrypt, params);
        byte[] out = Arrays.copyOf(data, (data.length + 7) / 8 * 8);
        for (int i = 0; i < out.length; i += 8) {
            cipher.processBlock(out, i, out, i);
        }
        return Arrays.copyOf(out, data.length);
    }
}
