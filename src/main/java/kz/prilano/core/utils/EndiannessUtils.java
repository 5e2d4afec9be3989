package kz.prilano.core.utils;

import java.nio.ByteOrder;

/**
 * Class for study bytes endianness
 * 
 * 
 * Endianness is the issue of order of storing bytes in bytes sequence
 * 
 */
public class EndiannessUtils {

    /**
     * Function for determining byte array bytes orders  
     * 
     * @param bytes - array of bytes
     * @return ByteOrder
     */
    public static ByteOrder getEndianness(byte[] bytes) {
        // Needs at least two bytes; a shorter array throws ArrayIndexOutOfBoundsException.
        if (bytes[0] == (byte) 0xFE && bytes[1] == (byte) 0xFF) {
            return ByteOrder.BIG_ENDIAN;
        } else if (bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xFE) {
            return ByteOrder.LITTLE_ENDIAN;
        }
        throw new IllegalArgumentException("Bytes not contains byte order mask");
    }
    
    /**
     * Function for reordering bytes in array
     * 
     * @param array
     * @return new array with changed bytes order
     */
    public static byte[] changeEndianness(byte[] array) {
        if (array == null) {
            return null;
        }
        byte[] result = new byte[array.length];
        // Swaps each pair, so {0x04, 0xB0} becomes {0xB0, 0x04}. An odd length throws
        // ArrayIndexOutOfBoundsException on the last byte.
        for (int i = 0; i < array.length; i+=2) {
            result[i+1] = array[i];
            result[i] = array[i+1];
        }
        return result;
    }
}
