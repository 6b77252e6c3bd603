/*
 * Stores the background update-check state as a small JSON file in the no-backup directory. read()
 * rebuilds the fields and rejects any file that does not exactly match the written shape, write()
 * serializes all ten fields and confirms the bytes on disk, and clearPending() resets the pending
 * group as one unit. The validation requires a zero pending or notified code to go together with
 * empty hash and token strings, so callers must change those fields together; clearPending() does
 * this for the pending group.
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

final class UpdateBackgroundState {
  /**
   * Key whitelist for read(): each stored key must appear here, and the size check requires all
   * ten to be present.
   */
  private static final Set<String> KEYS = new HashSet<>(Arrays.asList(
      "schema", "lastAttempt", "notifiedCode", "notifiedHash", "pendingCode",
      "pendingHash", "pendingToken", "permissionAsked", "pendingOpen", "started"));

  long lastAttempt;
  long notifiedCode;
  String notifiedHash = "";
  long pendingCode;
  String pendingHash = "";
  String pendingToken = "";
  boolean permissionAsked;
  boolean pendingOpen;
  boolean started;

  private static AtomicFile file(Context context) {
    return new AtomicFile(new File(context.getNoBackupFilesDir(), "update-background.json"));
  }

  static UpdateBackgroundState read(Context context) throws IOException {
    AtomicFile source = file(context);
    // The backup sibling is checked as well, so state that survives only in the backup copy is
    // still read instead of being treated as a first run.
    if (!source.getBaseFile().exists() && !new File(source.getBaseFile() + ".bak").exists()) {
      return new UpdateBackgroundState();
    }
    try {
      JSONObject root = new JSONObject(new String(bytes(source), StandardCharsets.UTF_8));
      for (Iterator<String> keys = root.keys(); keys.hasNext();) {
        if (!KEYS.contains(keys.next())) throw new IOException("background_state_fields");
      }
      // Together with the key loop this proves every key is present; for example, a file missing
      // "started" has 9 keys, and 9 != 10 fails.
      if (root.length() != KEYS.size() || number(root, "schema") != 1) {
        throw new IOException("background_state_schema");
      }
      UpdateBackgroundState state = new UpdateBackgroundState();
      state.lastAttempt = number(root, "lastAttempt");
      state.notifiedCode = number(root, "notifiedCode");
      state.notifiedHash = string(root, "notifiedHash", "(?:|[a-f0-9]{64})");
      state.pendingCode = number(root, "pendingCode");
      state.pendingHash = string(root, "pendingHash", "(?:|[a-f0-9]{64})");
      state.pendingToken = string(root, "pendingToken", "(?:|[a-f0-9]{64})");
      if (!(root.get("permissionAsked") instanceof Boolean)
          || !(root.get("pendingOpen") instanceof Boolean)
          || !(root.get("started") instanceof Boolean)) throw new IOException("background_state_boolean");
      state.permissionAsked = root.getBoolean("permissionAsked");
      state.pendingOpen = root.getBoolean("pendingOpen");
      state.started = root.getBoolean("started");
      // The pending code, hash and token must all be set or all be empty, and pendingOpen needs a
      // pending code; for example, pendingCode 7 with an empty token gives false != true and
      // throws.
      if (state.pendingCode == 0L != state.pendingToken.isEmpty()
          || state.pendingCode == 0L != state.pendingHash.isEmpty()
          || state.pendingOpen && state.pendingCode == 0L) {
        throw new IOException("background_state_binding");
      }
      if (state.notifiedCode == 0L != state.notifiedHash.isEmpty()) {
        throw new IOException("background_state_binding");
      }
      return state;
    } catch (IOException error) {
      throw error;
    } catch (Exception error) {
      throw new IOException("background_state_invalid", error);
    }
  }

  /**
   * Only Integer or Long values pass, so a decimal such as 1.5, which parses as Double, is
   * rejected, as is any negative number.
   */
  private static long number(JSONObject root, String key) throws Exception {
    Object value = root.get(key);
    if (!(value instanceof Integer) && !(value instanceof Long)) {
      throw new IOException("background_state_number");
    }
    long number = ((Number) value).longValue();
    if (number < 0) throw new IOException("background_state_number");
    return number;
  }

  private static String string(JSONObject root, String key, String pattern) throws Exception {
    Object value = root.get(key);
    if (!(value instanceof String) || !((String) value).matches(pattern)) {
      throw new IOException("background_state_string");
    }
    return (String) value;
  }

  /**
   * Reading stops with an error once the total would pass 4096 bytes; for example, 4000 bytes
   * already read plus a 200-byte chunk gives 4200 and throws before writing.
   */
  private static byte[] bytes(AtomicFile source) throws IOException {
    try (InputStream input = source.openRead(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] chunk = new byte[1024];
      for (int read; (read = input.read(chunk)) != -1;) {
        if (output.size() + read > 4096) throw new IOException("background_state_size");
        output.write(chunk, 0, read);
      }
      return output.toByteArray();
    }
  }

  void write(Context context) throws IOException {
    AtomicFile target = file(context);
    FileOutputStream output = null;
    try {
      JSONObject root = new JSONObject();
      root.put("schema", 1);
      root.put("lastAttempt", lastAttempt);
      root.put("notifiedCode", notifiedCode);
      root.put("notifiedHash", notifiedHash);
      root.put("pendingCode", pendingCode);
      root.put("pendingHash", pendingHash);
      root.put("pendingToken", pendingToken);
      root.put("permissionAsked", permissionAsked);
      root.put("pendingOpen", pendingOpen);
      root.put("started", started);
      byte[] expected = root.toString().getBytes(StandardCharsets.UTF_8);
      output = target.startWrite();
      output.write(expected);
      // The descriptor is synced before finishWrite so the committed file holds the flushed bytes.
      output.getFD().sync();
      target.finishWrite(output);
      // Clearing the stream after finishWrite keeps the catch block from calling failWrite on a
      // write that is already committed.
      output = null;
      // Reads the committed file back and requires a byte-for-byte match with what was serialized.
      byte[] actual = bytes(target);
      if (!Arrays.equals(expected, actual)) throw new IOException("background_state_verify");
    } catch (Exception error) {
      if (output != null) target.failWrite(output);
      throw new IOException("background_state_write", error);
    }
  }

  /**
   * Resets every pending field together so the next read passes the binding checks; the notified
   * and other fields are kept.
   */
  void clearPending() {
    pendingCode = 0;
    pendingHash = "";
    pendingToken = "";
    pendingOpen = false;
  }
}
