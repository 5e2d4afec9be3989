/*
 * Interprets a polling reply held in the inherited response bytes, using the provider handles
 * inherited from CmpResponse. verify checks the reply's signature with a password-derived key or
 * with a server certificate read from handleKey1. Depending on responseTypeCode, it then reads a
 * status and a start time, moves the reply into a user key, or reads a retry delay.
 * getCertificates parses the same bytes as ASN.1 to collect the issued certificates, so response
 * must be set before either method is used.
 */
package kz.prilano.cmp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import kz.prilano.core.UtilCM;
import kz.prilano.core.utils.DateUtils;
import org.bouncycastle.crypto.RuntimeCryptoException;
import kz.prilano.tumarcsp.DataConverter;
import kz.prilano.tumarcsp.TumarCspFunctions;

/**
 * ответ на запрос кода инициализации.
 */
public class PollingResponse extends CmpResponse {

    /**
     * время до следующего запроса
     */
    private Integer checkAfter;

    /**
     * время с какого начнет работать сертификат
     */
    private Date time;


    /**
     * SC = 2 запрос отклонен
     * SC = 3 сертификат выпущен
     */
    private int status;

    @Override
    protected boolean verify(Map params) {
        // If processResponse is absent from params it counts as false, so the key transfer below
        // runs only when the caller asks for it.
        Boolean processResponse = (Boolean) params.get("processResponse");
        if (processResponse == null)
            processResponse = false;
        String userPassword = (String) params.get("userPassword");
        // A non-blank userPassword selects a newly generated provider key that is given the
        // password bytes as parameter 87. Otherwise the certificate read from handleKey1 is
        // imported as the key. Either way handleKey2 is replaced, and the whole response buffer
        // goes to cpVerifySignature.
        if (userPassword != null && userPassword.trim().length() > 0) {
            handleKey2 = TumarCspFunctions.cpGenKey(handleProv, 41050, 1);
            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 87, DataConverter.stringToByteArray(userPassword), 0);
            TumarCspFunctions.cpVerifySignature(handleProv, 0, response, response.length, handleKey2, "", 0x08000000);
        } else {
            byte[] serverCert = TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey1, 26, 0);
            handleKey2 = TumarCspFunctions.cpImportKey(handleProv, serverCert, serverCert.length, 0, 0);
            TumarCspFunctions.cpVerifySignature(handleProv, 0, response, response.length, handleKey2, "", 0x08000000);
        }

        // если получен ответ на запрос на генерацию ключа
        if (responseTypeCode == 1 || responseTypeCode == 3) {
            //StKey
            byte[] statusBytes = TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey1, 77, 0);
            // By the field comment, 2 means rejected and 3 means issued. Any other value, with
            // processResponse set, moves the response into the user key below.
            status = UtilCM.byteToInt(statusBytes, 0, 1);
            //StKey - Время  начала работы сертификата получено успешно
            if (status == 3) {
                // Any failure while reading or parsing the start time leaves time null instead of
                // failing verify.
                try {
                    byte[] timeBytes = TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey1, 78, 0);
                    DateUtils dateUtils = DateUtils.getInstance();
                    time = dateUtils.stringToDate(new String(timeBytes));
                } catch (Exception e) {
                    time = null;
                }
            } else if (status != 2 && processResponse && (responseTypeCode == 1 || responseTypeCode == 3)) {
                // переносим ключ и сертификат из буфера во временный контейнер
                if (handleKey1.longValue() != 0L) {
                    TumarCspFunctions.cpDestroyKey(handleProv, handleKey1);
                }
                // From here handleKey1 refers to user key 2, and the full response is stored on it
                // under parameters 26 and 68. Later code reading handleKey1 sees this key, not the
                // one verify began with.
                handleKey1 = TumarCspFunctions.cpGetUserKey(handleProv, 2);
                TumarCspFunctions.cpSetKeyParam(handleProv, handleKey1, 26, response, 0);
                TumarCspFunctions.cpSetKeyParam(handleProv, handleKey1, 68, response, 0);
            }
            //RvKey
        } else if (responseTypeCode == 22) {

        } else if (responseTypeCode == 26) {
            // If the retry delay cannot be read, checkAfter stays null, so callers of
            // getCheckAfter must handle null.
            try {
                byte[] checkAfterByte = TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey1, 76, 0);
                checkAfter = UtilCM.byteToInt(checkAfterByte, 0, 1);
            } catch (Exception e) {
                checkAfter = null;
            }

        } else {
            // Only type codes 1, 3, 22 and 26 pass. Code 22 is accepted without reading anything.
            throw new RuntimeCryptoException("Unknown polling response type: " + responseTypeCode);
        }
        return true;
    }

    public Integer getCheckAfter() {
        return checkAfter;
    }

    private Date getTime() {
        return time;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Assigns the array reference that both verify and getCertificates read.
     */
    public void setResponse(byte[] response) {
        this.response = response;
    }

    /**
     * Element 1 of the outer SEQUENCE, when tagged [1] or [3], holds a sequence whose element 1
     * lists certificate responses. For each of those, the first tagged entry of element 2 is
     * re-encoded as DER. Any other element 1 yields an empty list, and any cast or index failure
     * becomes RuntimeCryptoException without its cause.
     */
    public List<byte[]> getCertificates() {
        ASN1InputStream in = null;
        List<byte[]> userCertificates = null;
        try {
            userCertificates = new ArrayList<byte[]>();
            in = new ASN1InputStream(response);
            final DERSequence asnBody = (DERSequence) in.readObject();
            final Object element = asnBody.getObjectAt(1);
            if (element instanceof DERTaggedObject) {
                final DERTaggedObject taggedBody = (DERTaggedObject) element;
                if (taggedBody.getTagNo() == 1 || taggedBody.getTagNo() == 3) {
                    final DERSequence userCertificatesSequence = (DERSequence) ((DERSequence) taggedBody.getObject()).getObjectAt(1);
                    final Enumeration userCertificatesEnum = userCertificatesSequence.getObjects();
                    while (userCertificatesEnum.hasMoreElements()) {
                        final DERSequence certResponse = (DERSequence) userCertificatesEnum.nextElement();
                        final DERSequence cert = (DERSequence) ((DERTaggedObject) ((DERSequence) certResponse.getObjectAt(2)).getObjectAt(0)).getObject();
                        userCertificates.add(cert.getDEREncoded());
                    }
                }

            }
        } catch (Exception e) {
            throw new RuntimeCryptoException("Cannot get certificates from polling response");
        } finally {
            // The finally block closes the stream even when parsing throws; a failure to close is
            // only printed.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return userCertificates;
    }

}
