/*
 * Signs and verifies messages with a GOST key described by GammaParameters. generateSignature
 * picks a back end from the private key's class: a Tumar CSP hash object, a JaCarta, SafeNet or
 * KAZToken card, or a PKCS#11 HSM session. The card paths share one retry pattern: re-authenticate
 * on certain status codes, sign again, and reject anything but 0x9000. verifySignature always uses
 * a fresh CSP context of its own, and keyParam supplies the public key and the hash algorithm.
 * init must run first, because both methods read keyParam.
 */
package kz.prilano.crypto.signers;

import kz.prilano.asn1.cryptopro.CryptoProObjectIdentifiers;
import kz.prilano.core.GammaGOST3410PublicKey;
import kz.prilano.core.UtilCM;
import org.bouncycastle.crypto.CipherParameters;
import kz.prilano.crypto.DSA;
import kz.prilano.crypto.params.GammaParameters;
import kz.prilano.crypto.pcsc.ResponceCard;
import kz.prilano.crypto.pcsc.android.CardException;
import kz.prilano.crypto.pcsc.jacarta.TokenGammaJaCarta;
import kz.prilano.crypto.pcsc.kztoken.TokenKzToken;
import kz.prilano.crypto.pcsc.safenet.TokenSafeNet;
import kz.prilano.jce.exception.JCEHardwareException;
import kz.prilano.jce.provider.JCEECPrivateKey;
import kz.prilano.jce.provider.JCEHsmPkcs11PrivateKey;
import kz.prilano.jce.provider.JCEJaCartaPrivateKey;
import kz.prilano.jce.provider.JCEKAZTokenPrivateKey;
import kz.prilano.jce.provider.JCESafeNetPrivateKey;
import kz.prilano.jce.provider.ProviderAlgs;
import kz.prilano.pkcs11.jna.PKCS11Utils;
import kz.prilano.tumarcsp.TumarCspFunctions;

public class ECGOST3410Signer implements DSA
{
    private static final boolean IS_DEBUG = false;

    /**
     * Set only by init; holds the private key, CSP handle, hash algorithm and public key data.
     */
    private GammaParameters keyParam;

    /**
     * Any parameter that is not GammaParameters is ignored and leaves keyParam unchanged;
     * forSigning is not used.
     */
    public void init(
        boolean              forSigning,
        CipherParameters     param)
    {
        if (param instanceof GammaParameters) {

            keyParam = (GammaParameters)param;
        }
    }

