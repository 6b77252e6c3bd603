/*
 * Validates and writes two kinds of export payload, JSON text and Base64-encoded PNG images, and
 * builds matching download filenames. A payload can come either from an input stream
 * (copyEncodedPayload) or from a string already in memory (writePayload). JSON must be valid UTF-8
 * with paired surrogates, stay within 300 MiB of UTF-8, and have braces or brackets as its
 * outermost non-whitespace characters. PNG data is Base64-decoded, must begin with PNG_SIGNATURE,
 * and may not exceed 48 MiB. Both write paths poll an optional Cancellation between chunks and
 * report every failure as an IOException whose message is a short code such as export_too_large.
 */
package com.fenroro.luckyday;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;

/** Pure document serialisation policy for JSON and PNG exports. */
public final class DocumentExportPolicy {
    public static final String MIME_JSON = "application/json";
    public static final String MIME_PNG = "image/png";
    /**
     * Both JSON limits are 300 MiB (314,572,800). Characters are counted as UTF-16 units and bytes
     * as encoded UTF-8, so pure ASCII text reaches both limits at once, while non-ASCII text
     * reaches the byte limit first.
     */
    public static final long MAX_JSON_CHARS = 300L * 1024L * 1024L;
    public static final long MAX_JSON_BYTES = MAX_JSON_CHARS;

    /**
     * These are the first eight bytes every decoded PNG must have. Both PNG paths compare them one
     * at a time, then write this array themselves, because the compared bytes are already consumed
     * from the decoder.
     */
    private static final byte[] PNG_SIGNATURE = new byte[] {
        (byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A
    };

    private DocumentExportPolicy() {
    }

    /**
     * The match is exact and case-sensitive, so null and a value carrying parameters such as a
     * charset suffix are both rejected.
     */
    public static boolean isAllowedMime(String mimeType) {
        return MIME_JSON.equals(mimeType) || MIME_PNG.equals(mimeType);
    }

    /**
     * Only a whole string of five hyphen-separated hex groups of 8, 4, 4, 4 and 12 digits, in
     * either case, passes; null is rejected.
     */
    public static boolean isAllowedRequestId(String requestId) {
        return requestId != null && requestId.matches(
            "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}"
        );
    }

    /**
     * Returns a stem plus the extension chosen by mimeType. For example, "  My:Chart.JSON.json "
     * with JSON gives "My_Chart.json": the colon becomes '_' and the loop strips ".json" twice,
     * ignoring case. An unknown MIME type throws IllegalArgumentException, not IOException.
     */
    public static String sanitizeFilename(String rawName, String mimeType) {
        if (!isAllowedMime(mimeType)) {
            throw new IllegalArgumentException("export_mime_invalid");
        }
        String extension = MIME_JSON.equals(mimeType) ? ".json" : ".png";
        String stem = rawName == null ? "" : rawName.trim();
        // Control characters are replaced here, before the whitespace collapse below, so a tab or
        // newline becomes '_' rather than a space.
        stem = stem.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
        stem = stem.replaceAll("\\s+", " ").replaceAll("[. ]+$", "");
        // This loops so that repeated extensions are all removed, stripping trailing dots and
        // spaces after each cut; "a.json .json" ends as "a".
        while (stem.toLowerCase(Locale.ROOT).endsWith(extension)) {
            stem = stem.substring(0, stem.length() - extension.length()).replaceAll("[. ]+$", "");
        }
        // The cap is 96 code points, not chars, so offsetByCodePoints keeps a surrogate pair whole
        // at the cut. The tail is stripped again so the stem cannot end in a dot before the
        // extension.
        if (stem.codePointCount(0, stem.length()) > 96) {
            stem = stem.substring(0, stem.offsetByCodePoints(0, 96)).replaceAll("[. ]+$", "");
        }
        // A fixed stem is used when nothing is left, e.g. for null, blank input, or ".json" alone.
        if (stem.isEmpty()) stem = "LuckyDayApp";
        return stem + extension;
    }

    /**
     * Computes the UTF-8 size without encoding: 1 byte below 0x80, 2 below 0x800, 3 for other BMP
     * chars and 4 per surrogate pair, so "é" plus one emoji gives 2 + 4 = 6. A lone or reversed
     * surrogate throws export_utf8_invalid. The total is checked after every char, so oversized
     * input fails as soon as it passes maximum.
     */
    public static long utf8Length(String text, long maximum) throws IOException {
        long total = 0L;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (Character.isHighSurrogate(ch)) {
                if (i + 1 >= text.length() || !Character.isLowSurrogate(text.charAt(i + 1))) {
                    throw new IOException("export_utf8_invalid");
                }
                i++;
                total += 4L;
            } else if (Character.isLowSurrogate(ch)) {
                throw new IOException("export_utf8_invalid");
            } else {
                total += ch < 0x80 ? 1L : ch < 0x800 ? 2L : 3L;
            }
            if (total > maximum) throw new IOException("export_too_large");
        }
        return total;
    }

