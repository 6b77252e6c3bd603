/*
 * Robolectric tests that start MainActivity and call its bridges and chrome client the way the
 * page would. Each result is read from the WebView shadow's last loaded URL or last evaluated
 * script, from activities started for results, or from content streams. Work done on the worker
 * thread is awaited by polling the main looper. Between them, the tests cover asset serving,
 * dialogs, file picks, exports, the support bridge, patch notes, update status, notification taps
 * and refusal of pages from another origin.
 */
package com.fenroro.luckyday;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Each job from the launcher activity, calling the bridges and the chrome client as the page would. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Used as a request id that isAllowedRequestId accepts, so the export reaches the save dialog.
     */
    private static final String REQUEST = "0a1b2c3d-0000-4000-8000-00000000abcd";
    /**
     * Bytes the test hands to the picker as the contents of a PNG file.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A};
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;

    private void start(Intent intent) {
        // setup() runs the lifecycle through resume. Each call builds a new activity in the same
        // application, so stored state carries over between starts.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private MainActivity.Bridge bridge() {
        return (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("LuckyDay");
    }

    private SupportReportBridge support() {
        return (SupportReportBridge) shadowOf(web).getJavascriptInterface("LuckyDaySupport");
    }

    private WebChromeClient chrome() {
        return shadowOf(web).getWebChromeClient();
    }

    /** Runs the main looper until the condition holds, while the worker thread does its part. */
    private static void await(BooleanSupplier condition) throws Exception {
        // Polls up to 200 times, 20 ms apart, about four seconds in all, and then asserts the
        // condition.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    private String lastScript() {
        // String.valueOf turns a missing script into "null", so contains() returns false instead
        // of throwing.
        return String.valueOf(shadowOf(web).getLastEvaluatedJavascript());
    }

    /**
     * Only getAcceptTypes affects the activity; the other answers satisfy the abstract class.
     */
    private static WebChromeClient.FileChooserParams accepting(String... types) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return types; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    @Test
    public void startServesTheBundledPageFromItsOwnOriginWithItsPolicy() throws Exception {
        start(null);
        assertEquals(MainActivity.ORIGIN + "/index.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(activity.trusted());
        WebResourceResponse page = activity.serve(Uri.parse(MainActivity.ORIGIN + "/index.html"));
        assertEquals(200, page.getStatusCode());
        assertTrue(page.getResponseHeaders().get("Content-Security-Policy")
                .contains("script-src 'self' " + UpdateBuildConfig.INLINE_SCRIPT_HASHES));
        assertEquals(200, activity.serve(Uri.parse(MainActivity.ORIGIN + "/app.js")).getStatusCode());
        assertEquals(404, activity.serve(Uri.parse(MainActivity.ORIGIN + "/missing.js")).getStatusCode());
        // Another host returns null, leaving the request to the WebView.
        assertNull(activity.serve(Uri.parse("https://elsewhere.example/index.html")));
        // The notification permission is asked on the first start only.
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The saved background state marks the permission as already asked, so the second activity
        // requests nothing.
        start(null);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void pageDialogsAreAnsweredOnce() throws Exception {
        start(null);
        List<JsResult> answered = new ArrayList<>();
        JsResult confirm = new JsResult(answered::add);
        // The confirm and the prompt are answered through their positive buttons. The alert is
        // left open and is cancelled when the activity is destroyed.
        assertTrue(chrome().onJsConfirm(web, MainActivity.ORIGIN, "Sure?", confirm));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(confirm.getResult());
        JsPromptResult prompt = new JsPromptResult(answered::add);
        assertTrue(chrome().onJsPrompt(web, MainActivity.ORIGIN, "Name?", "Ann", prompt));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Ann", prompt.getStringResult());
        JsResult alert = new JsResult(answered::add);
        assertTrue(chrome().onJsAlert(web, MainActivity.ORIGIN, "Hello", alert));
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        assertFalse(shown.isShowing());
        assertTrue(shadowOf(alert).wasCancelled());
        assertEquals(2, answered.size());
    }

    @Test
    public void pickedFilesAreCheckedByTheirBytesBeforeThePageGetsThem() throws Exception {
        start(null);
        List<Uri[]> received = new ArrayList<>();
        ValueCallback<Uri[]> callback = received::add;
        assertTrue(chrome().onShowFileChooser(web, callback, accepting("image/png")));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        assertArrayEquals(new String[] {"image/png"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        Uri image = Uri.parse("content://documents/shot.png");
        shadowOf(activity.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(PNG));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(image));
        // The callback fires only after the worker has read the bytes and posted back to the UI
        // thread.
        await(() -> received.size() == 1);
        assertArrayEquals(new Uri[] {image}, received.get(0));

        // Refused: JSON content for a PNG request.
        assertTrue(chrome().onShowFileChooser(web, callback, accepting(".png")));
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri text = Uri.parse("content://documents/notes.png");
        shadowOf(activity.getContentResolver()).registerInputStream(text, new ByteArrayInputStream("{}".getBytes()));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(text));
        // The ".png" request refuses "{}" content. The callback gets null and the page hears
        // picked_file_type_not_requested.
        await(() -> received.size() == 2);
        assertNull(received.get(1));
        assertTrue(lastScript(), lastScript().contains("onPickRefused(\"picked_file_type_not_requested\")"));
    }

    @Test
    public void exportWritesTheCheckedPayloadWhereTheUserChose() throws Exception {
        start(null);
        // "My:Chart" as JSON must become the save title "My_Chart.json".
        assertTrue(bridge().exportDocument(REQUEST, "My:Chart", "application/json", "{\"a\":1}"));
        ShadowLooper.idleMainLooper();
        Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("My_Chart.json", create.getStringExtra(Intent.EXTRA_TITLE));
        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(turned); // the phone turns while the user picks the place
        Uri target = Uri.parse("content://documents/My_Chart.json");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(target, written);
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(target));
        // Awaited because the write happens on the worker; the payload must land in the stream
        // unchanged.
        await(() -> lastScript().contains("onExport(\"" + REQUEST + "\",\"saved\")"));
        assertEquals("{\"a\":1}", written.toString(StandardCharsets.UTF_8.name()));

        // Cleared so that the check below would see any activity started by the refused calls.
        shadowOf(activity).clearNextStartedActivities();
        assertFalse(bridge().exportDocument("not-a-request-id", "x", "application/json", "{}"));
        assertFalse(bridge().exportDocument(REQUEST, "x", "text/plain", "{}"));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void supportReportOpensTheMailAppAndCopies() throws Exception {
        start(null);
        // The test runs under the tester package, so the metadata names that package and the
        // tester channel.
        JSONObject metadata = new JSONObject(support().getMetadata(true));
        assertEquals("com.fenroro.luckyday.tester", metadata.getString("packageName"));
        assertEquals("tester", metadata.getString("channel"));
        assertEquals("LuckyDayApp", metadata.getString("app"));
        assertTrue(metadata.has("device"));
        String report = new JSONObject().put("requestId", "r1").put("recipient", SupportReportBridge.RECIPIENT)
                .put("subject", "Crash").put("body", "It crashed.").toString();
        // openEmail answers "opening" at once and starts the mail app after the looper runs.
        // Later, emailStatus reports "opened", and a report without its fields is answered
        // invalid_report.
        assertEquals("opening", new JSONObject(support().openEmail(report)).getString("status"));
        ShadowLooper.idleMainLooper();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(SupportReportBridge.RECIPIENT, mail.getData().getSchemeSpecificPart());
        assertEquals("It crashed.", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("opened", new JSONObject(support().emailStatus("r1")).getString("status"));
        assertEquals("invalid_report", new JSONObject(support().openEmail("{\"requestId\":\"r2\"}")).getString("status"));
        assertTrue(support().copyReport("It crashed."));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("It crashed.", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void patchNotesShowOnceAfterAnUpdate() {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        // An update time later than the install time makes the first start look like the first run
        // after an update.
        info.firstInstallTime = 1000;
        info.lastUpdateTime = 5000;
        start(null);
        assertEquals(MainActivity.ORIGIN + "/index.html#patchnotes", shadowOf(web).getLastLoadedUrl());
        start(null);
        assertEquals(MainActivity.ORIGIN + "/index.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void updateViewHearsStatusAndRunsActions() throws Exception {
        start(null);
        // The listener registered on resume pushes a status, which is awaited as an onUpdateStatus
        // script.
        await(() -> lastScript().contains("onUpdateStatus("));
        assertEquals("idle", new JSONObject(bridge().updateStatus()).getString("phase"));
        assertTrue(bridge().updateAction("autoCheckOn"));
        // The consent change is applied asynchronously, so the test waits for the granted status
        // and then expects a scheduled check. Turning it off reverses both.
        await(() -> lastScript().contains("\"autoCheck\":\"granted\""));
        assertTrue(new JSONObject(bridge().updateStatus()).getJSONObject("background").getBoolean("scheduled"));
        assertTrue(bridge().updateAction("autoCheckOff"));
        ShadowLooper.idleMainLooper();
        JSONObject off = new JSONObject(bridge().updateStatus());
        assertEquals("denied", off.getString("autoCheck"));
        assertFalse(off.getJSONObject("background").getBoolean("scheduled"));
        assertFalse(bridge().updateAction("unknown"));
    }

    @Test
    public void notificationTapWithThePendingTokenOpensTheUpdateView() throws Exception {
        // A 64-character token written as pending before the activity starts, together with a
        // pending version and hash.
        String token = "ab".repeat(32);
        UpdateBackgroundState state = new UpdateBackgroundState();
        state.pendingCode = 2;
        state.pendingHash = "cd".repeat(32);
        state.pendingToken = token;
        state.write(RuntimeEnvironment.getApplication());
        Intent stale = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(UpdateNotifications.EXTRA_TOKEN, "ef".repeat(32));
        start(stale);
        // A different token leaves the plain page and the offer still pending.
        assertEquals(MainActivity.ORIGIN + "/index.html", shadowOf(web).getLastLoadedUrl());
        start(new Intent(stale).putExtra(UpdateNotifications.EXTRA_TOKEN, token));
        assertEquals(MainActivity.ORIGIN + "/index.html#update", shadowOf(web).getLastLoadedUrl());
        // The matching token opens the update view and clears the pending offer, so pendingCode is
        // back to 0.
        assertEquals(0, UpdateBackgroundState.read(activity).pendingCode);
    }

    @Test
    public void bridgesRefuseAPageFromAnotherOrigin() {
        start(null);
        // Simulates the page navigating to another host; every bridge call that follows must be
        // refused.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://elsewhere.example/", null);
        assertFalse(activity.trusted());
        assertFalse(bridge().exportDocument(REQUEST, "x", "application/json", "{}"));
        assertFalse(bridge().updateAction("check"));
        assertEquals("{}", bridge().updateStatus());
        assertEquals("{}", support().getMetadata(false));
        assertFalse(support().copyReport("x"));
    }
}
