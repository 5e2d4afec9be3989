package kz.prilano.core;

import java.util.Arrays;

/**
 * Byte array helpers shared by the CSP, CMS and signer code.
 */
public class UtilCM {

    /**
     * Reads len bytes from offset as an unsigned little-endian number, the byte order in which
     * the CSP hands out DWORD parameters.
     */
    public static int byteToInt(byte[] data, int offset, int len) {
        int value = 0;
        for (int i = len - 1; i >= 0; i--) {
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        return value;
    }

    public static String array2hex(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }

    /**
     * Reverses the byte order of each half of the data after offset (r and s of a signature).
     */
    public static byte[] reverseParts(byte[] data, int offset) {
        int half = (data.length - offset) / 2;
        byte[] result = copyByte(data, 0, data.length);
        System.arraycopy(inverseCopyByte(data, offset, half), 0, result, offset, half);
        System.arraycopy(inverseCopyByte(data, offset + half, half), 0, result, offset + half, half);
        return result;
    }

    /**
     * Returns len bytes from offset in reversed order.
     */
    public static byte[] inverseCopyByte(byte[] data, int offset, int len) {
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++) {
            result[i] = data[offset + len - 1 - i];
        }
        return result;
    }

    public static byte[] copyByte(byte[] data, int offset, int len) {
        return Arrays.copyOfRange(data, offset, offset + len);
    }
}
