package kz.prilano.cmp;

import java.io.IOException;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;

import kz.prilano.tumarcsp.TumarCspFunctions;

/**
 * A CA's CMP response (RFC 4210 PKIMessage), checked and read through the CSP.
 */
public abstract class CmpResponse {

    protected Number handleProv;

    /**
     * The key object the response is checked against, the CA certificate imported into the CSP.
     */
    protected Number handleKey1;

    protected Number handleKey2;

    protected byte[] response;

    /**
     * The PKIBody tag: 1 ip, 3 cp, 22 genp, 26 pollRep.
     */
    protected int responseTypeCode;

    protected abstract boolean verify(Map params);

    /**
     * Loads the response into the key object and checks it, reading what its body type carries.
     *
     * @param handleProv the CSP context
     * @param handleKey  the CA certificate imported with cpImportKey
     * @param params     "userPassword" for password-based protection, "processResponse" to
     *                   move an issued certificate into the container
     * @throws IOException when the response is not a PKIMessage
     */
    public boolean verifyResponse(Number handleProv, Number handleKey, Map params) throws IOException {
        this.handleProv = handleProv;
        this.handleKey1 = handleKey;
        responseTypeCode = ((ASN1TaggedObject) ((ASN1Sequence) ASN1Object.fromByteArray(response)).getObjectAt(1)).getTagNo();
        TumarCspFunctions.cpSetKeyParam(handleProv, handleKey, 68, response, 0);
        return verify(params);
    }
}
