/*
 * Runs the update flow end to end in Robolectric against UpdateServer, which answers from
 * target/stub. Each test builds MainActivity, takes the bridge registered as LuckyDay on its
 * WebView, and drives check, download, install and the background job through that bridge. start
 * clears UpdateCoordinator's static instance, gives the installed app and the release APK the same
 * signer, and gives the active network internet and validated capabilities. await polls the
 * bridge's status between main-looper idles until a wanted phase is reached with busy false. serve
 * swaps in a server root holding an edited manifest or APK, so that failure codes can be provoked.
 */
package com.fenroro.luckyday;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.fenroro.luckyday.stub.UpdateServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The update jobs from the launcher activity against the stub server of stubs/. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdateJobsTest.BoundNetwork.class)
public class UpdateJobsTest {
    /** Robolectric's Network cannot open connections (libcore's per-network DNS is missing on the JVM). */
    @Implements(Network.class)
    public static class BoundNetwork extends ShadowNetwork {
        @Implementation
        protected URLConnection openConnection(URL url) throws IOException {
            // Ignores the network binding and opens through the default URL path. That path
            // follows the JVM-wide https proxy settings, the same proxy port that UpdateServer is
            // given.
            return url.openConnection();
        }
    }

    /**
     * Resolved against the working directory, so the stub files must already exist there.
     */
    private static final File STUB = new File("target/stub");
    private UpdateServer server;
    private JSONObject latest;
    private File release;
    private MainActivity activity;
    private MainActivity.Bridge bridge;

