/*
 * Runs the self-update flow of the tester build: it fetches a manifest, downloads the APK it names
 * into a no-backup directory keyed by its SHA-256, checks that APK against the manifest and the
 * installed package, and hands it to the system installer. One process-wide instance runs all
 * network and file work on a single background thread. The synchronized entry points claim the
 * busy flag first, so only one check, download, verify or install runs at a time. The chosen
 * manifest is stored atomically as selected.json, so a later process can restore the "available"
 * or "ready" phase. Each state change goes through emit(), which pushes a JSON snapshot from
 * status() to the one registered listener.
 */
package com.fenroro.luckyday;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UpdateCoordinator {

    /**
     * Receives the JSON built by status(); it runs on whichever thread calls emit(), which may be
     * the update thread, the main thread or a caller's thread.
     */
    public interface Listener {
        void state(String state);
    }

    /**
     * delayMillis is the suggested wait before the next check; answer() always delivers it on the
     * main thread.
     */
    public interface CheckCallback {
        void finished(long delayMillis);
    }

    private static UpdateCoordinator instance;

    /**
     * Keeps the application context rather than the caller's, so the shared instance holds no
     * Activity; the lock makes concurrent first calls build a single instance.
     */
    public static synchronized UpdateCoordinator get(Context context) {
        if (instance == null) {
            instance = new UpdateCoordinator(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * A single worker runs queued jobs in order, so the restore job queued by the constructor
     * finishes before any job queued later by action(), requestCheck() or install().
     */
    private final ExecutorService executor = Executors
            .newSingleThreadExecutor(runnable -> new Thread(runnable, "LuckyDay-update"));
    private final Context context;
    private final File directory;
    private final UpdateTransfer transfer;
    /**
     * These fields are written on the update thread and read by status() and the public methods on
     * other threads, hence volatile.
     */
    private volatile UpdateManifest selected;
    private volatile String phase = "idle";
    private volatile String error = "";
    private volatile boolean busy;
    private volatile boolean cancelled;
    private volatile long received;
    /**
     * checkInFlight and manualCheckInterest are read and written only while holding this object's
     * lock.
     */
    private boolean checkInFlight;
    private boolean manualCheckInterest;
    /**
     * Set only for the length of a check started with a specific network; the connection factory
     * then opens through that network.
     */
    private volatile Network checkNetwork;
    private volatile Listener listener;
    /**
     * Callbacks waiting on the running check, kept unique and in arrival order; guarded by this
     * object's lock.
     */
    private final Set<CheckCallback> checks = new LinkedHashSet<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Each default-network change re-emits the status so the listener sees a fresh
     * networkAvailable value; it is registered only while a listener is attached.
     */
    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            emit();
        }

        @Override
        public void onLost(Network network) {
            emit();
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
            emit();
        }
    };

    private UpdateCoordinator(Context context) {
        this.context = context;
        directory = new File(context.getNoBackupFilesDir(), "updates");
        transfer = new UpdateTransfer(url -> {
            // Only the tester manifest and hash-addressed APKs may be fetched.
            if (!url.equals("https://downloads.luckyday.example/luckydayapp/tester/latest.json")
                    && !url.matches("https://downloads\\.luckyday\\.example/luckydayapp/tester/[1-9][0-9]*/[0-9a-f]{64}/[A-Za-z0-9_.-]+\\.apk")) {
                throw UpdateManifest.error("url_denied");
            }
            // The volatile is read once so the null check and the connection use the same network;
            // with none set, the default HTTPS opener is used.
            Network network = checkNetwork;
            return network != null ? (HttpURLConnection) network.openConnection(new URL(url))
                    : UpdateTransfer.HTTPS.open(url);
        });
        // Restores the persisted selection on the update thread; the finally block emits even on
        // the early returns.
        executor.execute(() -> {
            try {
                if (!enabled()) {
                    phase = "internal";
                    return;
                }
                UpdateNotifications.channel(this.context);
                UpdateNotifications.retireInstalled(this.context);
                if (!directory.isDirectory() && !directory.mkdirs()) {
                    throw UpdateManifest.error("storage_unavailable");
                }
                // With no selected.json there is nothing to restore, and the phase stays "idle".
                if (!meta().getBaseFile().isFile())
                    return;
                try {
                    selected = load();
                } catch (IOException failure) {
                    UpdateCache.clearOwned(directory);
                    throw failure;
                }
                try {
                    compatible(selected);
                } catch (IOException incompatible) {
                    // "no_update" means the installed app has already caught up, so its partial
                    // file, APK and metadata are removed; other incompatibilities leave the files
                    // on disk but still drop the selection in memory.
                    if ("no_update".equals(incompatible.getMessage())) {
                        deleteOwned(path(selected, ".part"));
                        deleteOwned(path(selected, ".apk"));
                        meta().delete();
                    }
                    throw incompatible;
                }
                File apk = path(selected, ".apk");
                // A finished APK is verified again before it is reported "ready"; otherwise the
                // size of any partial file is reported as received.
                if (apk.isFile()) {
                    verifyApk(this.context, apk, selected);
                    phase = "ready";
                    received = selected.sizeBytes;
                } else {
                    received = path(selected, ".part").length();
                    phase = "available";
                }
            } catch (Exception ignored) {
                // Any failure during restore leaves nothing selected and the phase "idle".
                selected = null;
                received = 0;
                phase = "idle";
            } finally {
                emit();
            }
        });
    }

    public boolean enabled() {
        // Updating is enabled only when the running package is the tester package; every other
        // build reports phase "internal".
        return "com.fenroro.luckyday.tester".equals(context.getPackageName());
    }

    private ConnectivityManager networkManager() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Counts only a network that is both internet-capable and validated; any exception, including
     * a missing active network, yields false.
     */
    public boolean networkAvailable() {
        try {
            return networkAvailable(networkManager().getActiveNetwork());
        } catch (Exception ignored) {
            return false;
        }
    }

    private boolean networkAvailable(Network network) {
        try {
            NetworkCapabilities capabilities = networkManager().getNetworkCapabilities(network);
            return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * The network callback is registered only on the change from no listener to one, so replacing
     * a listener does not register it twice; the emit gives the new listener the current state at
     * once.
     */
    public synchronized void listen(Listener newListener) {
        if (listener == null) {
            try {
                networkManager().registerDefaultNetworkCallback(networkCallback);
            } catch (Exception ignored) {
            }
        }
        listener = newListener;
        emit();
    }

    /**
     * Only the current listener can detach, so a late call from a replaced listener neither clears
     * the new one nor unregisters the callback.
     */
    public synchronized void unlisten(Listener oldListener) {
        if (listener == oldListener) {
            listener = null;
            try {
                networkManager().unregisterNetworkCallback(networkCallback);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns whether the action was accepted. "cancel" always returns true but only sets the flag
     * and drops the connection while work is running; check requests go to requestCheck with
     * manual set only for "check".
     */
    public synchronized boolean action(String action) {
        if ("cancel".equals(action)) {
            if (busy) {
                cancelled = true;
                transfer.disconnect();
            }
            return true;
        }
        if ("check".equals(action) || "checkAutomatic".equals(action))
            return requestCheck("check".equals(action), null, null, false);
        if ("autoCheckOn".equals(action) || "autoCheckOff".equals(action)) {
            if (!enabled())
                return false;
            boolean desired = "autoCheckOn".equals(action);
            // Turning checks off still succeeds when writing fails but the stored consent can be
            // forgotten; turning them on fails if the write fails. Either way a successful change
            // reschedules the background job.
            try {
                UpdateConsent.write(context, desired);
            } catch (IOException writeFailure) {
                if (desired || !UpdateConsent.forget(context)) {
                    UpdateNotifications.failed("consent_write");
                    emit();
                    return false;
                }
            }
            if (!desired)
                UpdateNotifications.withdraw(context);
            UpdateCheckJobService.ensureScheduled(context);
            emit();
            return true;
        }
        // Every later action needs the update enabled and nothing running; a download also needs a
        // validated network.
        if (!enabled() || busy)
            return false;
        if (("check".equals(action) || "download".equals(action)) && !networkAvailable())
            return false;
        if (!"check".equals(action) && !"download".equals(action) && !"verify".equals(action))
            return false;
        // busy is claimed under the lock before the job is queued, so a second call is refused
        // before the first job starts.
        busy = true;
        cancelled = false;
        error = "";
        executor.execute(() -> {
            try {
                if ("check".equals(action)) {
                    checkLatest();
                } else if ("download".equals(action)) {
                    download();
                } else {
                    if (selected == null)
                        throw UpdateManifest.error("update_missing");
                    verifyApk(context, path(selected, ".apk"), selected);
                    phase = "ready";
                }
            } catch (Exception failure) {
                // code() turns the failure into a short error code; only "cancelled" gives the
                // matching phase, and everything else shows "error".
                error = code(failure);
                phase = "cancelled".equals(error) ? "cancelled" : "error";
            } finally {
                busy = false;
                emit();
            }
        });
        return true;
    }

    public void cancel() {
        action("cancel");
    }

    /**
     * A null callback is ignored; otherwise delivery is posted to the main thread.
     */
    private void answer(CheckCallback callback, long retryDelay) {
        if (callback != null)
            main.post(() -> callback.finished(retryDelay));
    }

    /**
     * The gates run in order: disabled, no consent, check already running, busy, no network, then
     * the wait for automatic checks. Each refused call answers its callback at once and returns
     * false. Joining a running check or deferring it returns true. Example: an automatic check
     * with three hours of wait left answers with that delay and starts nothing.
     */
    public synchronized boolean requestCheck(boolean manual, CheckCallback callback, Network network,
            boolean networkBound) {
        if (!enabled()) {
            answer(callback, UpdateCheckPolicy.INTERVAL_MS);
            return false;
        }
        if (!UpdateConsent.automaticAllowed(manual, UpdateConsent.read(context))) {
            answer(callback, UpdateCheckPolicy.INTERVAL_MS);
            return false;
        }
        // A caller without a callback marks manual interest, so detachCheck() will not cancel a
        // check someone is watching.
        if (checkInFlight) {
            if (callback != null)
                checks.add(callback);
            else
                manualCheckInterest = true;
            return true;
        }
        if (busy) {
            answer(callback, UpdateCheckPolicy.BUSY_RETRY_MS);
            return false;
        }
        // A network-bound job must name a network and that network must be validated; other
        // callers are judged by the default network.
        if (networkBound ? network == null || !networkAvailable(network) : !networkAvailable()) {
            answer(callback, UpdateCheckPolicy.BUSY_RETRY_MS);
            return false;
        }
        // Only automatic checks honour the wait between attempts; a failure to read that state
        // refuses the check with the normal interval.
        if (!manual) {
            try {
                long remaining = UpdateNotifications.delay(context);
                if (remaining > 0) {
                    answer(callback, remaining);
                    return true;
                }
            } catch (IOException stateFailure) {
                UpdateNotifications.failed("background_state_read");
                answer(callback, UpdateCheckPolicy.INTERVAL_MS);
                return false;
            }
        }
        busy = true;
        checkInFlight = true;
        manualCheckInterest = callback == null;
        cancelled = false;
        error = "";
        checkNetwork = network;
        if (callback != null)
            checks.add(callback);
        executor.execute(() -> {
            try {
                // detachCheck() may already have cancelled this check before the job begins.
                if (cancelled)
                    throw UpdateManifest.error("cancelled");
                try {
                    // The attempt is recorded before fetching; if recording fails, only automatic
                    // checks stop, while manual ones go on.
                    UpdateNotifications.attempted(context);
                } catch (IOException stateFailure) {
                    UpdateNotifications.failed("background_state_write");
                    if (!manual)
                        throw stateFailure;
                }
                checkLatest();
                if (selected != null && !cancelled)
                    UpdateNotifications.offer(context, selected);
            } catch (Exception failure) {
                error = code(failure);
                // A failed check may keep the "ready" phase when a verified APK is still on disk,
                // and then the error is cleared.
                phase = UpdateCheckPolicy.phaseAfterFailedCheck(
                        "cancelled".equals(error) ? "cancelled" : "error",
                        verifiedApkReady());
                if ("ready".equals(phase))
                    error = "";
            } finally {
                CheckCallback[] callbacks;
                // The waiting callbacks are taken and the flags reset together under the lock, so
                // a request arriving after this point starts a new check instead of joining this
                // one. The callbacks are then answered outside the lock, each with the normal
                // interval whatever the outcome.
                synchronized (UpdateCoordinator.this) {
                    callbacks = checks.toArray(new CheckCallback[0]);
                    checks.clear();
                    checkInFlight = false;
                    manualCheckInterest = false;
                    checkNetwork = null;
                    busy = false;
                }
                emit();
                for (CheckCallback pending : callbacks)
                    answer(pending, UpdateCheckPolicy.INTERVAL_MS);
                UpdateCheckJobService.ensureScheduled(context);
            }
        });
        return true;
    }

    /**
     * Removing the last waiting callback cancels a check that no manual caller is watching, and
     * disconnects so the job stops early.
     */
    public synchronized void detachCheck(CheckCallback callback) {
        checks.remove(callback);
        if (checkInFlight && checks.isEmpty() && !manualCheckInterest) {
            cancelled = true;
            transfer.disconnect();
        }
    }

    /**
     * Emits at once, then re-offers the update notification on the update thread if the selection
     * is still compatible; failures are ignored and the phase is left unchanged.
     */
    public void refresh() {
        emit();
        executor.execute(() -> {
            UpdateManifest current = selected;
            if (!enabled() || busy || current == null)
                return;
            try {
                compatible(current);
                UpdateNotifications.offer(context, current);
                emit();
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Outcomes: "current" with files cleared when the manifest offers no newer build, otherwise
     * the manifest is selected and the phase becomes "ready" or "available". Cancellation and
     * other manifest errors propagate to the caller.
     */
    private void checkLatest() throws Exception {
        phase = "checking";
        emit();
        UpdateManifest latest = transfer.latest(() -> cancelled);
        if (cancelled)
            throw UpdateManifest.error("cancelled");
        try {
            compatible(latest);
        } catch (IOException current) {
            if (!"no_update".equals(current.getMessage()))
                throw current;
            // The previous selection's files are named by its hash, so they are removed before the
            // selection is dropped.
            UpdateManifest previous = selected;
            if (previous != null) {
                deleteOwned(path(previous, ".part"));
                deleteOwned(path(previous, ".apk"));
            }
            meta().delete();
            phase = "current";
            selected = null;
            received = 0;
            try {
                UpdateNotifications.current(context);
            } catch (IOException stateFailure) {
                UpdateNotifications.failed("background_state_write");
            }
            return;
        }
        select(latest);
        File apk = path(latest, ".apk");
        if (apk.isFile()) {
            verifyApk(context, apk, latest);
            received = latest.sizeBytes;
            phase = "ready";
        } else {
            received = path(latest, ".part").length();
            phase = "available";
        }
    }

    /**
     * The metadata is written before the in-memory selection changes, so a failed write leaves
     * both as they were.
     */
    private void select(UpdateManifest manifest) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs())
            throw UpdateManifest.error("storage_unavailable");
        AtomicFile atomicFile = meta();
        FileOutputStream output = null;
        try {
            output = atomicFile.startWrite();
            output.write(manifest.raw.getBytes(StandardCharsets.UTF_8));
            atomicFile.finishWrite(output);
        } catch (IOException failure) {
            if (output != null)
                atomicFile.failWrite(output);
            throw failure;
        }
        UpdateManifest old = selected;
        selected = manifest;
        // Old files are deleted only when the hash changes; reselecting the same build keeps its
        // partial download.
        if (old != null && !old.sha256.equals(manifest.sha256)) {
            deleteOwned(path(old, ".part"));
            deleteOwned(path(old, ".apk"));
        }
    }

    /**
     * Makes at most two attempts. On the first attempt, an HTTP 401, 403 or 404 reloads and
     * reselects the manifest and tries again with the new target; any other failure, or any
     * failure on the second attempt, is thrown.
     */
    private void download() throws Exception {
        if (selected == null)
            throw UpdateManifest.error("update_missing");
        compatible(selected);
        phase = "downloading";
        emit();
        for (int attempt = 0; attempt < 2; attempt++) {
            UpdateManifest target = selected;
            File part = path(target, ".part");
            try {
                // Each progress report updates received and emits, so the listener sees every
                // step.
                transfer.download(target, part, () -> cancelled, (value, total) -> {
                    received = value;
                    emit();
                });
                phase = "verifying";
                emit();
                // The partial file is verified before the rename, so an .apk file in the directory
                // has passed verification.
                verifyApk(context, part, target);
                if (cancelled)
                    throw UpdateManifest.error("cancelled");
                // An atomic rename that replaces any earlier APK, so readers never see a
                // half-moved file.
                Files.move(part.toPath(), path(target, ".apk").toPath(),
                        StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
                if (cancelled)
                    throw UpdateManifest.error("cancelled");
                phase = "ready";
                return;
            } catch (IOException failure) {
                String code = failure.getMessage();
                // Integrity failures discard the partial file so the next download starts over;
                // network failures keep it.
                if ("apk_hash".equals(code) || "apk_parse".equals(code)
                        || "apk_identity".equals(code) || "apk_signer".equals(code)
                        || "apk_size".equals(code))
                    deleteOwned(part);
                if (attempt != 0 || (!"http_401".equals(code) && !"http_403".equals(code)
                        && !"http_404".equals(code)))
                    throw failure;
                UpdateManifest reloaded = transfer.latest(() -> cancelled);
                compatible(reloaded);
                select(reloaded);
            }
        }
    }

    /**
     * Besides answering, this sets received to the full size when the APK verifies.
     */
    private boolean verifiedApkReady() {
        UpdateManifest current = selected;
        if (current == null)
            return false;
        try {
            File apk = path(current, ".apk");
            if (!apk.isFile())
                return false;
            verifyApk(context, apk, current);
            received = current.sizeBytes;
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * A fresh AtomicFile each call is enough, since its state lives in the files beside
     * selected.json.
     */
    private AtomicFile meta() {
        return new AtomicFile(new File(directory, "selected.json"));
    }

    private UpdateManifest load() throws IOException {
        try (InputStream input = meta().openRead()) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                // Reading stops at 262144 bytes: with 258048 bytes read, a further full 8192-byte
                // chunk would reach 266240 and fail with "manifest_size".
                if (output.size() + count > 256 * 1024)
                    throw UpdateManifest.error("manifest_size");
                output.write(buffer, 0, count);
            }
            return new UpdateManifest(output.toString("UTF-8"));
        }
    }

    /**
     * Judges the manifest against the installed package name, version code, the device SDK and the
     * installed signer digest; failures arrive as coded IOExceptions such as "no_update".
     */
    private void compatible(UpdateManifest manifest) throws Exception {
        PackageInfo installed = info(context);
        manifest.compatible(context.getPackageName(), version(installed),
                Build.VERSION.SDK_INT, signer(installed));
    }

    /**
     * Files are named by the manifest hash plus the extension. A hash holding separators or "..",
     * or any link that moves the file's canonical location, fails with "storage_path".
     */
    private File path(UpdateManifest manifest, String extension) throws IOException {
        File canonicalDirectory = directory.getCanonicalFile();
        File expected = new File(canonicalDirectory, manifest.sha256 + extension);
        if (!expected.getCanonicalFile().getParentFile().equals(canonicalDirectory)
                || !expected.getAbsolutePath().equals(expected.getCanonicalPath()))
            throw UpdateManifest.error("storage_path");
        return expected;
    }

    private void deleteOwned(File file) throws IOException {
        // A missing file counts as deleted; only an existing file that cannot be removed fails.
        if (file.exists() && !file.delete())
            throw UpdateManifest.error("storage_cleanup");
    }

    /**
     * Builds the snapshot under the lock; the manifest fields appear only while an update is
     * selected. Any failure, such as a package lookup error, returns a fixed error object.
     */
    public synchronized String status() {
        try {
            JSONObject object = new JSONObject();
            object.put("phase", phase);
            object.put("error", error);
            object.put("busy", busy);
            object.put("enabled", enabled());
            object.put("networkAvailable", networkAvailable());
            object.put("channel", UpdateBuildConfig.CHANNEL);
            object.put("fixture", UpdateBuildConfig.FIXTURE);
            object.put("received", received);
            PackageInfo installed = info(context);
            object.put("installedCode", version(installed));
            object.put("installedVersion", installed.versionName);
            object.put("background", UpdateNotifications.status(context));
            object.put("autoCheck", UpdateConsent.read(context));
            UpdateManifest current = selected;
            if (current != null) {
                object.put("versionName", current.versionName);
                object.put("versionCode", current.versionCode);
                object.put("sizeBytes", current.sizeBytes);
                object.put("patchNotes", new JSONArray(current.patchNotes));
            }
            return object.toString();
        } catch (Exception ignored) {
            return "{\"phase\":\"error\",\"error\":\"status_unavailable\"}";
        }
    }

    /**
     * The listener field is read once so it cannot turn null between the check and the call;
     * status() takes this object's lock.
     */
    private void emit() {
        Listener current = listener;
        if (current != null)
            current.state(status());
    }

    /**
     * The unlocked checks reject early, and busy is checked again under the lock before it is
     * claimed. The APK is verified again on the update thread, and the Activity is then used only
     * on its UI thread.
     */
    public boolean install(Activity host) {
        if (!enabled() || busy || selected == null || (!"ready".equals(phase) && !"permission".equals(phase)))
            return false;
        synchronized (this) {
            if (busy)
                return false;
            busy = true;
        }
        executor.execute(() -> {
            try {
                UpdateManifest target = selected;
                File apk = path(target, ".apk");
                verifyApk(context, apk, target);
                host.runOnUiThread(() -> {
                    try {
                        if (host.isFinishing() || host.isDestroyed())
                            throw UpdateManifest.error("activity_gone");
                        // Without permission to install packages, the settings screen is opened
                        // and the phase becomes "permission", which a later install() call
                        // accepts.
                        if (!host.getPackageManager().canRequestPackageInstalls()) {
                            phase = "permission";
                            host.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + context.getPackageName())));
                            return;
                        }
                        Uri archive = VerifiedUpdateProvider.uri(context, target);
                        Intent intent = new Intent(Intent.ACTION_VIEW)
                                .setDataAndType(archive, "application/vnd.android.package-archive")
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setClipData(ClipData.newRawUri("LuckyDayApp update", archive));
                        host.startActivity(intent);
                        phase = "ready";
                    } catch (Exception failure) {
                        error = "installer_unavailable";
                        phase = "error";
                    } finally {
                        busy = false;
                        emit();
                    }
                });
            } catch (Exception failure) {
                // A failure before reaching the UI thread releases busy here, since the UI-thread
                // finally never runs.
                busy = false;
                error = code(failure);
                phase = "error";
                emit();
            }
        });
        return true;
    }

    /**
     * Reads the stored manifest from disk rather than the in-memory selection, and returns the APK
     * only if the version and hash match and the file still verifies.
     */
    public static File verifiedFile(Context context, long version, String hash) throws Exception {
        UpdateCoordinator coordinator = get(context);
        UpdateManifest manifest = coordinator.load();
        if (manifest.versionCode != version || !manifest.sha256.equals(hash))
            throw UpdateManifest.error("installer_uri");
        File apk = coordinator.path(manifest, ".apk");
        verifyApk(context, apk, manifest);
        return apk;
    }

    /**
     * Asks for signing certificates on API 28 and later and for the legacy signatures below that,
     * matching what signer() reads.
     */
    static PackageInfo info(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES
                        : PackageManager.GET_SIGNATURES);
    }

    static long version(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * Exactly one signer is required; its certificate bytes are hashed with SHA-256 and returned
     * as hex. No signer or several signers fail with "apk_signer".
     */
    static String signer(PackageInfo info) throws Exception {
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            signatures = info.signingInfo == null ? null
                    : info.signingInfo.getApkContentsSigners();
        } else {
            signatures = info.signatures;
        }
        if (signatures == null || signatures.length != 1)
            throw UpdateManifest.error("apk_signer");
        return UpdateTransfer.hex(MessageDigest.getInstance("SHA-256")
                .digest(signatures[0].toByteArray()));
    }

    /**
     * Checks in this order: the manifest against the installed app, the file bytes against the
     * manifest, then the parsed archive's package, version, name and minimum SDK. Last, the
     * archive signer must equal both the installed signer and the manifest's signer.
     */
    static void verifyApk(Context context, File file, UpdateManifest manifest) throws Exception {
        PackageInfo installed = info(context);
        manifest.compatible(context.getPackageName(), version(installed),
                Build.VERSION.SDK_INT, signer(installed));
        UpdateTransfer.verifyBytes(file, manifest);
        PackageInfo archive = context.getPackageManager().getPackageArchiveInfo(
                file.getAbsolutePath(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? PackageManager.GET_SIGNING_CERTIFICATES
                        : PackageManager.GET_SIGNATURES);
        if (archive == null)
            throw UpdateManifest.error("apk_parse");
        if (!"com.fenroro.luckyday.tester".equals(archive.packageName)
                || version(archive) != manifest.versionCode
                || !manifest.versionName.equals(archive.versionName)
                || archive.applicationInfo == null
                || archive.applicationInfo.minSdkVersion != manifest.minSdk)
            throw UpdateManifest.error("apk_identity");
        if (!signer(archive).equals(signer(installed))
                || !signer(archive).equals(manifest.signerSha256))
            throw UpdateManifest.error("apk_signer");
    }

    /**
     * Only messages of 2 to 61 characters in lowercase, digits and underscores, starting with a
     * letter, pass through: "http_404" is kept, while "Connection reset" becomes
     * "network_or_storage".
     */
    private static String code(Exception failure) {
        String message = failure.getMessage();
        return message != null && message.matches("[a-z][a-z0-9_]{1,60}") ? message
                : "network_or_storage";
    }
}