    /**
     * Returns the raw signature bytes. Every card or HSM failure is rethrown as
     * JCEHardwareException, and a key of unknown class also throws.
     */
    public byte[] generateSignature(byte[] message) {         
    	byte[] rsign = null;
    	Number hHash = 0;
    
    	// CSP path: the message is set on a new hash object with cpSetHashParam, then signed with
    	// the key type from keyParam. The hash is destroyed in finally only when its handle is
    	// nonzero, so a failed create skips the destroy.
    	if(keyParam.getPrivKey() instanceof JCEECPrivateKey) {
    		try {
    			hHash = TumarCspFunctions.cpCreateHash(keyParam.getCSPHandle(), keyParam.gethashAlgID(), 0, 0);
    			TumarCspFunctions.cpSetHashParam(keyParam.getCSPHandle(), hHash,
    					2, message, 0);
    			rsign = TumarCspFunctions.cpSignHashData(keyParam.getCSPHandle(), hHash, keyParam.getCSPkeyType(), "", 0);
    		} finally {
    			if (hHash.longValue() != 0)
    				TumarCspFunctions.cpDestroyHash(keyParam.getCSPHandle(), hHash);
    		}
    	} else {

    		ResponceCard responceCard = null;
    		// rHash starts as the message itself; only the SafeNet branch may replace it before
    		// sending.
    		byte[] rHash = message;

    		if(keyParam.getPrivKey() instanceof JCEJaCartaPrivateKey) {

    			JCEJaCartaPrivateKey privKeyJacarta = (JCEJaCartaPrivateKey)keyParam.getPrivKey();
    			TokenGammaJaCarta tokenGammaJaCarta = privKeyJacarta.getToken();

    			try {

    				responceCard = tokenGammaJaCarta.signature(privKeyJacarta.getName(), rHash);

    				// On 0x6D00 the applet is selected again and the PIN verified before one more
    				// signing attempt. On 0x6414 only the PIN is verified before the retry. Either
    				// retry happens once.
    				if(responceCard.getRetCode() == 0x6D00) {

    					responceCard = tokenGammaJaCarta.selectApplet();
    					if(responceCard.getRetCode() != 0x9000) {
    						throw new JCEHardwareException("Signature error applet not available");
    					}

    					responceCard = tokenGammaJaCarta.verifyPin(privKeyJacarta.getPassword());
    					if(responceCard.getRetCode() !=0x9000) {
    						throw new JCEHardwareException("Signature error password not correct [" + Integer.toString(responceCard.getRetCode()) + "]");
    					}

    					responceCard = tokenGammaJaCarta.signature(privKeyJacarta.getName(), rHash);

    				} else if(responceCard.getRetCode() == 0x6414) {

    					responceCard = tokenGammaJaCarta.verifyPin(privKeyJacarta.getPassword());
    					if(responceCard.getRetCode() !=0x9000) {
    						throw new JCEHardwareException("Signature error password not correct [" + Integer.toString(responceCard.getRetCode()) + "]");
    					}

    					responceCard = tokenGammaJaCarta.signature(privKeyJacarta.getName(), rHash);

    				}

    				// This check covers both the first answer and any retry answer.
    				if(responceCard.getRetCode() != 0x9000) {
    					throw new JCEHardwareException("Signature error [" + Integer.toString(responceCard.getRetCode()) + "]");
    				}

    				// JaCarta data always goes through reverseParts, whatever its length.
    				rsign = UtilCM.reverseParts(responceCard.getData(), 0);

    			} catch(CardException e) {
    				throw new JCEHardwareException("Signature error " + e.getMessage());
    			}

    		} else if(keyParam.getPrivKey() instanceof JCESafeNetPrivateKey) {

    			JCESafeNetPrivateKey privKeySafeNet = (JCESafeNetPrivateKey)keyParam.getPrivKey();
    			TokenSafeNet tokenSafeNet = privKeySafeNet.getToken();

    			try {

    				System.out.println("hash: " + UtilCM.array2hex(rHash));
    				// A 64-byte or 32-byte input is passed through UtilCM.inverseCopyByte before
    				// signing; other lengths go to the card unchanged.
    				if(rHash.length == 32 * 2) {
    					rHash = UtilCM.inverseCopyByte(rHash,0,message.length);
    					System.out.println("inverse hash: " + UtilCM.array2hex(rHash));
    				} else if(rHash.length == 16 * 2) {
    					rHash = UtilCM.inverseCopyByte(rHash,0,message.length);
    					System.out.println("inverse hash: " + UtilCM.array2hex(rHash));
    				}

    				responceCard = tokenSafeNet.signature(privKeySafeNet.getName(), rHash);

    				// Same re-select, PIN and retry sequence as the JaCarta branch, using this
    				// token's selectAplet.
    				if(responceCard.getRetCode() == 0x6D00) {

    					responceCard = tokenSafeNet.selectAplet();
    					if(responceCard.getRetCode() != 0x9000) {
    						throw new JCEHardwareException("Signature error applet not available");
    					}
    					responceCard = tokenSafeNet.verifyPin(privKeySafeNet.getPassword());
    					if(responceCard.getRetCode() !=0x9000) {
    						throw new JCEHardwareException("Signature error password not correct [" + Integer.toString(responceCard.getRetCode()) + "]");
    					}

    					responceCard = tokenSafeNet.signature(privKeySafeNet.getName(), rHash);

    				} else if(responceCard.getRetCode() == 0x6414) {

    					responceCard = tokenSafeNet.verifyPin(privKeySafeNet.getPassword());
    					if(responceCard.getRetCode() !=0x9000) {
    						throw new JCEHardwareException("Signature error password not correct [" + Integer.toString(responceCard.getRetCode()) + "]");
    					}
    					responceCard = tokenSafeNet.signature(privKeySafeNet.getName(), rHash);
    				}

    				if(responceCard.getRetCode() != 0x9000) {
    					throw new JCEHardwareException("Signature error [" + Integer.toString(responceCard.getRetCode()) + "]");
    				}

    				rsign = responceCard.getData();

    				// strip a trailing 0x9000 status word left in the data
    				int len = rsign.length;
    				// Example: 66 bytes ending 0x90 0x00 become 64 bytes. Data of exactly 64 or
    				// 128 bytes is kept even if it ends with those bytes.
    				if(len>0 && (len!= 64 && len != 128 && rsign[len-2] == (byte)0x90 && rsign[len-1] == 0x00)) {
    					rsign = UtilCM.copyByte(rsign, 0, len - 2);
    				}

    				// Only 128-byte or 64-byte results are passed through reverseParts, unlike the
    				// JaCarta branch.
    				if(rsign.length == 32*4 || rsign.length == 32*2) {
    					rsign = UtilCM.reverseParts(rsign, 0);
    				}

    			} catch(CardException e) {
    				throw new JCEHardwareException("Signature error " + e.getMessage());
    			}
    		} else if(keyParam.getPrivKey() instanceof JCEKAZTokenPrivateKey) {
    			JCEKAZTokenPrivateKey privKeyKazToken = (JCEKAZTokenPrivateKey)keyParam.getPrivKey();
    			TokenKzToken tokenKzToken = privKeyKazToken.getToken();

    			try {

    				// The first attempt calls getSignature, but the retry after PIN verification
    				// calls signature. The PIN is verified with reference byte 2, and only 0x6414
    				// triggers a retry.
    				responceCard = tokenKzToken.getSignature(privKeyKazToken.getIdKey(), rHash);

    				if(responceCard.getRetCode() == 0x6414) {

    					responceCard = tokenKzToken.verifyPin((byte)2, privKeyKazToken.getPassword());
    					if(responceCard.getRetCode() !=0x9000) {
    						throw new JCEHardwareException("Signature error password not correct [" + Integer.toString(responceCard.getRetCode()) + "]");
    					}

    					responceCard = tokenKzToken.signature(privKeyKazToken.getIdKey(), rHash);

    				}

    				if(responceCard.getRetCode() != 0x9000) {
    					throw new JCEHardwareException("Signature error [" + Integer.toString(responceCard.getRetCode()) + "]");
    				}

    				// KAZToken data is returned as received, with no stripping or reordering.
    				rsign = responceCard.getData();
    			} catch(CardException e) {
    				throw new JCEHardwareException("Signature error " + e.getMessage());
    			}
    		} else if(keyParam.getPrivKey() instanceof JCEHsmPkcs11PrivateKey) {
    			JCEHsmPkcs11PrivateKey privateKey = (JCEHsmPkcs11PrivateKey) keyParam.getPrivKey();
    			try {
    				// When the key reports it is synchronized, signing holds the key's shared lock
    				// object, so calls on one session are serialized. Both paths pass the unhashed
    				// message, the mechanism id and the public key length to PKCS11Utils.sign.
    				if (privateKey.isSynchronized()) {
    					synchronized (privateKey.getSyncObject()) {
    						rsign = PKCS11Utils.sign(privateKey.getSession(),
    								privateKey.getPrivateKey(), message, privateKey.getMechanismId(), privateKey.getPublicKeyLen());
    					}
    				} else {
    					rsign = PKCS11Utils.sign(privateKey.getSession(),
        								privateKey.getPrivateKey(), message, privateKey.getMechanismId(), privateKey.getPublicKeyLen());
        					
        			}
        		} catch (Exception e) {
    				// Only the message of the cause is kept; the original exception is not
    				// chained.
    				throw new JCEHardwareException("Signature error " + e.getMessage());
        		}
        	} else {
        		
        		// Reached for any private key class not matched above.
        		throw new JCEHardwareException("Unknown private key ");
        	}
   	}
            
        return rsign;    
    }

