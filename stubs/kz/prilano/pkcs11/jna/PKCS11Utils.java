/*
 * STAND-IN for the PKCS#11 HSM reached through JNA (a device that can't be had here). A session is
 * a context of the CSP stand-in, its private key object 2 the context's signature key pair, and
 * CKM_GOSTR3410 its one signing mechanism; the signature is r || s as the CSP gives it.
 */
package kz.prilano.pkcs11.jna;

import kz.prilano.jce.provider.ProviderAlgs;
import kz.prilano.tumarcsp.TumarCspFunctions;

public class PKCS11Utils {

    public static final long CKM_GOSTR3410 = 0x1201;

    /**
     * C_SignInit and C_Sign of a hash value into a buffer of signatureLen bytes.
     */
    public static byte[] sign(long session, long privateKey, byte[] hash, long mechanism, int signatureLen) throws Exception {
        if (mechanism != CKM_GOSTR3410)
            throw new Exception("CKR_MECHANISM_INVALID 0x" + Long.toHexString(mechanism));
        if (privateKey != 2)
            throw new Exception("CKR_KEY_HANDLE_INVALID " + privateKey);
        Number hHash = TumarCspFunctions.cpCreateHash(session, ProviderAlgs.GOST_34_11_94.alg, 0, 0);
        try {
            TumarCspFunctions.cpSetHashParam(session, hHash, 2, hash, 0);
            byte[] signature = TumarCspFunctions.cpSignHashData(session, hHash, 2, "", 0);
            if (signature.length > signatureLen)
                throw new Exception("CKR_BUFFER_TOO_SMALL");
            return signature;
        } finally {
            TumarCspFunctions.cpDestroyHash(session, hHash);
        }
    }
}