    @Before
    public void start() throws Exception {
        // set(null, null) clears the static singleton, so no coordinator or phase carries over
        // from an earlier test.
        Field instance = UpdateCoordinator.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // https.proxyPort must be set: otherwise Integer.getInteger returns null, and unboxing it
        // throws here.
        server = new UpdateServer(STUB, Integer.getInteger("https.proxyPort"));
        Context context = RuntimeEnvironment.getApplication();
        // The installed app carries the stub's signing certificate, as a device would have it.
        PackageInfo installed = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        installed.signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(installed.signingInfo).setSignatures(new Signature[] {
                new Signature(Files.readAllBytes(new File(STUB, "signer.cer").toPath()))});
        // Robolectric parses the stub's APK but cannot check its v2/v3 signature (the JDK refuses
        // its direct buffers), so the parsed package gets the signer that the stub signed with.
        latest = new JSONObject(new String(Files.readAllBytes(
                new File(STUB, "www/luckydayapp/tester/latest.json").toPath())));
        // The 2 in the path matches the versionCode that the tests expect; the hash and file name
        // come from latest.json.
        release = new File(STUB, "www/luckydayapp/tester/2/" + latest.getString("sha256") + "/" + latest.getString("file"));
        PackageInfo parsed = context.getPackageManager().getPackageArchiveInfo(release.getAbsolutePath(), 0);
        parsed.signingInfo = installed.signingInfo;
        // The package info is registered under both the .part and the .apk name, canonicalised, so
        // it is found whichever name gets looked up.
        for (String extension : new String[] {".part", ".apk"})
            shadowOf(context.getPackageManager()).setPackageArchiveInfo(new File(
                    new File(context.getNoBackupFilesDir(), "updates"), latest.getString("sha256") + extension)
                    .getCanonicalPath(), parsed);
        ConnectivityManager network = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), capabilities);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The bridge is found by its JavaScript name, on the WebView that is the first child of
        // the content view.
        bridge = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("LuckyDay");
    }

    /** Serves the given latest.json and, unless null, the given bytes as the APK that it names. */
    private void serve(String manifest, byte[] apk) throws Exception {
        // The old server must close first so the new one can bind the same proxy port.
        server.close();
        File stub = Files.createTempDirectory("stub").toFile();
        Files.copy(new File(STUB, "tls.jks").toPath(), new File(stub, "tls.jks").toPath());
        File tester = new File(stub, "www/luckydayapp/tester");
        // The file keeps the release's relative path, so the manifest's hash and file name still
        // point at it. With apk null, only its folders exist and the download finds nothing.
        File file = new File(stub, STUB.toPath().relativize(release.toPath()).toString());
        assertTrue(file.getParentFile().mkdirs());
        Files.write(new File(tester, "latest.json").toPath(), manifest.getBytes(StandardCharsets.UTF_8));
        if (apk != null) Files.write(file.toPath(), apk);
        server = new UpdateServer(stub, Integer.getInteger("https.proxyPort"));
    }

    @After
    public void stop() throws Exception {
        server.close();
    }

    private JSONObject await(String... phases) throws Exception {
        // Waits up to 300 rounds of 50 ms, about 15 seconds; on timeout it returns the last status
        // so that the caller's assertion shows it.
        for (int i = 0; i < 300; i++) {
            ShadowLooper.idleMainLooper();
            JSONObject status = new JSONObject(bridge.updateStatus());
            // busy must also be false, so a phase seen mid-operation does not end the wait.
            for (String phase : phases) if (phase.equals(status.getString("phase")) && !status.getBoolean("busy")) return status;
            Thread.sleep(50);
        }
        return new JSONObject(bridge.updateStatus());
    }

    @Test
    public void checkDownloadAndInstallThroughTheProvider() throws Exception {
        assertTrue(bridge.updateAction("check"));
        JSONObject status = await("available", "error");
        assertEquals(status.toString(), "available", status.getString("phase"));
        assertEquals(2, status.getLong("versionCode"));
        assertTrue(bridge.updateAction("download"));
        status = await("ready", "error");
        assertEquals(status.toString(), "ready", status.getString("phase"));
        // received equals sizeBytes, so the whole archive arrived.
        assertEquals(status.getLong("sizeBytes"), status.getLong("received"));

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(bridge.updateInstall());
        Intent installer = null;
        // The installer intent appears only later, so the loop polls up to 100 times at 50 ms.
        for (int i = 0; i < 100 && installer == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            installer = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        Uri archive = installer.getData();
        assertEquals("com.fenroro.luckyday.tester.update", archive.getAuthority());

        Robolectric.setupContentProvider(VerifiedUpdateProvider.class, archive.getAuthority());
        // The URI's second path segment is the file's name inside the updates directory.
        File apk = new File(new File(activity.getNoBackupFilesDir(), "updates"), archive.getPathSegments().get(1));
        try (InputStream served = activity.getContentResolver().openInputStream(archive)) {
            assertArrayEquals(Files.readAllBytes(apk.toPath()), served.readAllBytes());
        }
        // The same URI with the hash's first digit replaced by 0, naming another file.
        String other = archive.toString().replace(latest.getString("sha256"), "0" + latest.getString("sha256").substring(1));
        // Three refusals: another hash opened for reading, the real archive opened for writing,
        // and an extra path segment. Each must raise FileNotFoundException with the message
        // installer_uri.
        for (String[] refused : new String[][] {{other, "r"}, {archive.toString(), "w"}, {archive + "/x", "r"}}) {
            try {
                activity.getContentResolver().openFileDescriptor(Uri.parse(refused[0]), refused[1]).close();
                fail(refused[0] + " " + refused[1]);
            } catch (FileNotFoundException expected) {
                assertEquals("installer_uri", expected.getMessage());
            }
        }
    }

    @Test
    public void backgroundJobNotifiesOncePerVersion() throws Exception {
        assertTrue(bridge.updateAction("autoCheckOn"));
        JobScheduler scheduler = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Turning automatic checks on schedules exactly one job.
        assertEquals(1, scheduler.getAllPendingJobs().size());
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Network network = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetwork();
        for (int run = 0; run < 2; run++) {
            int id = scheduler.getAllPendingJobs().get(0).getId();
            // The service is created directly and handed parameters that carry the job's id and
            // the active network.
            UpdateCheckJobService service = Robolectric.setupService(UpdateCheckJobService.class);
            assertTrue(service.onStartJob(new JobParameters(null, null, id, null, null, null, 0,
                    false, false, false, null, null, network)));
            // Waits up to 200 rounds of 50 ms for the service to finish the job.
            for (int i = 0; i < 200 && !shadowOf(service).getIsJobFinished(); i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            assertTrue(shadowOf(service).getIsJobFinished());
            // The first run notifies about version 2 once; the second run finds the same version
            // and adds no notification.
            assertEquals(run == 0 ? 1 : 0, shadowOf(notifications).getAllNotifications().size());
            notifications.cancelAll();
            // The next run is due an hour after this one.
            File state = new File(activity.getNoBackupFilesDir(), "update-background.json");
            // Setting lastAttempt to 1 makes the hour look long past, so the second run checks
            // again. Its lack of a notification then shows de-duplication, not a skipped run.
            Files.write(state.toPath(), new String(Files.readAllBytes(state.toPath()), StandardCharsets.UTF_8)
                    .replaceAll("\"lastAttempt\":\\d+", "\"lastAttempt\":1").getBytes(StandardCharsets.UTF_8));
        }
        // The notified version is kept in the background state that the bridge reports.
        assertEquals(2, new JSONObject(bridge.updateStatus()).getJSONObject("background").getLong("notifiedCode"));
    }

    @Test
    public void failedChecksAndDownloadsReportTheirCode() throws Exception {
        String manifest = latest.toString();
        // A versionCode given as a string is refused with its own code; no APK is served.
        serve(manifest.replace("\"versionCode\":2", "\"versionCode\":\"2\""), null);
        assertTrue(bridge.updateAction("check"));
        assertEquals("manifest_versioncode", await("error").getString("error"));

        serve(manifest, null);
        assertTrue(bridge.updateAction("check"));
        assertEquals("available", await("available").getString("phase"));
        assertTrue(bridge.updateAction("download"));
        // A correct manifest without its APK file gives http_404 on download.
        assertEquals("http_404", await("error").getString("error"));

        byte[] altered = Files.readAllBytes(release.toPath());
        // Flipping the lowest bit of the middle byte keeps the size but changes the hash, so the
        // download fails as apk_hash.
        altered[altered.length / 2] ^= 1;
        serve(manifest, altered);
        assertTrue(bridge.updateAction("download"));
        assertEquals("apk_hash", await("error").getString("error"));
    }
}
