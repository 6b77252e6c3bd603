/*
 * Parses the update manifest JSON and checks every field, failing with an IOException whose
 * message is a short code naming the first bad field. Text fields must match fixed patterns and
 * numbers must be JSON integers within ranges; the raw text is kept alongside the parsed fields.
 * url() builds the download address from the version code, hash and file name. compatible() checks
 * the manifest against the installed package, version, SDK level and signer digest.
 */
package com.fenroro.luckyday;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** The tester channel's latest.json: one APK named by version code and SHA-256. */
final class UpdateManifest {
    /**
     * The exact text received, kept next to the parsed fields.
     */
    final String raw;
    final String packageName;
    final long versionCode;
    final String versionName;
    final long sizeBytes;
    final String sha256;
    final int minSdk;
    final String signerSha256;
    final String file;
    final List<String> patchNotes;

    UpdateManifest(String raw) throws IOException {
        this.raw = raw;
        try {
            JSONObject json = new JSONObject(raw);
            packageName = text(json, "packageName", "[a-z][a-z0-9_]*(\\.[a-z][a-z0-9_]*)+");
            versionCode = number(json, "versionCode", 1L, Long.MAX_VALUE);
            versionName = text(json, "versionName", "[0-9A-Za-z._ -]{1,64}");
            // Allowed from 1 byte up to 512 MiB, which is 536,870,912 bytes.
            sizeBytes = number(json, "sizeBytes", 1L, 512L * 1024L * 1024L);
            sha256 = text(json, "sha256", "[0-9a-f]{64}");
            minSdk = (int) number(json, "minSdk", 1L, 1000L);
            signerSha256 = text(json, "signerSha256", "[0-9a-f]{64}");
            file = text(json, "file", "[A-Za-z0-9_.-]+\\.apk");
            // A missing key makes json.get throw JSONException, which becomes manifest_invalid. An
            // array that holds a non-string gives manifest_patch_notes.
            if (!(json.get("patchNotes") instanceof JSONArray)) throw error("manifest_patch_notes");
            JSONArray notes = json.getJSONArray("patchNotes");
            List<String> list = new ArrayList<>();
            for (int i = 0; i < notes.length(); i++) {
                if (!(notes.get(i) instanceof String)) throw error("manifest_patch_notes");
                list.add(notes.getString(i));
            }
            patchNotes = Collections.unmodifiableList(list);
        } catch (IOException failure) {
            throw failure;
        } catch (Exception failure) {
            throw error("manifest_invalid");
        }
    }

    private static String text(JSONObject json, String key, String pattern) throws IOException {
        Object value = json.opt(key);
        // The code is the lowercased key, for example "manifest_versionname". Non-strings, such as
        // a number given for sha256, fail the same way.
        if (!(value instanceof String) || !((String) value).matches(pattern)) throw error("manifest_" + key.toLowerCase());
        return (String) value;
    }

    private static long number(JSONObject json, String key, long min, long max) throws IOException {
        Object value = json.opt(key);
        // Only Integer or Long values pass, so a decimal such as 2.5 or a quoted "2" is refused
        // even though it could be converted.
        if (!(value instanceof Integer) && !(value instanceof Long)) throw error("manifest_" + key.toLowerCase());
        long number = ((Number) value).longValue();
        if (number < min || number > max) throw error("manifest_" + key.toLowerCase());
        return number;
    }

    /** The APK's address: .../luckydayapp/tester/<versionCode>/<sha256>/<file>. */
    String url() {
        // The file pattern allows no slash, so the name stays a single path segment after the
        // version code and hash.
        return "https://downloads.luckyday.example/luckydayapp/tester/" + versionCode + "/" + sha256 + "/" + file;
    }

    /**
     * The checks run in order and the first failure wins: package name, then version, then minSdk,
     * then signer. The version must be strictly greater, so an equal code gives no_update.
     */
    void compatible(String installedPackage, long installedVersion, int sdkInt, String signer) throws IOException {
        if (!packageName.equals(installedPackage)) throw error("update_package");
        if (versionCode <= installedVersion) throw error("no_update");
        if (minSdk > sdkInt) throw error("update_min_sdk");
        if (!signerSha256.equals(signer)) throw error("update_signer");
    }

    static IOException error(String code) {
        return new IOException(code);
    }
}
