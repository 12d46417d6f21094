/*
 * Robolectric tests for MainActivity: the WebView settings at start, how its WebViewClient serves
 * and blocks URLs, and the `ZaltaVan` JavaScript bridge that stores the server origin, protects
 * the screen and copies sensitive text. Results that the activity sends to the page are read back
 * by parsing the last script it evaluated. The back button and the activity lifecycle are checked
 * through the shadow WebView. VaultTest reuses start and bridge from here.
 */
package ru.zaltavan.rubezh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String INDEX = "https://appassets.androidplatform.net/assets/index.html";

    /** Starts the launcher activity with a fresh NativeAccess, which otherwise outlives a test. */
    static ActivityController<MainActivity> start() throws Exception {
        // The field is static, so passing null as the target on set clears it for the whole class.
        Field instance = NativeAccess.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // setup() drives the activity through create, start and resume, so the WebView exists and
        // has loaded its page when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Assumes the content view's first child is a FrameLayout whose first child is the WebView; a
     * different layout makes these casts fail.
     */
    static WebView webView(MainActivity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        return (WebView) ((FrameLayout) content.getChildAt(0)).getChildAt(0);
    }

    /** Calls a method of the page's `ZaltaVan` bridge as the WebView would. */
    static Object bridge(MainActivity activity, String name, Object... args) throws Exception {
        // Takes the object registered under the name `ZaltaVan` and calls its first declared
        // method with a matching name, whatever its parameters; args must fit that method, such as
        // a Boolean for a boolean parameter.
        Object bridge = shadowOf(webView(activity)).getJavascriptInterface("ZaltaVan");
        for (Method method : bridge.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                // Needed because the bridge's class or method may not be public.
                method.setAccessible(true);
                return method.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * A bare main-frame GET with no headers, no gesture and no redirect, enough for the client
     * callbacks tested here.
     */
    private static WebResourceRequest request(String url) {
        Uri uri = Uri.parse(url);
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return uri; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** The detail of the last event that the activity sent to the page. */
    private static JSONObject accessEvent(MainActivity activity) throws Exception {
        // The last script looks like window.dispatchEvent(new
        // CustomEvent('nativeaccess',{detail:{...}})); dropping the prefix and the final three
        // characters "}))" leaves just the detail object "{...}".
        String prefix = "window.dispatchEvent(new CustomEvent('nativeaccess',{detail:";
        String script = shadowOf(webView(activity)).getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith(prefix) && script.endsWith("}))"));
        return new JSONObject(script.substring(prefix.length(), script.length() - 3));
    }

    private static boolean secure(MainActivity activity) {
        // Checks the FLAG_SECURE bit in the window's flags.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    @Test public void startLoadsTheBundledIndexWithScriptsOnAndFileAccessOff() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("ru.zaltavan.rubezh");
        // The package's launcher intent must resolve to MainActivity.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = start().get();
        WebView view = webView(activity);
        assertEquals(INDEX, shadowOf(view).getLastLoadedUrl());
        assertTrue(view.getSettings().getJavaScriptEnabled());
        // The page gets JavaScript but neither file: nor content: URLs.
        assertFalse(view.getSettings().getAllowFileAccess());
        assertFalse(view.getSettings().getAllowContentAccess());
    }

    @Test public void bundledPageIsServedFromThePackageAndOnlyFromThere() throws Exception {
        WebView view = webView(start().get());
        WebViewClient client = shadowOf(view).getWebViewClient();

        // The index is expected as a 200 text/html response with a Content-Security-Policy that
        // limits scripts to 'self' and with nosniff.
        WebResourceResponse page = client.shouldInterceptRequest(view, request(INDEX));
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        assertTrue(page.getResponseHeaders().get("Content-Security-Policy").contains("script-src 'self'"));
        assertEquals("nosniff", page.getResponseHeaders().get("X-Content-Type-Options"));
        try (InputStream body = page.getData()) {
            // The body is checked for a word of the bundled page's text.
            assertTrue(new String(body.readAllBytes(), StandardCharsets.UTF_8).contains("Рубеж"));
        }

        assertEquals(404, client.shouldInterceptRequest(view,
            request("https://appassets.androidplatform.net/assets/missing.html")).getStatusCode());
        // %2E%2E decodes to "..", so this path would climb out of /assets/a/ to index.html; it
        // must still give 404.
        assertEquals(404, client.shouldInterceptRequest(view,
            request("https://appassets.androidplatform.net/assets/a/%2E%2E/index.html")).getStatusCode());
        assertEquals(404, client.shouldInterceptRequest(view,
            request("https://appassets.androidplatform.net/other/index.html")).getStatusCode());
        // A null response from shouldInterceptRequest lets the WebView load the URL itself, so
        // other hosts are not served from the package.
        assertNull(client.shouldInterceptRequest(view, request("https://game-server.example/index.html")));
    }

    @Test public void navigationIsLockedToTheIndexPage() throws Exception {
        WebView view = webView(start().get());
        WebViewClient client = shadowOf(view).getWebViewClient();
        // false lets the WebView load the index; true blocks the load, and that is expected for
        // the game server and for any other asset page.
        assertFalse(client.shouldOverrideUrlLoading(view, request(INDEX)));
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://game-server.example:8443/")));
        assertTrue(client.shouldOverrideUrlLoading(view,
            request("https://appassets.androidplatform.net/assets/other.html")));
    }

    /**
     * Mixed content starts at NEVER_ALLOW.
     */
    @Test public void serverOriginIsStoredCanonicalAndSetsMixedContent() throws Exception {
        MainActivity activity = start().get();
        WebSettings settings = webView(activity).getSettings();
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());

        assertTrue((Boolean) bridge(activity, "setServerUrl", "HTTP://Game.Example:80/play"));
        assertEquals("http://game.example", bridge(activity, "getServerUrl"));
        // The canonical origin is kept in the "rubezh" preferences under "serverUrl".
        assertEquals("http://game.example", activity.getSharedPreferences("rubezh", Context.MODE_PRIVATE)
            .getString("serverUrl", null));
        // Once an http origin is stored, mixed content is switched to ALWAYS_ALLOW.
        assertEquals(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW, settings.getMixedContentMode());

        // Rejected input returns false and leaves the stored origin as it was.
        assertFalse((Boolean) bridge(activity, "setServerUrl", "ftp://game.example"));
        assertFalse((Boolean) bridge(activity, "setServerUrl", ""));
        assertEquals("http://game.example", bridge(activity, "getServerUrl"));
    }

    @Test public void unusableStoredServerReadsAsEmpty() throws Exception {
        // Writes an origin with user info straight into preferences, which the bridge's own check
        // would not accept.
        RuntimeEnvironment.getApplication().getSharedPreferences("rubezh", Context.MODE_PRIVATE)
            .edit().putString("serverUrl", "https://user@game.example").commit();
        MainActivity activity = start().get();
        assertEquals("", bridge(activity, "getServerUrl"));
        // The vault refuses to read when no usable origin is stored.
        assertEquals("INVALID_SERVER", new JSONObject((String) bridge(activity, "vaultRead", "meta"))
            .getString("error"));
    }

    @Test public void protectedScreenLatchesOnAndReportsToThePage() throws Exception {
        MainActivity activity = start().get();
        // Each call reports to the page with an event carrying the given request id.
        assertTrue((Boolean) bridge(activity, "setSensitiveScreen", true, "screen-1"));
        assertTrue(secure(activity));
        JSONObject event = accessEvent(activity);
        assertEquals("sensitiveScreen", event.getString("type"));
        assertEquals("screen-1", event.getString("requestId"));
        assertTrue(event.getBoolean("ok") && event.getBoolean("enabled"));

        // Turning protection off is accepted and reported, but FLAG_SECURE stays on and the event
        // still says enabled.
        assertTrue((Boolean) bridge(activity, "setSensitiveScreen", false, "screen-2"));
        assertTrue(secure(activity));
        assertTrue(accessEvent(activity).getBoolean("enabled"));

        // A request id with a quote and parenthesis is refused, and such ids end up in the
        // evaluated script.
        assertFalse((Boolean) bridge(activity, "setSensitiveScreen", true, "bad id');"));
    }

    @Test public void sensitiveCopyOnlyFromAProtectedScreen() throws Exception {
        MainActivity activity = start().get();
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        // Before the screen is protected the call still returns true, but the event reports ok
        // false and nothing reaches the clipboard.
        assertTrue((Boolean) bridge(activity, "copySensitiveText", "secret-key", "copy-1"));
        assertFalse(accessEvent(activity).getBoolean("ok"));
        assertFalse(clipboard.hasPrimaryClip());

        bridge(activity, "setSensitiveScreen", true, "screen-1");
        assertTrue((Boolean) bridge(activity, "copySensitiveText", "secret-key", "copy-2"));
        JSONObject event = accessEvent(activity);
        assertEquals("clipboard", event.getString("type"));
        assertTrue(event.getBoolean("ok"));
        ClipData clip = clipboard.getPrimaryClip();
        assertEquals("secret-key", clip.getItemAt(0).getText().toString());
        // The clip carries the IS_SENSITIVE extra in its description.
        assertTrue(clip.getDescription().getExtras().getBoolean("android.content.extra.IS_SENSITIVE"));

        // Empty text is refused outright.
        assertFalse((Boolean) bridge(activity, "copySensitiveText", "", "copy-3"));
    }

    @Test public void backGoesToTheBackgroundUnlessThePageCancels() throws Exception {
        MainActivity activity = start().get();
        ShadowWebView view = shadowOf(webView(activity));
        // Back dispatches a cancelable nativeback event and waits for the result of dispatchEvent.
        activity.onBackPressed();
        assertTrue(view.getLastEvaluatedJavascript().contains("new CustomEvent('nativeback',{cancelable:true})"));
        // dispatchEvent gives false when the page called preventDefault, so "false" keeps the task
        // in front and "true" moves it to the back.
        view.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        view.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test public void lifecyclePassesToTheWebViewAndDestroyRemovesTheBridge() throws Exception {
        ActivityController<MainActivity> controller = start();
        ShadowWebView view = shadowOf(webView(controller.get()));
        controller.pause();
        assertTrue(view.wasOnPauseCalled());
        // Destroying the activity must remove the bridge interface and destroy the WebView.
        controller.stop().destroy();
        assertNull(view.getJavascriptInterface("ZaltaVan"));
        assertTrue(view.wasDestroyCalled());
    }
}
