package kz.prilano.core.convertors;

/**
 * Utility class for converting node DN in accordance with CA encoding
 */
public class RevokeRequestDnConvertor {

    private final static String WINDOWS1251 = "windows-1251";
    private final static String UNSUPPORTED = "Unsupported CA encoding: ";

    /**
     * Function to return translated bytes if in DN exists kazakh letters
     *
     * @param dn
     *            - string value
     * @param caEncoding
     *            - ca encoding
     * @return byte array of dn
     */
    public static byte[] getBytes(String dn, CaEncoding caEncoding) {
        // A null caEncoding throws NullPointerException at the switch.
        switch (caEncoding) {
        case WIN1251K:
            try {
                // kazChars are replaced by rusChars before encoding, and getDn reverses this. Any
                // rusChars already in the DN therefore come back as kazChars after a round trip.
                dn = CharacterEncodingConvertor.convert(dn,
                        CharacterEncodingConvertor.kazChars,
                        CharacterEncodingConvertor.rusChars);
                return dn.getBytes(WINDOWS1251);
            } catch (Exception e) {
                // Checked encoding errors are rethrown as unchecked exceptions.
                throw new RuntimeException(e);
            }
        case RK1048:
            return CaUtfConvertor.utf2str(dn);
        default:
            throw new RuntimeException(UNSUPPORTED + caEncoding);
        }
    }

    /**
     * Function to return string value of dn, if in DN exists kazakh letters
     *
     * @param dnBytes
     *            - byte array of dn
     * @param caEncoding
     *            - ca encoding
     * @return string value of dn
     */
    public static String getDn(byte[] dnBytes, CaEncoding caEncoding) {
        String dn;
        switch (caEncoding) {
        case WIN1251K:
            try {
                dn = new String(dnBytes, WINDOWS1251);
                // This reverse mapping also turns every rusChars entry in the decoded text into
                // kazChars.
                return CharacterEncodingConvertor.convert(dn,
                        CharacterEncodingConvertor.rusChars,
                        CharacterEncodingConvertor.kazChars);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        case RK1048:
            return CaUtfConvertor.str2utf(dnBytes, CaUtfConvertor.kz1048_2uni);
        default:
            throw new RuntimeException(UNSUPPORTED + caEncoding);
        }
    }
}
