package com.fenroro.luckyday;

/**
 * Background check cadence: at most one check per hour after the last attempt.
 */
final class UpdateCheckPolicy {
  static final long INTERVAL_MS = 60L * 60L * 1000L;
  static final long BUSY_RETRY_MS = 5L * 60L * 1000L;

  private UpdateCheckPolicy() {}

  /** Keeps the "ready" phase after a failed check when a valid candidate exists. */
  static String phaseAfterFailedCheck(String current, boolean hadValidCandidate) {
    // A failed check never downgrades an existing valid candidate; otherwise the phase is
    // unchanged.
    return hadValidCandidate ? "ready" : current;
  }

  static long delay(long now, long lastAttempt) {
    // No prior attempt, or a clock that moved backwards, allows an immediate check.
    if (lastAttempt <= 0 || now < lastAttempt) return 0;
    long elapsed = now - lastAttempt;
    if (elapsed >= INTERVAL_MS) return 0;
    // Example: 20 minutes after the last attempt the remaining wait is 40 minutes.
    return INTERVAL_MS - elapsed;
  }
}
