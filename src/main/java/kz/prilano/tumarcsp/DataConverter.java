package kz.prilano.tumarcsp;

import java.nio.charset.Charset;

/**
 * Converts Java values into the byte form the CSP takes.
 */
public class DataConverter {

    /**
     * The text as UTF-8 bytes, as the CSP takes passwords and names.
     */
    public static byte[] stringToByteArray(String value) {
        return value.getBytes(Charset.forName("UTF-8"));
    }
}
