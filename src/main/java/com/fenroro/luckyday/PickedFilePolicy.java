/*
 * Decides whether a picked file is one of the types a page requested, judging by its bytes rather
 * than its name. fromAcceptTypes turns accept strings into an AcceptedTypes set, which also
 * supplies the picker's MIME filters. inspect then reads the whole stream: it detects images from
 * signature bytes at the start and JSON from the first non-whitespace byte, then enforces size
 * caps. Failures are PolicyException objects carrying a fixed code string.
 */
package com.fenroro.luckyday;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumSet;
import java.util.Locale;

/** Pure policy for files picked through the document picker. */
public final class PickedFilePolicy {
    public static final String MIME_JPEG = "image/jpeg";
    public static final String MIME_PNG = "image/png";
    public static final String MIME_WEBP = "image/webp";
    public static final String MIME_JSON = "application/json";
    /**
     * 12 MiB is 12,582,912 bytes. JSON gets 300 MiB, so a request that allows JSON lets inspect
     * read much further before the per-type cap applies.
     */
    public static final long MAX_IMAGE_BYTES = 12L * 1024L * 1024L;
    public static final long MAX_JSON_BYTES = 300L * 1024L * 1024L;

    private static final int[] UTF8_BOM = {0xEF, 0xBB, 0xBF};

    /**
     * Each type carries its MIME string and its own size cap, which inspect applies after
     * detection.
     */
    public enum DetectedType {
        JPEG(MIME_JPEG, MAX_IMAGE_BYTES),
        PNG(MIME_PNG, MAX_IMAGE_BYTES),
        WEBP(MIME_WEBP, MAX_IMAGE_BYTES),
        JSON(MIME_JSON, MAX_JSON_BYTES);

        private final String mimeType;
        private final long maximumBytes;

        DetectedType(String mimeType, long maximumBytes) {
            this.mimeType = mimeType;
            this.maximumBytes = maximumBytes;
        }

        public String getMimeType() { return mimeType; }
        public long getMaximumBytes() { return maximumBytes; }
    }

    /** Exception exposes only a stable policy code, never file content. */
    public static final class PolicyException extends IOException {
        private final String code;

        private PolicyException(String code) {
            // Passing the code as the message keeps getMessage() and getCode() equal.
            super(code);
            this.code = code;
        }

        public String getCode() { return code; }
    }

    public static final class AcceptedTypes {
        private final EnumSet<DetectedType> allowed;

        private AcceptedTypes(EnumSet<DetectedType> allowed) {
            // Cloned so later changes to the caller's set cannot change what this instance allows.
            this.allowed = allowed.clone();
        }

        public boolean isEmpty() { return allowed.isEmpty(); }
        public boolean allows(DetectedType type) { return allowed.contains(type); }
        public boolean allowsImages() {
            return allowed.contains(DetectedType.JPEG)
                || allowed.contains(DetectedType.PNG)
                || allowed.contains(DetectedType.WEBP);
        }
        public boolean allowsJson() { return allowed.contains(DetectedType.JSON); }

        /** Requests that include JSON use a wildcard base type. */
        public String pickerBaseMimeType() {
            if (allowsJson()) return "*/*";
            if (allowsImages()) return "image/*";
            return "application/octet-stream";
        }

        public String[] pickerMimeTypes() {
            String[] candidates = {
                MIME_JPEG, "image/jpg", MIME_PNG, MIME_WEBP,
                MIME_JSON, "application/octet-stream", "text/plain"
            };
            // Two passes, a count then a fill, size the array exactly and keep the candidate
            // order. For example, JSON alone gives application/json, application/octet-stream and
            // text/plain, and PNG alone gives image/png.
            int count = 0;
            for (String candidate : candidates) if (allowsMime(candidate)) count++;
            String[] result = new String[count];
            int index = 0;
            for (String candidate : candidates) {
                if (allowsMime(candidate)) result[index++] = candidate;
            }
            return result;
        }

        private boolean allowsMime(String mimeType) {
            // Generic types are tied to JSON alone, so image-only requests never list them.
            if ("application/octet-stream".equals(mimeType) || "text/plain".equals(mimeType)) {
                return allowsJson();
            }
            // image/jpg is accepted as an alias for JPEG.
            if ("image/jpg".equals(mimeType)) {
                return allowed.contains(DetectedType.JPEG);
            }
            for (DetectedType type : allowed) {
                if (type.getMimeType().equals(mimeType)) return true;
            }
            return false;
        }

        /**
         * Returns the largest cap among allowed types: 300 MiB if JSON is allowed, else 12 MiB,
         * and 0 for an empty set.
         */
        private long maximumReadBytes() {
            long maximum = 0;
            for (DetectedType type : allowed) maximum = Math.max(maximum, type.getMaximumBytes());
            return maximum;
        }
    }

    public static final class Inspection {
        private final DetectedType type;
        private final long size;

        private Inspection(DetectedType type, long size) {
            this.type = type;
            this.size = size;
        }

        public DetectedType getType() { return type; }
        public String getMimeType() { return type.getMimeType(); }
        public long getSize() { return size; }
    }

    private PickedFilePolicy() {}