    /**
     * Returns true only when cpVerifySignature returns nonzero. Any exception, including from key
     * conversion or import, yields false instead of propagating.
     */
    public boolean verifySignature(byte[] message, byte[] sign)
    {
    	boolean retCode = false;
    	
    	Number hProvLocal = 0;
    	Number hPubKey = 0;
    	Number hHash = 0;

    	try {
    		// A separate context is acquired here, so verification does not depend on the signing
    		// handle in keyParam.
    		hProvLocal = TumarCspFunctions.cpAcquireContext("", 0xF0000000);

    		byte[] publicKey = null;
        	// Only the GOST R 34.10-2012 512-bit algorithm id needs the public key converted to
        	// the Gamma format; other keys are imported as they are.
        	if(!CryptoProObjectIdentifiers.gostR3410_12_512.getId().equals(keyParam.getPublicKeyAlg())) {
        		publicKey = keyParam.getPublicKey();
        	} else {
        		publicKey = GammaGOST3410PublicKey.convertToGammaPublicKey(keyParam.getPublicKey(), ProviderAlgs.EC_512_1024_GOST_34_10_2012_A.alg);
        	}
        	
    		hPubKey = TumarCspFunctions.cpImportKey(hProvLocal, publicKey, publicKey.length, 0, 0);
    		hHash = TumarCspFunctions.cpCreateHash(hProvLocal, keyParam.gethashAlgID(), 0, 0);

    		TumarCspFunctions.cpSetHashParam(hProvLocal, hHash,
    				2, message, 0);

    		int res = TumarCspFunctions.cpVerifySignature(hProvLocal, hHash, sign, sign.length, hPubKey, "", 0);
    		if (res != 0) {
    			retCode = true;
    		}
    	} catch (Exception e) {
    		retCode = false;
    	} finally {
    		// Handles are released key first, then hash, then context, and each only if it was set
    		// to nonzero.
    		if (hPubKey.longValue() != 0)
    			TumarCspFunctions.cpDestroyKey(hProvLocal, hPubKey);
    		if (hHash.longValue() != 0)
    			TumarCspFunctions.cpDestroyHash(hProvLocal, hHash);
    		if (hProvLocal.longValue() != 0)
    			TumarCspFunctions.cpReleaseContext(hProvLocal, 0);
    	}
    	
    	return retCode;
    }
}
