package kz.prilano.core.convertors;

import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;

import kz.prilano.core.utils.EndiannessUtils;

/**
 * Replaces chosen UTF-16 code units in a string with the entry at the same index of a parallel
 * table.
 */
public class CharacterEncodingConvertor {

    /**
     * Byte pairs, high byte first, one code unit per pair. convert(String, byte[], byte[]) reads
     * them two at a time.
     */
    public final static byte[] tablePart1251k = { (byte) 0x04, (byte) 0xB0,
            (byte) 0x04, (byte) 0x92, (byte) 0x04, (byte) 0x93, (byte) 0x04,
            (byte) 0xE8, (byte) 0x04, (byte) 0xA2, (byte) 0x04, (byte) 0x9A,
            (byte) 0x04, (byte) 0xBA, (byte) 0x04, (byte) 0xAE, (byte) 0x04,
            (byte) 0xB1, (byte) 0x04, (byte) 0xE9, (byte) 0x04, (byte) 0xA3,
            (byte) 0x04, (byte) 0x9B, (byte) 0x04, (byte) 0xBB, (byte) 0x04,
            (byte) 0xAF, (byte) 0x04, (byte) 0x96, (byte) 0x04, (byte) 0xB2,
            (byte) 0x04, (byte) 0xB3, (byte) 0x04, (byte) 0x97, (byte) 0x04,
            (byte) 0xD8, (byte) 0x04, (byte) 0xD9 };

    public final static byte[] tablePart1251 = { (byte) 0x04, (byte) 0x02,
            (byte) 0x04, (byte) 0x03, (byte) 0x04, (byte) 0x53, (byte) 0x04,
            (byte) 0x09, (byte) 0x04, (byte) 0x0A, (byte) 0x04, (byte) 0x0C,
            (byte) 0x04, (byte) 0x0B, (byte) 0x04, (byte) 0x0F, (byte) 0x04,
            (byte) 0x52, (byte) 0x04, (byte) 0x59, (byte) 0x04, (byte) 0x5A,
            (byte) 0x04, (byte) 0x5C, (byte) 0x04, (byte) 0x5B, (byte) 0x04,
            (byte) 0x5F, (byte) 0x04, (byte) 0x08, (byte) 0x04, (byte) 0x90,
            (byte) 0x04, (byte) 0x91, (byte) 0x04, (byte) 0x58, (byte) 0x04,
            (byte) 0x05, (byte) 0x04, (byte) 0x55 };

    /**
     * kazChars and rusChars are parallel: entry i of one maps to entry i of the other, so both
     * must keep the same length and order.
     */
    public final static char[] kazChars = { 0x04B0, 0x0492, 0x0493, 0x04E8,
            0x04A2, 0x049A, 0x04BA, 0x04AE, 0x04B1, 0x04E9, 0x04A3, 0x049B,
            0x04BB, 0x04AF, 0x0496, 0x04B2, 0x04B3, 0x0497, 0x04D8, 0x04D9 };

    public final static char[] rusChars = { 0x0402, 0x0403, 0x0453, 0x0409,
            0x040A, 0x040C, 0x040B, 0x040F, 0x0452, 0x0459, 0x045A, 0x045C,
            0x045B, 0x045F, 0x0408, 0x0490, 0x0491, 0x0458, 0x0405, 0x0455 };

    /**
     * Function for converting UNICODE string from one encoding to another
     * encoding<br/>
     * If key not exist in fromTable it will not be converted<br/>
     *
     * @param data
     *            a string for converting
     * @param fromTable
     *            a table to replace original string first symbols
     * @param toTable
     *            a table to replace new string first symbols
     * @return converted string
     * @throws IllegalArgumentException
     *             throws if fromTable or toTable are null
     * @throws UnsupportedEncodingException
     */
    public static String convert(String data, byte fromTable[], byte toTable[])
            throws UnsupportedEncodingException {
        if (fromTable == null) {
            throw new IllegalArgumentException(
                    "fromTable parameter must not be null");
        }
        if (toTable == null) {
            throw new IllegalArgumentException(
                    "toTable parameter must not be null");
        }
        // The "UNICODE" charset writes a byte order mark first, and that mark decides how the
        // table pairs are matched below. A null data throws NullPointerException here.
        byte[] unicodeString = data.getBytes("UNICODE");
        ByteOrder byteOrder = null;
        for (int i = 0; i < unicodeString.length; i += 2) {
            if (i == 0) {
                // The order is read once, from the first two bytes. If they are not a byte order
                // mark, this throws IllegalArgumentException.
                byteOrder = EndiannessUtils.getEndianness(unicodeString);
            }
            // There is no break, so after a replacement the new pair is still compared with later
            // entries, and table order matters. toTable must be at least as long as fromTable.
            for (int j = 0; j < fromTable.length; j += 2) {
                if (byteOrder.equals(ByteOrder.BIG_ENDIAN)) {
                    if (unicodeString[i] == fromTable[j]
                            && unicodeString[i + 1] == fromTable[j + 1]) {
                        unicodeString[i] = toTable[j];
                        unicodeString[i + 1] = toTable[j + 1];
                    }
                } else if (byteOrder.equals(ByteOrder.LITTLE_ENDIAN)) {
                    // Little-endian data holds each pair low byte first, so the table bytes are
                    // compared and written swapped.
                    if (unicodeString[i] == fromTable[j + 1]
                            && unicodeString[i + 1] == fromTable[j]) {
                        unicodeString[i] = toTable[j + 1];
                        unicodeString[i + 1] = toTable[j];
                    }
                }
            }
        }
        return new String(unicodeString, "UNICODE");
    }

    /**
     * Function for converting UNICODE string from one encoding to another
     * encoding<br/>
     * If key not exist in fromChars it will not be converted<br/>
     *
     * @param data
     *            a string for converting
     * @param fromChars
     *            a table to replace original string first symbols
     * @param toChars
     *            a table to replace new string first symbols
     * @return converted string
     * @throws IllegalArgumentException
     *             throws if fromChars or toChars are null
     */
    public static String convert(String data, char fromChars[], char toChars[]) {
        if (fromChars == null) {
            throw new IllegalArgumentException(
                    "fromChars parameter must not be null");
        }
        if (toChars == null) {
            throw new IllegalArgumentException(
                    "toChars parameter must not be null");
        }
        char[] chars = new char[data.length()];
        data.getChars(0, data.length(), chars, 0);
        // The first matching entry wins. toChars must be at least as long as fromChars, and a null
        // data throws NullPointerException.
        for (int i = 0; i < chars.length; i++) {
            for (int j = 0; j < fromChars.length; j++) {
                if (chars[i] == fromChars[j]) {
                    chars[i] = toChars[j];
                    break;
                }
            }
        }
        return new String(chars);
    }
}
