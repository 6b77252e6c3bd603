/*
 * Keeps the background update flow's persistent record in UpdateBackgroundState and drives the
 * notification that offers a new version. Each method that reads or writes the state is
 * synchronized on the class or calls one that is, so each read-modify-write runs whole within the
 * process. offer posts a notification carrying a fresh random token and saves it as pending;
 * opened accepts only that token and clears it. current, withdraw and retireInstalled clear the
 * pending offer and remove the notification. Failures that are not thrown are kept as a code in
 * lastFailure and appear in status.
 */
package com.fenroro.luckyday;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.security.SecureRandom;

import org.json.JSONObject;

/** The background side of updates over UpdateBackgroundState: back-off, the offer and its tap. */
final class UpdateNotifications {
    static final String CHANNEL = "updates";
    static final String EXTRA_TOKEN = "updateToken";
    /**
     * One fixed id, so a newer offer replaces the older notification and cancel removes whichever
     * is shown.
     */
    private static final int ID = 1;
    /**
     * Held in memory only, so it is lost when the process ends; volatile because any thread may
     * record a failure.
     */
    private static volatile String lastFailure = "";

    private UpdateNotifications() {}

    private static NotificationManager manager(Context c) {
        return (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static void channel(Context c) {
        manager(c).createNotificationChannel(
                new NotificationChannel(CHANNEL, "App updates", NotificationManager.IMPORTANCE_DEFAULT));
    }

    /**
     * Offers are posted only in the tester package; in any other package offer returns at once.
     */
    static boolean enabled(Context c) {
        return "com.fenroro.luckyday.tester".equals(c.getPackageName());
    }

    /**
     * A state read failure counts as not started.
     */
    static synchronized boolean started(Context c) {
        try {
            return UpdateBackgroundState.read(c).started;
        } catch (IOException failure) {
            return false;
        }
    }

    /** Marks the background flow started; true the first time, when notifications may be asked for. */
    static synchronized boolean start(Context c) throws IOException {
        UpdateBackgroundState state = UpdateBackgroundState.read(c);
        // Computed before the flag is set, so only the first call returns true.
        boolean ask = !state.permissionAsked;
        state.started = true;
        state.permissionAsked = true;
        state.write(c);
        return ask;
    }

    static synchronized long delay(Context c) throws IOException {
        return UpdateCheckPolicy.delay(System.currentTimeMillis(), UpdateBackgroundState.read(c).lastAttempt);
    }

    static synchronized void attempted(Context c) throws IOException {
        UpdateBackgroundState state = UpdateBackgroundState.read(c);
        state.lastAttempt = System.currentTimeMillis();
        state.write(c);
    }

    static synchronized void offer(Context c, UpdateManifest manifest) throws IOException {
        if (!enabled(c) || !UpdateConsent.granted(c)) return;
        UpdateBackgroundState state = UpdateBackgroundState.read(c);
        // The same version code and hash already notified are skipped, so repeated checks do not
        // notify again. A new hash under the same code does notify.
        if (state.notifiedCode == manifest.versionCode && state.notifiedHash.equals(manifest.sha256)) return;
        // 32 random bytes become a 64-character lowercase hex token.
        byte[] token = new byte[32];
        new SecureRandom().nextBytes(token);
        state.notifiedCode = state.pendingCode = manifest.versionCode;
        state.notifiedHash = state.pendingHash = manifest.sha256;
        state.pendingToken = UpdateTransfer.hex(token);
        // Saved before notifying, so the token is already pending when the notification can be
        // tapped.
        state.write(c);
        Intent open = new Intent(c, MainActivity.class).putExtra(EXTRA_TOKEN, state.pendingToken)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        channel(c);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing request-0 PendingIntent, so a tap
        // carries the newest token. FLAG_IMMUTABLE stops other apps from changing it.
        manager(c).notify(ID, new Notification.Builder(c, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_update)
                .setContentTitle("LuckyDayApp " + manifest.versionName + " is available")
                .setContentText("Tap to open the update view.")
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(c, 0, open,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .build());
    }

    /** True when the token is the pending offer's; the offer is then taken. */
    static synchronized boolean opened(Context c, String token) {
        try {
            UpdateBackgroundState state = UpdateBackgroundState.read(c);
            // An empty pending token never matches, so a cleared state refuses every tap,
            // including a null token from a plain launch.
            if (token == null || state.pendingToken.isEmpty() || !state.pendingToken.equals(token)) return false;
            state.clearPending();
            state.write(c);
            return true;
        } catch (IOException failure) {
            failed("background_state_read");
            return false;
        }
    }

    static synchronized void current(Context c) throws IOException {
        manager(c).cancel(ID);
        UpdateBackgroundState state = UpdateBackgroundState.read(c);
        state.clearPending();
        state.write(c);
    }

    static void withdraw(Context c) {
        try {
            current(c);
        } catch (IOException failure) {
            failed("background_state_write");
        }
    }

    static synchronized void retireInstalled(Context c) {
        try {
            UpdateBackgroundState state = UpdateBackgroundState.read(c);
            // A pendingCode of 0 means nothing is pending. Once the installed version reaches the
            // pending code, the offer is withdrawn. Any exception, including from the package
            // lookup, is recorded as background_state_write.
            if (state.pendingCode != 0 && state.pendingCode <= UpdateCoordinator.version(UpdateCoordinator.info(c))) {
                current(c);
            }
        } catch (Exception failure) {
            failed("background_state_write");
        }
    }

    static void failed(String code) {
        lastFailure = code;
    }

    static synchronized JSONObject status(Context c) throws Exception {
        UpdateBackgroundState state = UpdateBackgroundState.read(c);
        // Builds the status from the stored state, whether a check is scheduled, and the last
        // in-memory failure code.
        return new JSONObject()
                .put("started", state.started)
                .put("lastAttempt", state.lastAttempt)
                .put("notifiedCode", state.notifiedCode)
                .put("pendingCode", state.pendingCode)
                .put("scheduled", UpdateCheckJobService.hasScheduled(c))
                .put("lastFailure", lastFailure);
    }
}
