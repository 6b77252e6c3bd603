/*
 * Hosts a page bundled in the app's assets in a WebView, serving it from a fixed HTTPS origin with
 * a Content-Security-Policy header, and connects the page's dialogs, file picks, exports and
 * update controls to native code. The WebViewClient records each page URL as it starts loading,
 * and trusted() compares that URL with the origin before any bridge method acts. File picks and
 * exports leave through startActivityForResult and return in onActivityResult. That method hands
 * byte checks and writes to a single worker thread and reports back to the page on the UI thread
 * through call(). Update status reaches the page only between onResume and onPause, while its
 * listener is registered.
 */
package com.fenroro.luckyday;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** The launcher: the bundled page in a WebView, joined to dialogs, files, export, support and updates. */
public final class MainActivity extends Activity {
    /**
     * Not fetched from the network: serve answers every request with this scheme and authority
     * from the assets, returning 200 or 404.
     */
    static final String ORIGIN = "https://app.luckyday.local";
    /**
     * Sent with every asset response. Scripts may come from the origin itself or match the inline
     * hashes appended from build config, and images may also be data: or blob: URLs.
     */
    static final String CSP = "default-src 'self'; script-src 'self' " + UpdateBuildConfig.INLINE_SCRIPT_HASHES
            + "; style-src 'self'; img-src 'self' data: blob:";
    /**
     * Request codes that let onActivityResult tell a file-chooser result from an export result.
     */
    static final int PICK = 1;
    static final int EXPORT = 2;

    /**
     * A single thread, so picked-file checks and export writes run one at a time in the order they
     * were started.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final NativeJsDialogs dialogs = new NativeJsDialogs();
    private WebView web;
    /**
     * Volatile because onPageStarted and open write it on the UI thread while trusted() reads it
     * on the JavaScript bridge thread.
     */
    private volatile String pageUrl = "";
    /**
     * The page's pending file-chooser callback. It is cleared before its result is delivered, and
     * a newer chooser answers an older one with null, so each callback is answered once.
     */
    private ValueCallback<Uri[]> picked;
    private PickedFilePolicy.AcceptedTypes accepted;
    /**
     * The pending export as {requestId, mimeType, payload}. Bridge.exportDocument sets it and
     * onActivityResult takes it.
     */
    private String[] export;
    /**
     * Each state is posted to the UI thread because evaluateJavascript runs there. The state
     * string is passed straight into the script, so it must already be JSON text.
     */
    private final UpdateCoordinator.Listener updates = state -> runOnUiThread(() -> call("onUpdateStatus", state));

