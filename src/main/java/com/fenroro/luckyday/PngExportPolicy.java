/*
 * Limits the length of Base64 PNG text and turns a user-supplied name into a .png filename;
 * DocumentExportPolicy.writePayload uses the length check before decoding.
 */
package com.fenroro.luckyday;

import java.util.Locale;

final class PngExportPolicy {
    static final int MAX_BASE64_CHARS = 64 * 1024 * 1024;
    private static final int MAX_STEM_CHARS = 96;

    private PngExportPolicy() {
    }

    static boolean isBase64LengthAllowed(String dataBase64) {
        return dataBase64 != null && isBase64LengthAllowed(dataBase64.length());
    }

    static boolean isBase64LengthAllowed(int length) {
        return length > 0 && length <= MAX_BASE64_CHARS;
    }

    /**
     * Measures the 96 limit in UTF-16 chars and trims after each strip; for example, "
     * shot.PNG.png" gives "shot.png".
     */
    static String sanitizeFilename(String rawName) {
        String stem = rawName == null ? "" : rawName.trim();
        stem = stem.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
        stem = stem.replaceAll("\\s+", " ").replaceAll("[. ]+$", "").trim();
        while (stem.toLowerCase(Locale.ROOT).endsWith(".png")) {
            stem = stem.substring(0, stem.length() - 4).replaceAll("[. ]+$", "").trim();
        }
        if (stem.isEmpty()) stem = "LuckyDayApp";
        if (stem.length() > MAX_STEM_CHARS) {
            stem = stem.substring(0, MAX_STEM_CHARS).replaceAll("[. ]+$", "").trim();
        }
        // The check is needed again because cutting to 96 chars and stripping can leave nothing,
        // e.g. a name of 100 dots followed by one letter.
        if (stem.isEmpty()) stem = "LuckyDayApp";
        return stem + ".png";
    }
}
