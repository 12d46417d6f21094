/*
 * Runs the game page in one full-screen WebView, serving it from packaged assets under a fixed
 * https host with its own content policy, and pads it clear of system bars, the keyboard and
 * cutouts. Page scripts reach native code through GameBridge: server URL and vault calls go
 * straight to NativeAccess and return its result, while secure-window and clipboard requests are
 * queued on the UI thread and answered later as 'nativeaccess' events matched by requestId. Back
 * presses are first offered to the page as a cancelable 'nativeback' event.
 */
package ru.zaltavan.rubezh;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    private WebView webView;
    /**
     * Obtained in onCreate; every bridge call for the server URL and the vault is forwarded to it.
     */
    private NativeAccess nativeAccess;
    private static final String START_URL =
        "https://appassets.androidplatform.net/assets/index.html";
    /**
     * Fallback server URL handed to NativeAccess.get.
     */
    private static final String DEFAULT_SERVER = "https://game-server.example:8443";
    /**
     * https requests to this host are answered from the APK assets or with a 404, never fetched
     * from the network.
     */
    private static final String ASSET_HOST = "appassets.androidplatform.net";
    /**
     * Written and read only inside setSensitiveScreen's UI-thread task, so it needs no locking.
     */
    private boolean sensitiveWindowLatched = false;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nativeAccess = NativeAccess.get(this, DEFAULT_SERVER);
        getWindow().setStatusBarColor(Color.rgb(16,27,33));
        getWindow().setNavigationBarColor(Color.rgb(16,27,33));
        // Lets content draw behind the status and navigation bars; the insets listener then pads
        // the frame back inside them. Older releases get the same layout through the system UI
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        webView = new WebView(this);
        webView.setBackgroundColor(Color.rgb(16,27,33));
        final FrameLayout contentArea = new FrameLayout(this);
        contentArea.setBackgroundColor(Color.rgb(16,27,33));
        contentArea.addView(webView, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));
        // Padding goes on the frame around the WebView, so the page never sits under bars, the
        // keyboard or a cutout; returning CONSUMED stops the insets from being dispatched on to
        // the WebView.
        contentArea.setOnApplyWindowInsetsListener((view, rawInsets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                final Insets insets = rawInsets.getInsets(
                    WindowInsets.Type.systemBars() |
                    WindowInsets.Type.ime() |
                    WindowInsets.Type.displayCutout());
                view.setPadding(insets.left, insets.top,
                    insets.right, insets.bottom);
                return WindowInsets.CONSUMED;
            }
            // Before API 30: system window insets, widened by display cutout safe insets.
            int left = rawInsets.getSystemWindowInsetLeft();
            int top = rawInsets.getSystemWindowInsetTop();
            int right = rawInsets.getSystemWindowInsetRight();
            int bottom = rawInsets.getSystemWindowInsetBottom();
            // Cutout data exists only from API 28; each side takes the larger value, e.g. a 24 px
            // status bar under a 32 px cutout pads the top by 32.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                rawInsets.getDisplayCutout() != null) {
                left = Math.max(left, rawInsets.getDisplayCutout().getSafeInsetLeft());
                top = Math.max(top, rawInsets.getDisplayCutout().getSafeInsetTop());
                right = Math.max(right, rawInsets.getDisplayCutout().getSafeInsetRight());
                bottom = Math.max(bottom, rawInsets.getDisplayCutout().getSafeInsetBottom());
            }
            view.setPadding(left, top, right, bottom);
            return rawInsets.consumeSystemWindowInsets();
        });
        setContentView(contentArea);
        // Asks for an insets pass right away so the first layout is already padded.
        contentArea.requestApplyInsets();

        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        // The page comes from an https origin, so a plain-http game server is reachable only with
        // mixed content allowed; any other URL keeps it blocked. setServerUrl recomputes this
        // after a change.
        settings.setMixedContentMode(nativeAccess.getServerUrl().startsWith("http://") ?
            WebSettings.MIXED_CONTENT_ALWAYS_ALLOW :
            WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSafeBrowsingEnabled(true);
        settings.setTextZoom(100);
        // Remote DevTools inspection is turned on only for debuggable builds.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // Exposes GameBridge to page scripts as window.ZaltaVan; its methods are called on a
        // WebView thread, not the UI thread.
        webView.addJavascriptInterface(new GameBridge(), "ZaltaVan");

        webView.setWebViewClient(new WebViewClient() {
            // Returning null lets every request outside the https asset host, such as calls to the
            // game server, load normally. Example: /assets/js/app.js maps to asset js/app.js,
            // served as text/javascript with no-cache, nosniff and the policy below.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view,
                                                                        WebResourceRequest request) {
                Uri uri = request.getUrl();
                if (!"https".equals(uri.getScheme()) ||
                    !ASSET_HOST.equals(uri.getHost())) return null;
                String path = uri.getPath();
                if (path == null || !path.startsWith("/assets/")) return missing();
                String asset = path.substring("/assets/".length());
                // Empty names, parent references, backslashes and NUL bytes get a 404 before
                // AssetManager is asked, keeping lookups inside the assets folder.
                if (asset.isEmpty() || asset.contains("..") ||
                    asset.contains("\\") || asset.indexOf('\0') >= 0) {
                    return missing();
                }
                try {
                    InputStream input = getAssets().open(asset);
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Cache-Control", "no-cache");
                    headers.put("X-Content-Type-Options", "nosniff");
                    // Scripts may come only from the asset origin, while connect-src lets the page
                    // reach any http or https server, since the server URL can be changed at run
                    // time.
                    headers.put("Content-Security-Policy",
                        "default-src 'self' data: blob:; " +
                        "script-src 'self'; style-src 'self' 'unsafe-inline'; " +
                        "connect-src http: https:; img-src 'self' data: blob:; " +
                        "font-src 'self' data:; frame-src 'none'; " +
                        "object-src 'none'; base-uri 'none'");
                    // The opened asset stream becomes the response body; an asset that cannot be
                    // opened falls through to the 404.
                    return new WebResourceResponse(mime(asset), "UTF-8", 200, "OK",
                        headers, input);
                } catch (IOException ignored) {
                    return missing();
                }
            }

            // Returning true cancels the navigation, so every navigation except to the asset index
            // page is dropped and nothing is opened elsewhere.
            @Override public boolean shouldOverrideUrlLoading(WebView view,
                                                              WebResourceRequest request) {
                Uri uri = request.getUrl();
                return !("https".equals(uri.getScheme()) &&
                         ASSET_HOST.equals(uri.getHost()) &&
                         ("/assets/index.html".equals(uri.getPath())));
            }
        });
        webView.loadUrl(START_URL);
    }

    /**
     * Chooses by suffix only; e.g. fonts.woff2 gives font/woff2, and an unlisted suffix falls back
     * to application/octet-stream.
     */
    private static String mime(String path) {
        if (path.endsWith(".html")) return "text/html";
        if (path.endsWith(".js") || path.endsWith(".mjs")) return "text/javascript";
        if (path.endsWith(".css")) return "text/css";
        if (path.endsWith(".json")) return "application/json";
        if (path.endsWith(".svg")) return "image/svg+xml";
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".webp")) return "image/webp";
        if (path.endsWith(".woff2")) return "font/woff2";
        return "application/octet-stream";
    }

    private static WebResourceResponse missing() {
        return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
            new HashMap<>(), new ByteArrayInputStream("Not found".getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Ids are 1 to 80 letters, digits, underscores or hyphens, checked before anything is queued.
     */
    private static boolean validRequestId(String requestId) {
        return requestId != null && requestId.matches("[A-Za-z0-9_-]{1,80}");
    }

    /**
     * Sends an asynchronous bridge result as a 'nativeaccess' CustomEvent whose detail carries
     * type, requestId, ok and, when known, enabled. Does nothing once the activity is finishing or
     * destroyed, after onDestroy has cleared webView.
     */
    private void accessAck(String type, String requestId, boolean ok,
                           Boolean enabled) {
        if (webView == null || isFinishing() || isDestroyed()) return;
        try {
            final JSONObject detail = new JSONObject()
                .put("type", type).put("requestId", requestId).put("ok", ok);
            if (enabled != null) detail.put("enabled", enabled);
            // JSONObject's string form is a JSON literal, which is also a valid JavaScript object
            // expression, so it is spliced straight into the script as detail.
            webView.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('nativeaccess',{detail:" +
                detail + "}))", null);
        } catch (Exception ignored) {
        }
    }

    /**
     * Forwards the activity's pause and resume so the WebView suspends and resumes its own
     * processing with it.
     */
    @Override protected void onPause() { super.onPause(); if (webView != null) webView.onPause(); }
    @Override protected void onResume() { super.onResume(); if (webView != null) webView.onResume(); }

    private final class GameBridge {
        @JavascriptInterface public String getServerUrl() {
            return nativeAccess.getServerUrl();
        }

        /**
         * A rejected URL returns false and leaves settings untouched; an accepted one updates the
         * mixed content mode on the UI thread, since this method runs on a WebView thread.
         */
        @JavascriptInterface public boolean setServerUrl(String url) {
            if (!nativeAccess.setServerUrl(url)) return false;
            runOnUiThread(() -> {
                if (webView != null) {
                    webView.getSettings().setMixedContentMode(
                        nativeAccess.getServerUrl().startsWith("http://") ?
                            WebSettings.MIXED_CONTENT_ALWAYS_ALLOW :
                            WebSettings.MIXED_CONTENT_NEVER_ALLOW);
                }
            });
            return true;
        }

        @JavascriptInterface public String vaultRead(String slot) {
            return nativeAccess.read(slot);
        }

        /**
         * JavaScript numbers arrive as double, which holds revisions exactly up to 2^53 − 1.
         */
        @JavascriptInterface public String vaultCommit(String scope, double revision,
                                                       String fieldsJson) {
            return nativeAccess.commit(scope, revision, fieldsJson);
        }

        @JavascriptInterface public String vaultRandomToken() {
            return nativeAccess.randomToken();
        }

        // FLAG_SECURE stays latched once it was enabled; the resulting state is
        // reported back to the page through accessAck.
        @JavascriptInterface public boolean setSensitiveScreen(boolean enabled,
                                                               String requestId) {
            // Returning true only means the request was queued; the real outcome arrives later
            // through accessAck.
            if (!validRequestId(requestId)) return false;
            runOnUiThread(() -> {
                boolean ok = false;
                Boolean actual = null;
                try {
                    // Example: after an earlier enable latched, enabled=false still gives
                    // wanted=true, the flag stays on, and the page gets ok=true with enabled=true.
                    final boolean wanted = enabled || sensitiveWindowLatched;
                    if (wanted) getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    actual = (getWindow().getAttributes().flags &
                        WindowManager.LayoutParams.FLAG_SECURE) != 0;
                    if (enabled && actual) sensitiveWindowLatched = true;
                    // ok compares the flag read back from the window attributes, so a failed add
                    // or clear reports false; an exception leaves actual null and enabled is
                    // omitted.
                    ok = actual == wanted;
                } catch (Exception ignored) {
                }
                accessAck("sensitiveScreen", requestId, ok, actual);
            });
            return true;
        }

        @JavascriptInterface public boolean copySensitiveText(String text,
                                                              String requestId) {
            // Text must be 1 to 4096 characters; false means nothing was queued.
            if (!validRequestId(requestId) || text == null || text.isEmpty() ||
                text.length() > 4096) return false;
            runOnUiThread(() -> {
                boolean ok = false;
                try {
                    final boolean secure = (getWindow().getAttributes().flags &
                        WindowManager.LayoutParams.FLAG_SECURE) != 0;
                    // Copying happens only while FLAG_SECURE is set on the window, as
                    // setSensitiveScreen does; otherwise nothing is copied and the page gets
                    // ok=false.
                    if (secure) {
                        final ClipboardManager clipboard =
                            (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        final ClipData data = ClipData.newPlainText(
                            "Ключ убежища", text);
                        final PersistableBundle extras = new PersistableBundle();
                        // This extra marks the clip as sensitive, which lets the system hide its
                        // text in clipboard previews on releases that support it.
                        extras.putBoolean(
                            "android.content.extra.IS_SENSITIVE", true);
                        data.getDescription().setExtras(extras);
                        clipboard.setPrimaryClip(data);
                        ok = true;
                    }
                } catch (Exception ignored) {
                }
                accessAck("clipboard", requestId, ok, null);
            });
            return true;
        }
    }

    @Override public void onBackPressed() {
        if (webView == null) { moveTaskToBack(true); return; }
        // The page keeps the back press by calling preventDefault on the cancelable event, making
        // dispatchEvent return false and the result string "false". Any other result, including no
        // listener, sends the task to the background instead of finishing the activity.
        webView.evaluateJavascript(
            "window.dispatchEvent(new CustomEvent('nativeback',{cancelable:true}))",
            result -> {
                if (!"false".equals(result)) moveTaskToBack(true);
            });
    }

    @Override protected void onDestroy() {
        // The interface is removed before destroy, and clearing webView makes later accessAck
        // calls and queued UI tasks skip the WebView.
        if (webView != null) { webView.removeJavascriptInterface("ZaltaVan"); webView.destroy(); webView = null; }
        super.onDestroy();
    }
}