    /**
     * True only while the last started URL lies under the origin's root. For example, ORIGIN +
     * "/index.html#update" passes. The bare origin and a host that merely begins with the same
     * text both fail because of the trailing slash.
     */
    boolean trusted() {
        return pageUrl.startsWith(ORIGIN + "/");
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        // File URLs are refused; assets arrive through serve instead.
        web.getSettings().setAllowFileAccess(false);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, android.graphics.Bitmap icon) {
                // Runs for every navigation, including ones the page starts itself, so trusted()
                // follows the page actually shown rather than the one the app asked for.
                pageUrl = url;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Every request, for a page or a subresource, passes through serve. A null return
                // lets the WebView fetch it normally.
                return serve(request.getUrl());
            }
        });
        web.setWebChromeClient(new Chrome());
        // The support bridge gets trusted() as a check it can call on each use, instead of a value
        // fixed at creation.
        web.addJavascriptInterface(new SupportReportBridge(this, this::trusted), "LuckyDaySupport");
        web.addJavascriptInterface(new Bridge(), "LuckyDay");
        setContentView(web);
        try {
            // start returns true only the first time the background flow is marked, so the
            // notification permission is requested once, and only on Android 13 or later. If the
            // state cannot be saved, the failure code is recorded and startup continues.
            if (UpdateNotifications.start(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                requestPermissions(new String[] {"android.permission.POST_NOTIFICATIONS"}, 0);
        } catch (IOException failure) {
            UpdateNotifications.failed("background_state_write");
        }
        UpdateCheckJobService.ensureScheduled(this);
        // patchNotes() stores the current version code on every create, so the fragment is chosen
        // from the value saved on the previous start.
        open(getIntent(), patchNotes() == PatchnotesPolicy.SHOW ? "#patchnotes" : "");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A null fragment leaves the current page alone unless the intent carries the pending
        // notification token, so relaunching a running activity does not reload it.
        open(intent, null);
    }

    /** A notification tap with the pending token opens the update view. */
    private void open(Intent intent, String fragment) {
        // opened() also consumes the pending offer, so a token opens the update view only once,
        // and it overrides the patch-notes fragment.
        if (UpdateNotifications.opened(this, intent.getStringExtra(UpdateNotifications.EXTRA_TOKEN)))
            fragment = "#update";
        if (fragment != null) {
            // Set before loading so trusted() already holds while the first page loads;
            // onPageStarted sets it again shortly after.
            pageUrl = ORIGIN + "/index.html" + fragment;
            web.loadUrl(pageUrl);
        }
    }

    /**
     * Reads the last seen version code from private preferences and asks PatchnotesPolicy to
     * decide. The decision uses whether a code was stored, that code, the current code, and the
     * install and update times. The current code is then stored. Any exception, for example from
     * the package lookup, yields NONE, so the page loads without a fragment.
     */
    private int patchNotes() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            SharedPreferences prefs = getSharedPreferences("luckyday", MODE_PRIVATE);
            long code = UpdateCoordinator.version(info);
            int decision = PatchnotesPolicy.decide(prefs.contains("seenVersionCode"),
                    prefs.getLong("seenVersionCode", 0L), code, info.firstInstallTime, info.lastUpdateTime);
            // Saved before returning, so a later start of the same version compares equal codes.
            // In the test, the notes show on the first start after an update and not on the
            // second.
            prefs.edit().putLong("seenVersionCode", code).apply();
            return decision;
        } catch (Exception failure) {
            return PatchnotesPolicy.NONE;
        }
    }

    /**
     * Returns null for any other origin. A missing path or "/" maps to "/index.html", and the
     * leading slash is dropped to form the asset name, so ORIGIN + "/app.js" opens asset "app.js".
     * The type comes from the suffix alone: .js, .css, and anything else as text/html. A missing
     * asset gives a bodiless 404 rather than a network fetch.
     */
    WebResourceResponse serve(Uri url) {
        // Scheme and authority are compared as one string, so the same host with an explicit port
        // counts as another origin.
        if (!ORIGIN.equals(url.getScheme() + "://" + url.getAuthority())) return null;
        String path = url.getPath() == null || "/".equals(url.getPath()) ? "/index.html" : url.getPath();
        String type = path.endsWith(".js") ? "text/javascript" : path.endsWith(".css") ? "text/css" : "text/html";
        try {
            InputStream body = getAssets().open(path.substring(1));
            return new WebResourceResponse(type, "UTF-8", 200, "OK",
                    Collections.singletonMap("Content-Security-Policy", CSP), body);
        } catch (IOException missing) {
            return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null, null);
        }
    }

    /** Calls window.<name>(arguments) in the page; the arguments are JSON text. */
    private void call(String name, String... arguments) {
        // Results from the worker or the update listener can arrive after onDestroy; they are
        // dropped here.
        if (isDestroyed()) return;
        // The "window.name &&" guard makes the call do nothing when the page has not defined the
        // handler. For example, call("onExport", "\"r1\"", "\"saved\"") runs
        // window.onExport&&window.onExport("r1","saved").
        web.evaluateJavascript("window." + name + "&&window." + name + "(" + String.join(",", arguments) + ")", null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is added on resume and removed on pause, so a paused activity gets no
        // status pushes. listen comes before refresh, so a status that refresh publishes can reach
        // it.
        UpdateCoordinator.get(this).listen(updates);
        UpdateCoordinator.get(this).refresh();
    }

    @Override
    protected void onPause() {
        UpdateCoordinator.get(this).unlisten(updates);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Cancelling open dialogs answers their pending JsResult; the test sees the alert
        // cancelled. shutdown lets queued worker tasks finish, and their later UI posts are
        // dropped by the isDestroyed() check in call.
        dialogs.cancel();
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // A null uri covers both a cancelled picker and a result with no data; each branch treats
        // it as the user backing out.
        Uri uri = result == RESULT_OK && data != null ? data.getData() : null;
        if (request == PICK && picked != null) {
            // The callback and types are copied and the field is cleared first, so a chooser
            // opened while the worker checks bytes cannot receive this result.
            ValueCallback<Uri[]> callback = picked;
            PickedFilePolicy.AcceptedTypes types = accepted;
            picked = null;
            if (uri == null) {
                callback.onReceiveValue(null);
            } else if (!PickedFilePolicy.isAllowedUriScheme(uri.getScheme())) {
                callback.onReceiveValue(null);
                call("onPickRefused", JSONObject.quote("picked_file_scheme"));
            } else {
                // Reading content may block, so the bytes are inspected on the worker. The page
                // receives the Uri only if inspect returns normally. A PolicyException supplies
                // its own code, and any other exception becomes picked_file_unreadable.
                worker.execute(() -> {
                    String code;
                    try (InputStream input = getContentResolver().openInputStream(uri)) {
                        PickedFilePolicy.inspect(input, types);
                        code = null;
                    } catch (PickedFilePolicy.PolicyException refused) {
                        code = refused.getCode();
                    } catch (Exception unreadable) {
                        code = "picked_file_unreadable";
                    }
                    // The lambda needs an effectively final copy of code, which was assigned on
                    // several paths.
                    String refusal = code;
                    runOnUiThread(() -> {
                        callback.onReceiveValue(refusal == null ? new Uri[] {uri} : null);
                        if (refusal != null) call("onPickRefused", JSONObject.quote(refusal));
                    });
                });
            }
        } else if (request == EXPORT && export != null) {
            // The job array holds job[0] the request id, job[1] the MIME type and job[2] the
            // payload.
            String[] job = export;
            export = null;
            if (uri == null) {
                // Cancelling still answers the page, with export_cancelled, so every export
                // request it made gets a reply.
                call("onExport", JSONObject.quote(job[0]), JSONObject.quote("export_cancelled"));
                return;
            }
            worker.execute(() -> {
                String outcome = "saved";
                // Mode "wt" truncates, so writing a shorter payload over an existing document
                // leaves none of the old tail.
                try (OutputStream output = getContentResolver().openOutputStream(uri, "wt")) {
                    if (output == null) throw new IOException("export_stream_unavailable");
                    DocumentExportPolicy.writePayload(job[2], job[1], output, this::isFinishing);
                } catch (IOException failure) {
                    // Messages starting with export_ reach the page unchanged, such as
                    // export_stream_unavailable for a null stream. Any other IOException is
                    // reported as export_write_failed.
                    outcome = failure.getMessage() != null && failure.getMessage().startsWith("export_")
                            ? failure.getMessage() : "export_write_failed";
                }
                String heard = outcome;
                runOnUiThread(() -> call("onExport", JSONObject.quote(job[0]), JSONObject.quote(heard)));
            });
        }
    }

    /**
     * All three page dialogs go to dialogs.show, and the flags distinguish them. A prompt passes
     * its default value with the first flag set, a confirm sets the second flag, and an alert sets
     * neither. The returned value tells the WebView whether the dialog was taken over natively.
     */
    private final class Chrome extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return dialogs.show(MainActivity.this, message, null, result, false, false);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return dialogs.show(MainActivity.this, message, null, result, false, true);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String value, JsPromptResult result) {
            return dialogs.show(MainActivity.this, message, value, result, true, false);
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
            // An earlier chooser still waiting is answered with null before it is replaced.
            if (picked != null) picked.onReceiveValue(null);
            picked = callback;
            accepted = PickedFilePolicy.fromAcceptTypes(params.getAcceptTypes());
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(accepted.pickerBaseMimeType())
                    .putExtra(Intent.EXTRA_MIME_TYPES, accepted.pickerMimeTypes());
            startActivityForResult(intent, PICK);
            // Returning true tells the WebView this callback will be answered, which happens in
            // onActivityResult.
            return true;
        }
    }

    /** The page's calls for export and updates, under the same trust gate as the support bridge. */
    final class Bridge {
        @JavascriptInterface
        public boolean exportDocument(String requestId, String name, String mimeType, String payload) {
            // Refused with no UI shown when the page origin fails, the request id or MIME type is
            // not allowed, or the payload is null. True only means the save dialog is about to
            // open; the outcome arrives later through window.onExport.
            if (!trusted() || !DocumentExportPolicy.isAllowedRequestId(requestId)
                    || !DocumentExportPolicy.isAllowedMime(mimeType) || payload == null)
                return false;
            runOnUiThread(() -> {
                // Assigned on the UI thread, the same thread that reads it in onActivityResult.
                // The title goes through sanitizeFilename; the test shows "My:Chart" as JSON
                // becoming "My_Chart.json".
                export = new String[] {requestId, mimeType, payload};
                startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType(mimeType)
                        .putExtra(Intent.EXTRA_TITLE, DocumentExportPolicy.sanitizeFilename(name, mimeType)), EXPORT);
            });
            return true;
        }

        @JavascriptInterface
        public String updateStatus() {
            // Pages from another origin get an empty JSON object instead of the status.
            return trusted() ? UpdateCoordinator.get(MainActivity.this).status() : "{}";
        }

        @JavascriptInterface
        public boolean updateAction(String action) {
            // Refused without reaching the coordinator when the page fails trusted(); otherwise
            // the coordinator's own answer is returned.
            return trusted() && UpdateCoordinator.get(MainActivity.this).action(action);
        }

        @JavascriptInterface
        public boolean updateInstall() {
            return trusted() && UpdateCoordinator.get(MainActivity.this).install(MainActivity.this);
        }
    }
}