    /**
     * A null cancellation means the export cannot be cancelled.
     */
    private static void checkCancelled(Cancellation cancellation) throws IOException {
        if (cancellation != null && cancellation.cancelled()) throw new IOException("export_cancelled");
    }

    /**
     * Validates an encoded payload and copies it to {@code output}.
     *
     * <p>For JSON, {@code output == null} is a validation-only pass. PNG payloads
     * require an output stream.
     */
    public static long copyEncodedPayload(
        InputStream input,
        String mimeType,
        OutputStream output,
        Cancellation cancellation
    ) throws IOException {
        if (!isAllowedMime(mimeType)) throw new IOException("export_mime_invalid");
        if (MIME_JSON.equals(mimeType)) {
            // REPORT makes a malformed byte sequence fail the read with a
            // CharacterCodingException, which is an IOException, instead of being replaced. This
            // keeps the count and the copy true to the input.
            CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
            Reader reader = new InputStreamReader(input, decoder);
            // With no output, the same checks run but nothing is written. The writer re-encodes as
            // UTF-8, so the returned byte count matches what is written.
            OutputStreamWriter writer = output == null ? null : new OutputStreamWriter(output, StandardCharsets.UTF_8);
            char[] buffer = new char[16 * 1024];
            char[] pending = new char[1];
            int pendingCount = 0;
            long bytes = 0, characters = 0;
            int first = -1, last = -1;
            while (true) {
                checkCancelled(cancellation);
                // A held-back high surrogate is placed first in the buffer and the read fills in
                // after it, so it is counted together with its low half.
                if (pendingCount != 0) {
                    buffer[0] = pending[0];
                }
                int read = reader.read(buffer, pendingCount, buffer.length - pendingCount);
                if (read < 0) break;
                int total = pendingCount + read;
                pendingCount = 0;
                // A trailing high surrogate is carried over to pair with the next chunk.
                if (total > 0 && Character.isHighSurrogate(buffer[total - 1])) {
                    pending[0] = buffer[total - 1];
                    pendingCount = 1;
                    // Dropping the held char from total keeps it out of this round's size count,
                    // whitespace scan and write.
                    total--;
                }
                String segment = new String(buffer, 0, total);
                // The limit passed is what remains of the 300 MiB, so the cap covers the whole
                // stream: after 299 MiB, later segments may add only 1 MiB more.
                bytes += utf8Length(segment, MAX_JSON_BYTES - bytes);
                characters += total;
                if (characters > MAX_JSON_CHARS) throw new IOException("export_too_large");
                for (int i = 0; i < total; i++) {
                    // Only the first and last non-whitespace chars of the whole stream are kept
                    // for the check after the loop; the text between them is not parsed.
                    if (!jsonWhitespace(buffer[i])) {
                        if (first < 0) first = buffer[i];
                        last = buffer[i];
                    }
                }
                if (writer != null) writer.write(buffer, 0, total);
            }
            // A high surrogate still held at end of input never got its low half.
            if (pendingCount != 0) throw new IOException("export_utf8_invalid");
            if (!((first == '{' && last == '}') || (first == '[' && last == ']'))) {
                throw new IOException("export_json_invalid");
            }
            // OutputStreamWriter buffers encoded bytes, so without this flush the tail of the JSON
            // could stay unwritten.
            if (writer != null) writer.flush();
            checkCancelled(cancellation);
            return bytes;
        }

        // PNG has no validation-only pass, unlike JSON.
        if (output == null) throw new IOException("export_stream_unavailable");
        try (InputStream decoded = decoder(input)) {
            for (byte expected : PNG_SIGNATURE) {
                // read() returns 0 to 255 or -1, so the signed signature byte is masked before
                // comparing, and input shorter than eight bytes fails too.
                if (decoded.read() != (expected & 0xFF)) throw new IOException("export_png_invalid");
            }
            long total = PNG_SIGNATURE.length;
            // The signature bytes were consumed by the check, so they are written from the
            // constant before the rest is copied.
            output.write(PNG_SIGNATURE);
            byte[] buffer = new byte[32 * 1024];
            int count;
            while ((count = decoded.read(buffer)) != -1) {
                checkCancelled(cancellation);
                total += count;
                // The 48 MiB cap counts decoded bytes including the signature and is checked
                // before each write, so no chunk that crosses it is written; chunks written
                // earlier stay in output.
                if (total > 48L * 1024L * 1024L) throw new IOException("export_too_large");
                output.write(buffer, 0, count);
            }
            output.flush();
            checkCancelled(cancellation);
            return total;
        } catch (IllegalArgumentException error) {
            throw new IOException("export_png_invalid", error);
        }
    }

