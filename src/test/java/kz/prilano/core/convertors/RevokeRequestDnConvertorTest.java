/*
 * Checks RevokeRequestDnConvertor in both directions for the RK1048 and WIN1251K encodings of a DN
 * with Kazakh letters, and the character table swaps of CharacterEncodingConvertor.
 */
package kz.prilano.core.convertors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.math.BigInteger;

import org.junit.Test;

public class RevokeRequestDnConvertorTest {

    private static final String DN = "CN=ҚАЗАҚСТАН Әліпбиі, O=ҰҒҮҢӨҺІ";

    private static byte[] hex(String hex) {
        // The "01" prefix keeps leading zero bytes that BigInteger would drop, and is then cut
        // off: "00ff" parses as 0x0100ff, gives bytes 01 00 FF, and returns 00 FF.
        byte[] bytes = new BigInteger("01" + hex, 16).toByteArray();
        return java.util.Arrays.copyOfRange(bytes, 1, bytes.length);
    }

    @Test
    public void rk1048GivesTheCodePageBytesAndTheDnBack() {
        byte[] expected = hex("434e3d8dc0c7c08dd1d2c0cd20a3ebb3efe1e8b32c204f3da1aaafbda58eb2");
        assertArrayEquals(expected, RevokeRequestDnConvertor.getBytes(DN, CaEncoding.RK1048));
        assertEquals(DN, RevokeRequestDnConvertor.getDn(expected, CaEncoding.RK1048));
        // A character with no RK1048 byte, here U+4E2D, comes out as '?'.
        assertArrayEquals("a?".getBytes(), RevokeRequestDnConvertor.getBytes("a\u4E2D", CaEncoding.RK1048));
    }

    @Test
    public void win1251kPutsKazakhLettersOnUnusedCyrillicBytesAndBack() {
        byte[] expected = hex("434e3d8dc0c7c08dd1d2c0cd20bdebb3efe1e8b32c204f3d80818f8c8a8eb2");
        assertArrayEquals(expected, RevokeRequestDnConvertor.getBytes(DN, CaEncoding.WIN1251K));
        assertEquals(DN, RevokeRequestDnConvertor.getDn(expected, CaEncoding.WIN1251K));
    }

    @Test
    public void byteAndCharTablesSwapLetters() throws Exception {
        // Ұ and Ә map to U+0402 and U+0405; a character in neither table, such as 'a', passes
        // unchanged.
        String converted = CharacterEncodingConvertor.convert("ҰӘa", CharacterEncodingConvertor.tablePart1251k,
                CharacterEncodingConvertor.tablePart1251);
        assertEquals("\u0402\u0405a", converted);
        assertEquals("ҰӘa", CharacterEncodingConvertor.convert(converted, CharacterEncodingConvertor.rusChars,
                CharacterEncodingConvertor.kazChars));
    }

    @Test(expected = IllegalArgumentException.class)
    public void aMissingTableIsRefused() throws Exception {
        // A null table is refused with IllegalArgumentException.
        CharacterEncodingConvertor.convert(DN, CharacterEncodingConvertor.tablePart1251k, null);
    }
}
