package kz.prilano.core.convertors;

/**
 * Converts between Unicode text and the KZ-1048 code page (STRK1048-2002) that CAs use for DNs.
 */
public class CaUtfConvertor {

    /**
     * Unicode characters of KZ-1048 bytes 0x80-0xFF; bytes below 0x80 are ASCII. 0x98 is unused.
     */
    public static final char[] kz1048_2uni = ("\u0402\u0403\u201A\u0453\u201E\u2026\u2020\u2021\u20AC\u2030\u0409\u2039\u040A\u049A\u04BA\u040F"
            + "\u0452\u2018\u2019\u201C\u201D\u2022\u2013\u2014\uFFFD\u2122\u0459\u203A\u045A\u049B\u04BB\u045F"
            + "\u00A0\u04B0\u04B1\u04D8\u00A4\u04E8\u00A6\u00A7\u0401\u00A9\u0492\u00AB\u00AC\u00AD\u00AE\u04AE"
            + "\u00B0\u00B1\u0406\u0456\u04E9\u00B5\u00B6\u00B7\u0451\u2116\u0493\u00BB\u04D9\u04A2\u04A3\u04AF"
            + "\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041A\u041B\u041C\u041D\u041E\u041F"
            + "\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042A\u042B\u042C\u042D\u042E\u042F"
            + "\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043A\u043B\u043C\u043D\u043E\u043F"
            + "\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044A\u044B\u044C\u044D\u044E\u044F").toCharArray();

    /**
     * Encodes the text in KZ-1048; a character the code page lacks becomes '?'.
     */
    public static byte[] utf2str(String text) {
        byte[] result = new byte[text.length()];
        for (int i = 0; i < result.length; i++) {
            char c = text.charAt(i);
            result[i] = (byte) (c < 0x80 ? c : '?');
            for (int j = 0; c >= 0x80 && j < kz1048_2uni.length; j++) {
                if (kz1048_2uni[j] == c) {
                    result[i] = (byte) (0x80 + j);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Decodes bytes whose upper half the table maps.
     */
    public static String str2utf(byte[] data, char[] table) {
        char[] chars = new char[data.length];
        for (int i = 0; i < data.length; i++) {
            int b = data[i] & 0xFF;
            chars[i] = b < 0x80 ? (char) b : table[b - 0x80];
        }
        return new String(chars);
    }
}