    /** Validates a string payload and writes it to {@code output}. */
    public static long writePayload(
        String payload,
        String mimeType,
        OutputStream output,
        Cancellation cancellation
    ) throws IOException {
        if (payload == null || !isAllowedMime(mimeType)) {
            throw new IOException("export_payload_invalid");
        }
        checkCancelled(cancellation);
        if (MIME_JSON.equals(mimeType)) {
            // Zero length is refused here too, so an empty payload fails as export_too_large
            // before the bracket check.
            if (!isJsonCharLengthAllowed(payload.length())) throw new IOException("export_too_large");
            int start = 0, end = payload.length() - 1;
            while (start <= end && jsonWhitespace(payload.charAt(start))) start++;
            while (end >= start && jsonWhitespace(payload.charAt(end))) end--;
            // start > end means the payload was only whitespace.
            if (start > end || !((payload.charAt(start) == '{' && payload.charAt(end) == '}')
                || (payload.charAt(start) == '[' && payload.charAt(end) == ']'))) {
                throw new IOException("export_json_invalid");
            }
            // Size and surrogate checks run over the whole string before any byte is written, so a
            // payload rejected here leaves output untouched.
            long bytes = utf8Length(payload, MAX_JSON_BYTES);
            OutputStreamWriter writer = new OutputStreamWriter(output, StandardCharsets.UTF_8);
            // Writing 8192-char slices lets cancellation be checked between slices of a large
            // payload.
            for (int offset = 0; offset < payload.length(); offset += 8192) {
                checkCancelled(cancellation);
                writer.write(payload, offset, Math.min(8192, payload.length() - offset));
            }
            writer.flush();
            checkCancelled(cancellation);
            return bytes;
        }

        // 64 Mi Base64 chars decode to at most 48 Mi bytes (64 × 3 / 4), the same cap the copy
        // loop enforces on decoded output.
        if (!PngExportPolicy.isBase64LengthAllowed(payload)) {
            throw new IOException("export_too_large");
        }
        // Presents the string to the Base64 decoder as a byte stream without first copying it into
        // a byte array.
        InputStream raw = new InputStream() {
            int offset;
            @Override public int read() throws IOException {
                if (offset >= payload.length()) return -1;
                char ch = payload.charAt(offset++);
                // Chars above 127 are rejected, so the byte cast in the bulk read never folds a
                // non-ASCII char into an ASCII-looking byte.
                if (ch > 127) throw new IOException("export_png_invalid");
                return ch;
            }
            @Override public int read(byte[] target, int off, int len) throws IOException {
                if (offset >= payload.length()) return -1;
                // Each call yields at least one byte until the string is used up, then -1.
                int count = Math.min(len, payload.length() - offset);
                for (int i = 0; i < count; i++) target[off + i] = (byte) read();
                return count;
            }
        };
        try (InputStream decoded = decoder(raw)) {
            for (byte expected : PNG_SIGNATURE) {
                if (decoded.read() != (expected & 0xFF)) throw new IOException("export_png_invalid");
            }
            long total = PNG_SIGNATURE.length;
            output.write(PNG_SIGNATURE);
            byte[] buffer = new byte[32 * 1024];
            int count;
            while ((count = decoded.read(buffer)) != -1) {
                checkCancelled(cancellation);
                total += count;
                if (total > 48L * 1024L * 1024L) throw new IOException("export_too_large");
                output.write(buffer, 0, count);
            }
            output.flush();
            checkCancelled(cancellation);
            return total;
        } catch (IllegalArgumentException error) {
            throw new IOException("export_png_invalid", error);
        }
    }

    /**
     * Base64's decoding stream reports a bad character or ending as a plain IOException, not as
     * IllegalArgumentException, so its reads turn that into export_png_invalid; export codes pass.
     */
    private static InputStream decoder(InputStream encoded) {
        return new FilterInputStream(Base64.getDecoder().wrap(encoded)) {
            @Override public int read() throws IOException {
                try {
                    return super.read();
                } catch (IOException error) {
                    throw invalid(error);
                }
            }
            @Override public int read(byte[] target, int off, int len) throws IOException {
                try {
                    return super.read(target, off, len);
                } catch (IOException error) {
                    throw invalid(error);
                }
            }
        };
    }

    private static IOException invalid(IOException error) {
        String message = error.getMessage();
        return message != null && message.startsWith("export_") ? error : new IOException("export_png_invalid", error);
    }

    public static boolean isJsonCharLengthAllowed(long chars) {
        return chars > 0 && chars <= MAX_JSON_CHARS;
    }

    /**
     * Only these four chars count as whitespace; other Unicode spaces are significant characters.
     */
    private static boolean jsonWhitespace(char ch) {
        return ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n';
    }

    /**
     * Polled between chunks and after flushing; returning true makes the running export throw
     * export_cancelled.
     */
    public interface Cancellation {
        boolean cancelled();
    }
}
