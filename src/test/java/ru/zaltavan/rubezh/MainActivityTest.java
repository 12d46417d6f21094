package ru.zaltavan.rubezh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String INDEX = "https://appassets.androidplatform.net/assets/index.html";

    static WebView webView(MainActivity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        return (WebView) ((FrameLayout) content.getChildAt(0)).getChildAt(0);
    }

    /** Calls a method of the page's `ZaltaVan` bridge as the WebView would. */
    static Object bridge(MainActivity activity, String name, Object... args) throws Exception {
        Object bridge = org.robolectric.Shadows.shadowOf(webView(activity)).getJavascriptInterface("ZaltaVan");
        for (Method method : bridge.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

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

    @Test public void startLoadsTheBundledIndexWithScriptsOnAndFileAccessOff() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView view = webView(activity);
        assertEquals(INDEX, org.robolectric.Shadows.shadowOf(view).getLastLoadedUrl());
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertFalse(view.getSettings().getAllowFileAccess());
        assertFalse(view.getSettings().getAllowContentAccess());
    }

    @Test public void bundledPageIsServedFromThePackageAndOnlyFromThere() throws Exception {
        WebView view = webView(Robolectric.buildActivity(MainActivity.class).setup().get());
        WebViewClient client = org.robolectric.Shadows.shadowOf(view).getWebViewClient();

        WebResourceResponse page = client.shouldInterceptRequest(view, request(INDEX));
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        assertTrue(page.getResponseHeaders().get("Content-Security-Policy").contains("script-src 'self'"));
        assertEquals("nosniff", page.getResponseHeaders().get("X-Content-Type-Options"));
        try (InputStream body = page.getData()) {
            assertTrue(new String(body.readAllBytes(), StandardCharsets.UTF_8).contains("Рубеж"));
        }

        assertEquals(404, client.shouldInterceptRequest(view,
            request("https://appassets.androidplatform.net/assets/missing.html")).getStatusCode());
        assertEquals(404, client.shouldInterceptRequest(view,
            request("https://appassets.androidplatform.net/assets/a/%2E%2E/index.html")).getStatusCode());
        assertEquals(404, client.shouldInterceptRequest(view,
            request("https://appassets.androidplatform.net/other/index.html")).getStatusCode());
        assertNull(client.shouldInterceptRequest(view, request("https://game-server.example/index.html")));
    }

    @Test public void navigationIsLockedToTheIndexPage() {
        WebView view = webView(Robolectric.buildActivity(MainActivity.class).setup().get());
        WebViewClient client = org.robolectric.Shadows.shadowOf(view).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(view, request(INDEX)));
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://game-server.example:8443/")));
        assertTrue(client.shouldOverrideUrlLoading(view,
            request("https://appassets.androidplatform.net/assets/other.html")));
    }
}
