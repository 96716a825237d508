package nl.cyrofen.util;

import java.util.Base64;

/**
 * Base64 for byte arrays; decoding skips line separators.
 */
public class Base64Ext {

    public static String encodeBytes(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    public static byte[] decode(String text) {
        // The MIME decoder lets wrapped Base64 text decode as one block.
        return Base64.getMimeDecoder().decode(text);
    }
}
