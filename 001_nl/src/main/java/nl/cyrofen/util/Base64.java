package nl.cyrofen.util;

import java.nio.charset.StandardCharsets;

/**
 * Base64 for strings whose characters stand for bytes one to one (ISO-8859-1).
 */
public class Base64 {

    public static String encode(String text) {
        // Characters above U+00FF cannot map to ISO-8859-1 and are encoded as '?'; the output has
        // no line breaks.
        return java.util.Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    public static String decode(String text) {
        // The MIME decoder skips line separators and other characters outside the Base64 alphabet.
        return new String(java.util.Base64.getMimeDecoder().decode(text), StandardCharsets.ISO_8859_1);
    }
}
