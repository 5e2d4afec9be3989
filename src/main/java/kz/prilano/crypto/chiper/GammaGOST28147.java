/*
 * Wraps a Tumar CSP provider handle and one session key handle for symmetric encryption. Call
 * setHProv first, since every other method passes hProv to the CSP. genSesKey or setSessionKey
 * then fills hSesKey, which doEncrypt, doDecrypt, getSessionKey and destroySessionKey all use.
 * getSessionKey exports that key wrapped under an imported public key, and always frees the
 * temporary public key handle in finally.
 */
package kz.prilano.crypto.chiper;

import java.security.PublicKey;

import kz.prilano.tumarcsp.TumarCspFunctions;

/**
 * Wrapper class for working with Tumar CSP
 * 
 */
public class GammaGOST28147 {
	private Number hSesKey = 0;
	private Number hProv = 0;

	public void setHProv(Number hProv) {
		this.hProv = hProv;
	}

	public void genSesKey(int algID) {
		hSesKey = TumarCspFunctions.cpGenKey(hProv, algID, 1);
	}

	public void destroySessionKey() {
		TumarCspFunctions.cpDestroyKey(hProv, hSesKey);
	}


	public byte[] getSessionKey(PublicKey pubKey) {
		byte[] ret = null;
		Number hPubKey = 0;
		try {

			hPubKey = TumarCspFunctions.cpImportKey(hProv, pubKey.getEncoded(), pubKey
					.getEncoded().length, 0, 0);
			ret = TumarCspFunctions.cpExportKeyData(hProv,
					hSesKey, hPubKey, 1, 0);
		} finally {
			if (hPubKey.longValue() != 0)
				TumarCspFunctions.cpDestroyKey(hProv, hPubKey);
		}
		return ret;
	}

	public byte[] doEncrypt(byte[] data) {
		return TumarCspFunctions.cpEncrypt(hProv, hSesKey, 0, 1, 0, data, data.length, data.length);
	}

	public void setSessionKey(byte[] sesKey, byte[] openKey) {
		Number hPubKey = 0;

		try {
            // A session key blob starting 0x01 0x02 with bytes 8 and 9 equal to 0x20 0xA0 is
            // imported with hPubKey left at 0; every other blob imports openKey first.
            if(sesKey[0] == 0x1 && sesKey[1] == 0x2) {
            	if(!(sesKey[8] == 0x20 && (sesKey[9] & 0xFF) == 0xA0))
            		hPubKey = TumarCspFunctions.cpImportKey(hProv, openKey, openKey.length, 0, 0);
            } else {
            	hPubKey = TumarCspFunctions.cpImportKey(hProv, openKey, openKey.length, 0, 0);
            }

			hSesKey = TumarCspFunctions.cpImportKey(hProv, sesKey, sesKey.length, hPubKey, 0);
		} finally {
			if (hPubKey.longValue() != 0)
				TumarCspFunctions.cpDestroyKey(hProv, hPubKey);
		}
	}

	public byte[] doDecrypt(byte[] data) {
		return TumarCspFunctions.cpDecrypt(hProv, hSesKey, 0, 1, 0, data, data.length);
	}
}
