/*
 * Stores the user's granted-or-denied choice as a three-key JSON file in a given directory and
 * reads it back strictly, so any unexpected content counts as unset. The Context overloads pass
 * the app's no-backup directory to the File overloads. Writes go through AtomicFile and are
 * confirmed by reading the file again. The File-based read, write and forget are synchronized on
 * the class, so they never interleave.
 */
package com.fenroro.luckyday;

import android.content.Context;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

public final class UpdateConsent {
    public static final String GRANTED = "granted";
    public static final String DENIED = "denied";
    public static final String UNSET = "unset";

    private static final Set<String> KEYS = new HashSet<>(Arrays.asList("schema", "choice", "decidedAt"));

    public static boolean granted(Context context) {
        return granted(context.getNoBackupFilesDir());
    }

    public static boolean granted(File directory) {
        return GRANTED.equals(read(directory));
    }

    public static String read(Context context) {
        return read(context.getNoBackupFilesDir());
    }

    public static synchronized String read(File directory) {
        AtomicFile file = file(directory);
        // AtomicFile can leave a ".bak" copy after an interrupted write, and openRead restores it,
        // so a choice is reported unset only when neither file exists.
        File backup = new File(file.getBaseFile() + ".bak");
        if (!file.getBaseFile().exists() && !backup.exists()) return UNSET;
        try (InputStream input = file.openRead();
             ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            byte[] bytes = new byte[256];
            int count;
            while ((count = input.read(bytes)) != -1) {
                // Reject oversized files instead of parsing them
                if (buffer.size() + count > 1024) return UNSET;
                buffer.write(bytes, 0, count);
            }
            JSONObject json = new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) if (!KEYS.contains(keys.next())) return UNSET;
            if (json.length() != KEYS.size()
                    || !(json.get("schema") instanceof Integer)
                    || json.getInt("schema") != 1) return UNSET;
            Object choice = json.get("choice");
            Object decidedAt = json.get("decidedAt");
            // The parser may return decidedAt as Integer or Long, depending on its size, so both
            // types are accepted.
            if (!(decidedAt instanceof Integer || decidedAt instanceof Long)
                    || ((Number) decidedAt).longValue() <= 0L) return UNSET;
            return GRANTED.equals(choice) ? GRANTED : DENIED.equals(choice) ? DENIED : UNSET;
        } catch (Exception ignored) {
            return UNSET;
        }
    }

    public static void write(Context context, boolean granted) throws IOException {
        write(context.getNoBackupFilesDir(), granted, System.currentTimeMillis());
    }

    public static synchronized void write(File directory, boolean granted, long decidedAtMillis) throws IOException {
        // A non-positive timestamp is refused, because read would treat the stored file as unset.
        if (decidedAtMillis <= 0L) throw new IOException("consent_time");
        AtomicFile file = file(directory);
        FileOutputStream output = null;
        try {
            JSONObject json = new JSONObject();
            json.put("schema", 1);
            json.put("choice", granted ? GRANTED : DENIED);
            json.put("decidedAt", decidedAtMillis);
            byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
            output = file.startWrite();
            output.write(bytes);
            output.getFD().sync();
            file.finishWrite(output);
            // Clearing output stops the catch blocks from calling failWrite on a file that is
            // already committed.
            output = null;
            // Read the file back to make sure the stored choice is the one just written
            if (!(granted ? GRANTED : DENIED).equals(read(directory))) throw new IOException("consent_verify");
        } catch (IOException error) {
            if (output != null) file.failWrite(output);
            throw error;
        } catch (Exception error) {
            if (output != null) file.failWrite(output);
            throw new IOException("consent_write", error);
        }
    }

    public static boolean automaticAllowed(boolean peer, String local) {
        // The local value is a string from read, so only GRANTED passes; DENIED and UNSET do not.
        return peer || GRANTED.equals(local);
    }

    public static boolean forget(Context context) {
        return forget(context.getNoBackupFilesDir());
    }

    public static synchronized boolean forget(File directory) {
        try {
            // A failed delete is ignored, because the result is decided by rereading the file.
            file(directory).delete();
        } catch (RuntimeException ignored) {
        }
        // Returns true whenever the choice no longer reads as granted, including a denied file
        // that could not be deleted.
        return !GRANTED.equals(read(directory));
    }

    private static AtomicFile file(File directory) {
        return new AtomicFile(new File(directory, "update-consent.json"));
    }
}
