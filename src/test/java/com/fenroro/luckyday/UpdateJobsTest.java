package com.fenroro.luckyday;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.fenroro.luckyday.stub.UpdateServer;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The update jobs from the launcher activity against the stub server of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest {
    private static final File STUB = new File("target/stub");
    private UpdateServer server;
    private MainActivity activity;
    private MainActivity.Bridge bridge;

    @Before
    public void start() throws Exception {
        Field instance = UpdateCoordinator.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        server = new UpdateServer(STUB, Integer.getInteger("https.proxyPort"));
        Context context = RuntimeEnvironment.getApplication();
        // The installed app carries the stub's signing certificate, as a device would have it.
        PackageInfo installed = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        installed.signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(installed.signingInfo).setSignatures(new Signature[] {
                new Signature(Files.readAllBytes(new File(STUB, "signer.cer").toPath()))});
        // Robolectric parses the stub's APK but cannot check its v2/v3 signature (the JDK refuses
        // its direct buffers), so the parsed package gets the signer that the stub signed with.
        JSONObject latest = new JSONObject(new String(Files.readAllBytes(
                new File(STUB, "www/luckydayapp/tester/latest.json").toPath())));
        File release = new File(STUB, "www/luckydayapp/tester/2/" + latest.getString("sha256") + "/" + latest.getString("file"));
        PackageInfo parsed = context.getPackageManager().getPackageArchiveInfo(release.getAbsolutePath(), 0);
        parsed.signingInfo = installed.signingInfo;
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
        bridge = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("LuckyDay");
    }

    @After
    public void stop() throws Exception {
        server.close();
    }

    private JSONObject await(String... phases) throws Exception {
        for (int i = 0; i < 300; i++) {
            ShadowLooper.idleMainLooper();
            JSONObject status = new JSONObject(bridge.updateStatus());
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
        assertEquals(status.getLong("sizeBytes"), status.getLong("received"));

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(bridge.updateInstall());
        Intent installer = null;
        for (int i = 0; i < 100 && installer == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            installer = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        Uri archive = installer.getData();
        assertEquals("com.fenroro.luckyday.tester.update", archive.getAuthority());

        Robolectric.setupContentProvider(VerifiedUpdateProvider.class, archive.getAuthority());
        File apk = new File(new File(activity.getNoBackupFilesDir(), "updates"), archive.getPathSegments().get(1));
        try (InputStream served = activity.getContentResolver().openInputStream(archive)) {
            assertArrayEquals(Files.readAllBytes(apk.toPath()), served.readAllBytes());
        }
    }
}
