/*
 * Pins the rules of the policy helpers under Robolectric: picked-file types and size caps, export
 * ids, names and payloads, patch-note and update-check timing, stored consent, the background
 * state file and the update cache. Most cases feed a boundary input and assert a value, or assert
 * through fails the exact error code thrown. sized gives streams of any length without holding
 * them in memory. The consent and background-state tests write real files in the app's no-backup
 * directory, so each later step depends on the file the earlier ones left.
 */
package com.fenroro.luckyday;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The first commit's rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PolicyTest {
    /**
     * Twelve bytes that inspect is expected to report as image/png of size 12; base64-encoded,
     * they are also the PNG export payload.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A, 0, 0, 0, 13};
    /**
     * Sixty-four lowercase hex digits; the cache test varies its case and length to show that only
     * this exact form is owned.
     */
    private static final String HASH = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    private interface Failing {
        void run() throws Exception;
    }

    /**
     * Passes only if the action throws IOException or IllegalArgumentException whose message
     * equals code; any other exception type escapes and fails the test.
     */
    private static void fails(String code, Failing action) throws Exception {
        try {
            action.run();
            // Neither catch clause below catches the AssertionError from fail, so a normal return
            // fails the test.
            fail("expected " + code);
        } catch (IOException | IllegalArgumentException error) {
            assertEquals(code, error.getMessage());
        }
    }

    /** A stream of the given header followed by zeros, up to size bytes. */
    private static InputStream sized(byte[] header, long size) {
        // Returns header bytes, then zeros, then -1 once offset reaches size, and builds no
        // buffer, so a stream just past MAX_IMAGE_BYTES costs nothing to create.
        return new InputStream() {
            long offset;
            @Override public int read() {
                if (offset >= size) return -1;
                // The 0xFF mask keeps header bytes above 0x7F within the 0..255 range that read()
                // must return.
                int value = offset < header.length ? header[(int) offset] & 0xFF : 0;
                offset++;
                return value;
            }
        };
    }

    @Test
    public void pickerTypesFollowTheAcceptList() {
        PickedFilePolicy.AcceptedTypes images = PickedFilePolicy.fromAcceptTypes(new String[] {"image/*"});
        assertEquals("image/*", images.pickerBaseMimeType());
        assertArrayEquals(new String[] {"image/jpeg", "image/jpg", "image/png", "image/webp"}, images.pickerMimeTypes());
        PickedFilePolicy.AcceptedTypes json = PickedFilePolicy.fromAcceptTypes(new String[] {" .JSON , .exe"});
        assertEquals("*/*", json.pickerBaseMimeType());
        assertArrayEquals(new String[] {"application/json", "application/octet-stream", "text/plain"}, json.pickerMimeTypes());
        assertTrue(PickedFilePolicy.fromAcceptTypes(null).isEmpty());
        assertTrue(PickedFilePolicy.isAllowedUriScheme("CONTENT"));
        assertFalse(PickedFilePolicy.isAllowedUriScheme("file"));
    }

    @Test
    public void inspectDetectsTypesByTheirBytes() throws Exception {
        // One type is accepted by extension and one by MIME type, so inspect must tell PNG from
        // JSON by content alone.
        PickedFilePolicy.AcceptedTypes both = PickedFilePolicy.fromAcceptTypes(new String[] {".png", "application/json"});
        PickedFilePolicy.Inspection png = PickedFilePolicy.inspect(new ByteArrayInputStream(PNG), both);
        assertEquals("image/png", png.getMimeType());
        assertEquals(PNG.length, png.getSize());
        // A byte order mark, a space and a newline may come before the JSON.
        byte[] json = "\uFEFF \n[1]".getBytes(StandardCharsets.UTF_8);
        assertEquals(PickedFilePolicy.DetectedType.JSON, PickedFilePolicy.inspect(new ByteArrayInputStream(json), both).getType());
        // Two of the three UTF-8 mark bytes before {} are expected to fail as an unknown signature
        // rather than pass as JSON.
        byte[] brokenBom = {(byte) 0xEF, (byte) 0xBB, '{', '}'};
        fails("picked_file_signature_not_allowed", () -> PickedFilePolicy.inspect(new ByteArrayInputStream(brokenBom), both));
        fails("picked_file_type_not_requested", () -> PickedFilePolicy.inspect(new ByteArrayInputStream(PNG),
                PickedFilePolicy.fromAcceptTypes(new String[] {".json"})));
        // With only text/html requested, nothing is inspectable; this gets its own code even
        // though the bytes are a valid PNG.
        fails("picked_file_no_requested_type", () -> PickedFilePolicy.inspect(new ByteArrayInputStream(PNG),
                PickedFilePolicy.fromAcceptTypes(new String[] {"text/html"})));
        // The read stops past the largest cap; the detected type's own cap applies afterwards.
        fails("picked_file_too_large", () -> PickedFilePolicy.inspect(sized(PNG, PickedFilePolicy.MAX_IMAGE_BYTES + 1),
                PickedFilePolicy.fromAcceptTypes(new String[] {".png"})));
        // Also accepting JSON does not raise the limit here: the bytes are detected as PNG, so the
        // image cap still applies.
        fails("picked_file_too_large", () -> PickedFilePolicy.inspect(sized(PNG, PickedFilePolicy.MAX_IMAGE_BYTES + 1), both));
    }

    @Test
    public void exportRequestsAndNamesAreChecked() throws Exception {
        assertTrue(DocumentExportPolicy.isAllowedRequestId("0A1b2c3d-0000-4000-8000-00000000abcd"));
        assertFalse(DocumentExportPolicy.isAllowedRequestId("0a1b2c3d-0000-4000-8000-00000000abc"));
        assertFalse(DocumentExportPolicy.isAllowedMime("application/json; charset=utf-8"));
        // Expected trace: the name is trimmed to My:Chart.JSON.json and the colon becomes an
        // underscore. The trailing extensions, compared without case, then collapse into the
        // single .json that application/json calls for.
        assertEquals("My_Chart.json", DocumentExportPolicy.sanitizeFilename("  My:Chart.JSON.json ", "application/json"));
        assertEquals("LuckyDayApp.png", DocumentExportPolicy.sanitizeFilename(" .png ", "image/png"));
        fails("export_mime_invalid", () -> DocumentExportPolicy.sanitizeFilename("a", "text/plain"));
    }

    @Test
    public void exportPayloadsAreValidatedBeforeWriting() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The count is in bytes, not characters: nine characters with é taking two UTF-8 bytes
        // make 10. The text is written unchanged, whitespace included.
        assertEquals(10, DocumentExportPolicy.writePayload(" {\"é\":1}\n", "application/json", out, null));
        assertEquals(" {\"é\":1}\n", out.toString("UTF-8"));
        String image = Base64.getEncoder().encodeToString(PNG);
        out.reset();
        assertEquals(PNG.length, DocumentExportPolicy.writePayload(image, "image/png", out, null));
        assertArrayEquals(PNG, out.toByteArray());
        // All failing calls up to the size check share this stream, which proves that validation
        // ends before any byte is written.
        ByteArrayOutputStream untouched = new ByteArrayOutputStream();
        fails("export_json_invalid", () -> DocumentExportPolicy.writePayload("{\"a\":1", "application/json", untouched, null));
        // An empty payload reports export_too_large, and so does the PNG case below.
        fails("export_too_large", () -> DocumentExportPolicy.writePayload("", "application/json", untouched, null));
        // A lone high surrogate sits inside a valid JSON string but has no UTF-8 encoding.
        fails("export_utf8_invalid", () -> DocumentExportPolicy.writePayload("[\"\uD800\"]", "application/json", untouched, null));
        fails("export_too_large", () -> DocumentExportPolicy.writePayload("", "image/png", untouched, null));
        fails("export_png_invalid", () -> DocumentExportPolicy.writePayload(
                Base64.getEncoder().encodeToString("GIF89a..".getBytes(StandardCharsets.US_ASCII)), "image/png", untouched, null));
        fails("export_png_invalid", () -> DocumentExportPolicy.writePayload("not base64!", "image/png", untouched, null));
        fails("export_payload_invalid", () -> DocumentExportPolicy.writePayload("{}", "text/plain", untouched, null));
        assertEquals(0, untouched.size());
        // A cancel check answering true fails even valid JSON; this case follows the size check,
        // so no assertion covers any bytes it writes.
        fails("export_cancelled", () -> DocumentExportPolicy.writePayload("{}", "application/json", untouched, () -> true));
    }

    @Test
    public void patchNotesShowOnlyAfterARealUpdate() {
        // The expected codes fit this pattern. With the flag false, equal fourth and fifth values
        // give FRESH_INSTALL and unequal ones give SHOW. With the flag true, a second value below
        // the third gives SHOW and equal ones give NONE. A third value of 0 gives NONE.
        assertEquals(PatchnotesPolicy.FRESH_INSTALL, PatchnotesPolicy.decide(false, 0, 1, 1000, 1000));
        assertEquals(PatchnotesPolicy.SHOW, PatchnotesPolicy.decide(false, 0, 1, 1000, 5000));
        assertEquals(PatchnotesPolicy.SHOW, PatchnotesPolicy.decide(true, 41, 42, 1000, 1000));
        assertEquals(PatchnotesPolicy.NONE, PatchnotesPolicy.decide(true, 42, 42, 1000, 5000));
        assertEquals(PatchnotesPolicy.NONE, PatchnotesPolicy.decide(false, 0, 0, 1000, 5000));
    }

    @Test
    public void backgroundChecksWaitAnHour() {
        long hour = UpdateCheckPolicy.INTERVAL_MS;
        // The expected values fit INTERVAL_MS minus (first − second), floored at 0. With first at
        // an hour plus 20 minutes and second at an hour, 40 minutes remain. A second value past
        // the first also gives 0.
        assertEquals(0, UpdateCheckPolicy.delay(hour, 0));
        assertEquals(40 * 60_000L, UpdateCheckPolicy.delay(hour + 20 * 60_000L, hour));
        assertEquals(0, UpdateCheckPolicy.delay(hour, hour + 1));
        assertEquals(0, UpdateCheckPolicy.delay(3 * hour, hour));
        assertEquals("ready", UpdateCheckPolicy.phaseAfterFailedCheck("error", true));
        assertEquals("available", UpdateCheckPolicy.phaseAfterFailedCheck("available", false));
    }

    @Test
    public void consentIsStoredAndAnythingOddReadsUnset() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getNoBackupFilesDir();
        assertEquals(UpdateConsent.UNSET, UpdateConsent.read(dir));
        UpdateConsent.write(dir, true, 5L);
        assertTrue(UpdateConsent.granted(dir));
        UpdateConsent.write(dir, false, 6L);
        assertEquals(UpdateConsent.DENIED, UpdateConsent.read(dir));
        assertTrue(UpdateConsent.forget(dir));
        assertEquals(UpdateConsent.UNSET, UpdateConsent.read(dir));
        File file = new File(dir, "update-consent.json");
        // An unknown extra key, or schema 2, reads as UNSET, so only the exact known layout counts
        // as a choice.
        Files.write(file.toPath(), "{\"schema\":1,\"choice\":\"granted\",\"decidedAt\":5,\"x\":1}".getBytes());
        assertEquals(UpdateConsent.UNSET, UpdateConsent.read(dir));
        Files.write(file.toPath(), "{\"schema\":2,\"choice\":\"granted\",\"decidedAt\":5}".getBytes());
        assertEquals(UpdateConsent.UNSET, UpdateConsent.read(dir));
        fails("consent_time", () -> UpdateConsent.write(dir, true, 0L));
        assertTrue(UpdateConsent.automaticAllowed(true, UpdateConsent.UNSET));
        assertFalse(UpdateConsent.automaticAllowed(false, UpdateConsent.DENIED));
    }

    @Test
    public void backgroundStateRoundTripsAndRefusesBrokenFiles() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UpdateBackgroundState state = new UpdateBackgroundState();
        state.lastAttempt = 7;
        // Every field except permissionAsked is set away from its default, so the read-back shows
        // which fields survive.
        state.notifiedCode = state.pendingCode = 2;
        state.notifiedHash = state.pendingHash = state.pendingToken = HASH;
        state.pendingOpen = state.started = true;
        state.write(context);
        UpdateBackgroundState read = UpdateBackgroundState.read(context);
        assertEquals(2, read.pendingCode);
        assertEquals(HASH, read.pendingToken);
        assertTrue(read.pendingOpen && read.started && !read.permissionAsked);
        // clearPending must leave notifiedHash set, since the binding case below edits that value.
        read.clearPending();
        read.write(context);
        assertEquals("", UpdateBackgroundState.read(context).pendingHash);
        File file = new File(context.getNoBackupFilesDir(), "update-background.json");
        String valid = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Each entry changes the valid text at one spot. This relies on there being no spaces
        // after colons, and on the empty pendingHash that clearPending left. An edit that matches
        // nothing leaves the file valid, and fails then reports the missing code.
        String[][] broken = {
                {valid.replace("\"notifiedHash\":\"" + HASH + "\"", "\"notifiedHash\":\"\""), "background_state_binding"},
                {valid.replace("\"lastAttempt\":7", "\"lastAttempt\":7.5"), "background_state_number"},
                {valid.replace("\"schema\":1", "\"schema\":1,\"extra\":1"), "background_state_fields"},
                {valid.replace("\"started\":true", "\"started\":\"true\""), "background_state_boolean"},
                {valid.replace("\"pendingHash\":\"\"", "\"pendingHash\":\"" + " ".repeat(5000) + "\""), "background_state_size"}};
        for (String[] entry : broken) {
            Files.write(file.toPath(), entry[0].getBytes(StandardCharsets.UTF_8));
            fails(entry[1], () -> UpdateBackgroundState.read(context));
        }
    }

    @Test
    public void cacheCleanupRemovesOnlyOwnedNames() throws Exception {
        File dir = Files.createTempDirectory("updates").toFile();
        String[] owned = {"selected.json", "selected.json.bak", HASH + ".part", HASH + ".apk"};
        // Kept: a longer suffix, an upper-case hash, a 63-digit hash and an unrelated name, so
        // matching must be exact in suffix, case and length.
        String[] kept = {"selected.jsonx", HASH.toUpperCase() + ".apk", HASH.substring(1) + ".part", "notes.txt"};
        for (String name : owned) assertTrue(new File(dir, name).createNewFile());
        for (String name : kept) assertTrue(new File(dir, name).createNewFile());
        assertEquals(owned.length, UpdateCache.clearOwned(dir));
        assertEquals(kept.length, dir.list().length);
        // A null directory is tolerated and gives 0.
        assertEquals(0, UpdateCache.clearOwned(null));
    }
}
