package com.fenroro.luckyday;

import java.io.File;

/**
 * Exact-name cleanup for files owned by the update controller: only the
 * selection record and hash-named download/staging files are removed.
 */
public final class UpdateCache {
  private UpdateCache() {}

  /**
   * Only exact names match, such as "selected.json.bak" or 64 hex chars plus ".part", so other
   * files in the directory stay.
   */
  static boolean own(String name) {
    return name.matches("selected\\.json(\\.bak|\\.new)?")
        || name.matches("[0-9a-f]{64}\\.(part|apk)");
  }

  public static int clearOwned(File directory) {
    int deleted = 0;
    // A null directory or a failed listing deletes nothing and returns 0.
    File[] children = directory == null ? null : directory.listFiles();
    if (children == null) return 0;
    for (File child : children) {
      // The count includes only files whose delete() succeeded.
      if (child.isFile() && own(child.getName()) && child.delete()) deleted++;
    }
    return deleted;
  }
}
