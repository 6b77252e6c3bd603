package com.fenroro.luckyday;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * Mailbox handoff for support reports.
 *
 * - Validates the shape of the report JSON handed over by the WebView.
 * - Re-checks the trust gate on the Activity UI thread before launching.
 * - Opens only Android's mailto selector; it never sends silently.
 */
public final class SupportReportBridge {
  public static final String RECIPIENT = "report@support-desk.example";
  public static final String PRODUCT = "luckydayapp";

  private final Activity activity;
  private final BooleanSupplier trusted;
  private volatile String requestId = "";
  private volatile String status = "idle";

  public SupportReportBridge(Activity activity, BooleanSupplier trusted) {
    this.activity = activity;
    this.trusted = trusted;
  }

  private boolean allowed() {
    return trusted.getAsBoolean()
        && !activity.isFinishing()
        && !activity.isDestroyed();
  }

  private String result(String id, String value) {
    return "{\"requestId\":" + JSONObject.quote(id)
        + ",\"status\":" + JSONObject.quote(value) + "}";
  }

  @JavascriptInterface
  public String getMetadata(boolean includeDevice) {
    if (!allowed()) return "{}";
    try {
      PackageInfo info = activity.getPackageManager()
          .getPackageInfo(activity.getPackageName(), 0);
      JSONObject json = new JSONObject();
      json.put("productId", PRODUCT);
      json.put("app", activity.getPackageManager()
          .getApplicationLabel(activity.getApplicationInfo()).toString());
      json.put("packageName", info.packageName);
      json.put("versionName", info.versionName);
      json.put("versionCode", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
          ? info.getLongVersionCode() : info.versionCode);
      String channel = "com.fenroro.luckyday.testerdev".equals(info.packageName)
          ? "testerdev"
          : "com.fenroro.luckyday.tester".equals(info.packageName)
          ? "tester"
          : "com.fenroro.luckyday".equals(info.packageName)
          ? "live"
          : "unverified";
      json.put("channel", channel);
      if (includeDevice) {
        JSONObject device = new JSONObject();
        device.put("manufacturer", Build.MANUFACTURER);
        device.put("model", Build.MODEL);
        device.put("android", Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
        PackageInfo webView = WebView.getCurrentWebViewPackage();
        device.put("webView", webView == null
            ? "unavailable"
            : webView.packageName + " " + webView.versionName);
        json.put("device", device);
      }
      return json.toString();
    } catch (Exception ignored) {
      // Metadata is diagnostic only; any failure yields an empty object.
    }
    return "{}";
  }

  public static Intent buildIntent(String raw) throws Exception {
    if (raw == null || raw.length() > 60000) throw new IllegalArgumentException("report_size");
    JSONObject json = new JSONObject(raw);
    if (json.length() != 4
        || !(json.has("requestId") && json.has("recipient")
            && json.has("subject") && json.has("body"))) {
      throw new IllegalArgumentException("report_fields");
    }
    Object rawId = json.get("requestId");
    Object rawRecipient = json.get("recipient");
    Object rawSubject = json.get("subject");
    Object rawBody = json.get("body");
    if (!(rawId instanceof String)
        || !(rawRecipient instanceof String)
        || !(rawSubject instanceof String)
        || !(rawBody instanceof String)) throw new IllegalArgumentException("report_types");
    String id = json.getString("requestId");
    String recipient = json.getString("recipient");
    String subject = json.getString("subject");
    String body = json.getString("body");
    if (!id.matches("r[a-z0-9]{1,60}")
        || !RECIPIENT.equals(recipient)
        || subject.length() < 1
        || subject.length() > 200
        || subject.indexOf('\r') >= 0
        || subject.indexOf('\n') >= 0
        || body.length() < 1
        || body.length() > 24000
        || subject.indexOf('\u0000') >= 0
        || body.indexOf('\u0000') >= 0) {
      throw new IllegalArgumentException("report_invalid");
    }
    return new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", RECIPIENT, null))
        .putExtra(Intent.EXTRA_EMAIL, new String[] {RECIPIENT})
        .putExtra(Intent.EXTRA_SUBJECT, subject)
        .putExtra(Intent.EXTRA_TEXT, body);
  }

  @JavascriptInterface
  public synchronized String openEmail(String raw) {
    if (!allowed()) return result("", "unavailable");
    if ("opening".equals(status)) return result(requestId, "busy");
    final Intent intent;
    final String id;
    try {
      intent = buildIntent(raw);
      id = new JSONObject(raw).getString("requestId");
    } catch (Exception ignored) {
      return result("", "invalid_report");
    }
    requestId = id;
    status = "opening";
    activity.runOnUiThread(() -> {
      // Do not launch if the Activity is no longer trusted or alive by now.
      if (!allowed()) {
        status = "unavailable";
        return;
      }
      try {
        activity.startActivity(intent);
        status = "opened";
      } catch (ActivityNotFoundException missing) {
        status = "no_client";
      } catch (RuntimeException failed) {
        status = "unavailable";
      }
    });
    return result(id, "opening");
  }

  @JavascriptInterface
  public String emailStatus(String raw) {
    if (!allowed() || raw == null || !raw.equals(requestId)) return result("", "unavailable");
    return result(raw, status);
  }

  @JavascriptInterface
  public boolean copyReport(String raw) {
    if (!allowed() || raw == null || raw.length() > 24000) return false;
    try {
      ClipboardManager clipboard = (ClipboardManager)
          activity.getSystemService(Activity.CLIPBOARD_SERVICE);
      if (clipboard == null) return false;
      clipboard.setPrimaryClip(ClipData.newPlainText("LuckyDayApp support report", raw));
      return true;
    } catch (RuntimeException ignored) {
      return false;
    }
  }
}