    public static AcceptedTypes fromAcceptTypes(String[] rawTypes) {
        EnumSet<DetectedType> allowed = EnumSet.noneOf(DetectedType.class);
        if (rawTypes == null) return new AcceptedTypes(allowed);
        for (String raw : rawTypes) {
            if (raw == null) continue;
            for (String part : raw.split(",")) {
                String token = part.trim().toLowerCase(Locale.ROOT);
                if ("image/*".equals(token)) {
                    allowed.add(DetectedType.JPEG);
                    allowed.add(DetectedType.PNG);
                    allowed.add(DetectedType.WEBP);
                } else if (MIME_JPEG.equals(token) || "image/jpg".equals(token) || ".jpg".equals(token) || ".jpeg".equals(token)) {
                    allowed.add(DetectedType.JPEG);
                } else if (MIME_PNG.equals(token) || ".png".equals(token)) {
                    allowed.add(DetectedType.PNG);
                } else if (MIME_WEBP.equals(token) || ".webp".equals(token)) {
                    allowed.add(DetectedType.WEBP);
                } else if (MIME_JSON.equals(token) || ".json".equals(token)) {
                    allowed.add(DetectedType.JSON);
                }
            }
        }
        return new AcceptedTypes(allowed);
    }

    public static boolean isAllowedUriScheme(String scheme) {
        // Only content URIs pass, in any letter case; null fails.
        return scheme != null && "content".equalsIgnoreCase(scheme);
    }

    public static Inspection inspect(InputStream input, AcceptedTypes accepted) throws IOException {
        if (input == null) throw new NullPointerException("input");
        if (accepted == null) throw new NullPointerException("accepted");
        // Checked before reading, so no bytes are consumed for a request that allows nothing.
        if (accepted.isEmpty()) throw new PolicyException("picked_file_no_requested_type");

        // Only the first 16 bytes are kept for signature checks; the rest is read to measure size
        // and find the JSON start.
        byte[] header = new byte[16];
        int headerLength = 0;
        byte[] chunk = new byte[16 * 1024];
        long total = 0;
        int bomProgress = 0;
        int firstSignificantByte = -1;

        long maximumRead = accepted.maximumReadBytes();
        while (true) {
            long remaining = maximumRead - total;
            // Asks for one byte more than the cap, so a file exactly at the cap ends with -1 while
            // a larger one pushes total past it: at total = cap, remaining is 0 and wanted is 1.
            int wanted = (int) Math.min(chunk.length, remaining + 1L);
            int read = input.read(chunk, 0, wanted);
            if (read < 0) break;
            // A zero-length read falls back to a single-byte read so the loop cannot spin without
            // progress.
            if (read == 0) {
                int one = input.read();
                if (one < 0) break;
                chunk[0] = (byte) one;
                read = 1;
            }
            for (int i = 0; i < read; i++) {
                int value = chunk[i] & 0xFF;
                long absolute = total + i;
                if (headerLength < header.length) header[headerLength++] = (byte) value;
                // Bytes matching UTF8_BOM in order at positions 0, 1 and 2 are skipped for the
                // JSON check but still stored in header.
                if (absolute < UTF8_BOM.length && absolute == bomProgress && value == UTF8_BOM[(int) absolute]) {
                    bomProgress++;
                    continue;
                }
                // An incomplete BOM counts as a significant non-JSON byte.
                if (bomProgress > 0 && bomProgress < UTF8_BOM.length && firstSignificantByte < 0) {
                    // The first BOM byte is recorded, which is neither '{' nor '[', so a file
                    // starting with two BOM bytes then '{' is not treated as JSON.
                    firstSignificantByte = UTF8_BOM[0];
                }
                if (firstSignificantByte < 0 && !isJsonWhitespace(value)) {
                    firstSignificantByte = value;
                }
            }
            total += read;
            if (total > maximumRead) throw new PolicyException("picked_file_too_large");
        }

        // The same rule applies to a stream that ends inside a partial BOM.
        if (bomProgress > 0 && bomProgress < UTF8_BOM.length && firstSignificantByte < 0) {
            firstSignificantByte = UTF8_BOM[0];
        }
        DetectedType detected = detectType(header, headerLength, firstSignificantByte);
        if (detected == null) throw new PolicyException("picked_file_signature_not_allowed");
        if (!accepted.allows(detected)) throw new PolicyException("picked_file_type_not_requested");
        // The read limit used the largest allowed cap, so the detected type's own cap is applied
        // here: with PNG and JSON allowed, a 13 MiB PNG is read fully, then rejected against 12
        // MiB.
        if (total > detected.getMaximumBytes()) throw new PolicyException("picked_file_too_large");
        return new Inspection(detected, total);
    }

    /**
     * Types are tried in order JPEG, PNG, WebP, then JSON, so an image signature wins over a JSON
     * start. The WebP check looks for RIFF at bytes 0 to 3 and WEBP at bytes 8 to 11, skipping
     * bytes 4 to 7.
     */
    private static DetectedType detectType(byte[] header, int length, int firstSignificantByte) {
        if (length >= 3
            && unsigned(header[0]) == 0xFF
            && unsigned(header[1]) == 0xD8
            && unsigned(header[2]) == 0xFF) {
            return DetectedType.JPEG;
        }
        if (length >= 8
            && unsigned(header[0]) == 0x89
            && header[1] == 0x50
            && header[2] == 0x4E
            && header[3] == 0x47
            && unsigned(header[4]) == 0x0D
            && unsigned(header[5]) == 0x0A
            && unsigned(header[6]) == 0x1A
            && unsigned(header[7]) == 0x0A) {
            return DetectedType.PNG;
        }
        if (length >= 12
            && header[0] == 'R'
            && header[1] == 'I'
            && header[2] == 'F'
            && header[3] == 'F'
            && header[8] == 'W'
            && header[9] == 'E'
            && header[10] == 'B'
            && header[11] == 'P') {
            return DetectedType.WEBP;
        }
        if (firstSignificantByte == '{' || firstSignificantByte == '[') return DetectedType.JSON;
        return null;
    }

    /**
     * These are the same four chars the export side treats as whitespace; a BOM is handled
     * separately in inspect.
     */
    private static boolean isJsonWhitespace(int value) {
        return value == ' ' || value == '\t' || value == '\n' || value == '\r';
    }

    private static int unsigned(byte value) { return value & 0xFF; }
}
