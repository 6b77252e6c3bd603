/*
 * Decides whether to show patch notes from the last version seen, the current version code and the
 * install and update timestamps.
 */
package com.fenroro.luckyday;

/** Shows patch notes once after a real update, not on fresh install. */
final class PatchnotesPolicy {
    static final int NONE = 0;
    static final int SHOW = 1;
    /** Fresh install; no patch notes are shown. */
    static final int FRESH_INSTALL = 2;

    private PatchnotesPolicy() {}

    static int decide(
        boolean hasSeenVersion,
        long seenVersionCode,
        long currentVersionCode,
        long firstInstallTimeMs,
        long lastUpdateTimeMs) {
        if (currentVersionCode <= 0L) return NONE;
        if (!hasSeenVersion) {
            // With no stored version, an update time later than the install time (e.g. 5000 vs
            // 1000) means an update; equal times mean a fresh install.
            boolean updated = lastUpdateTimeMs > firstInstallTimeMs;
            return updated ? SHOW : FRESH_INSTALL;
        }
        // E.g. seen 41 and current 42 gives SHOW.
        return seenVersionCode < currentVersionCode ? SHOW : NONE;
    }
}
