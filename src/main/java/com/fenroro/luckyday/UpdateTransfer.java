package com.fenroro.luckyday;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.function.BooleanSupplier;

/** Fetches the tester manifest and its APK; every failure is an IOException with a short code. */
final class UpdateTransfer {
    static final String LATEST = "https://downloads.luckyday.example/luckydayapp/tester/latest.json";

    /**
     * Lets callers, such as tests, supply the connection for a URL.
     */
    interface Opener {
        HttpURLConnection open(String url) throws IOException;
    }

    interface Progress {
        void update(long received, long total);
    }

    static final Opener HTTPS = url -> {
        if (!url.startsWith("https://")) throw UpdateManifest.error("url_denied");
        return (HttpURLConnection) new URL(url).openConnection();
    };

    private final Opener opener;
    private volatile HttpURLConnection connection;

    UpdateTransfer(Opener opener) {
        this.opener = opener;
    }

    private HttpURLConnection connect(String url, long from) throws IOException {
        HttpURLConnection c = opener.open(url);
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        // With redirects off, a 3xx answer fails as http_3xx instead of being followed.
        c.setInstanceFollowRedirects(false);
        if (from > 0) c.setRequestProperty("Range", "bytes=" + from + "-");
        // Stored before getResponseCode, so disconnect() can abort a request still waiting for its
        // response.
        connection = c;
        int status = c.getResponseCode();
        if (status < 200 || status > 299) {
            c.disconnect();
            throw UpdateManifest.error("http_" + status);
        }
        return c;
    }

    UpdateManifest latest(BooleanSupplier cancelled) throws IOException {
        HttpURLConnection c = connect(LATEST, 0);
        try (InputStream input = c.getInputStream()) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = input.read(buffer)) != -1;) {
                if (cancelled.getAsBoolean()) throw UpdateManifest.error("cancelled");
                // Checked before writing, against 262,144 bytes. A manifest of exactly that size
                // passes, and one byte more fails with manifest_size.
                if (output.size() + count > 256 * 1024) throw UpdateManifest.error("manifest_size");
                output.write(buffer, 0, count);
            }
            return new UpdateManifest(output.toString("UTF-8"));
        } catch (IOException failure) {
            // A disconnect() from another thread makes the read throw; while cancelled, that
            // failure is reported as "cancelled".
            throw cancelled.getAsBoolean() ? UpdateManifest.error("cancelled") : failure;
        } finally {
            c.disconnect();
        }
    }

    void download(UpdateManifest manifest, File part, BooleanSupplier cancelled, Progress progress)
            throws IOException {
        // A part file longer than the expected size cannot be a prefix, so it is deleted. A part
        // of exactly the right size returns without network use and still needs verifyBytes.
        long have = part.isFile() ? part.length() : 0;
        if (have > manifest.sizeBytes) {
            part.delete();
            have = 0;
        }
        if (have == manifest.sizeBytes) return;
        HttpURLConnection c = connect(manifest.url(), have);
        // A server that ignores Range answers 200 with the whole file, so the part starts over.
        boolean resumed = have > 0 && c.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
        // For example, with 1,000 bytes on disk, a 206 answer appends and counts from 1,000, while
        // a 200 answer overwrites the file and counts from 0.
        long received = resumed ? have : 0;
        try (InputStream input = c.getInputStream();
             OutputStream output = new FileOutputStream(part, resumed)) {
            byte[] buffer = new byte[64 * 1024];
            for (int count; (count = input.read(buffer)) != -1;) {
                if (cancelled.getAsBoolean()) throw UpdateManifest.error("cancelled");
                // Stops a server that sends more than the manifest size before the extra bytes are
                // written.
                if (received + count > manifest.sizeBytes) throw UpdateManifest.error("apk_size");
                output.write(buffer, 0, count);
                received += count;
                // Progress is reported on the downloading thread after each chunk is written.
                progress.update(received, manifest.sizeBytes);
            }
        } catch (IOException failure) {
            throw cancelled.getAsBoolean() ? UpdateManifest.error("cancelled") : failure;
        } finally {
            c.disconnect();
        }
    }

    void disconnect() {
        HttpURLConnection c = connection;
        if (c != null) c.disconnect();
    }

    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder(bytes.length * 2);
        // Each byte becomes two lowercase hex digits; for example, 0x0A becomes "0a", matching the
        // lowercase hash pattern in the manifest.
        for (byte b : bytes) text.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        return text.toString();
    }

    static void verifyBytes(File file, UpdateManifest manifest) throws IOException {
        // The size is checked first, so a file of the wrong length fails as apk_size without being
        // hashed.
        if (!file.isFile() || file.length() != manifest.sizeBytes) throw UpdateManifest.error("apk_size");
        try (InputStream input = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[64 * 1024];
            for (int count; (count = input.read(buffer)) != -1;) digest.update(buffer, 0, count);
            if (!hex(digest.digest()).equals(manifest.sha256)) throw UpdateManifest.error("apk_hash");
        } catch (java.security.NoSuchAlgorithmException missing) {
            throw UpdateManifest.error("apk_hash");
        }
    }
}
