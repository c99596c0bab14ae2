package app.core.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Encodes a file's text for an upload form field: Base64 of its UTF-8 bytes, no line breaks.
 */
public class DataEncoder {

    public String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
