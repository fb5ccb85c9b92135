/*
 * Test-scope helpers that start MainActivity under Robolectric and fake connectivity and WebView
 * requests, plus a runnable launch test that prints what the app did. The other tests call start()
 * for a fresh activity, setNetwork to choose connectivity, and request() to build engine-style
 * requests. launch() combines the three: it reads the network and an optional URL from system
 * properties, then reports the initial load and one main-frame interception.
 */
package com.welvarix.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start command, which plays the host's part and launches MainActivity:
 * mvn -q test -Dtest=LaunchApp -Dnetwork=online|unvalidated|offline [-Durl=...]
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        setNetwork(System.getProperty("network", "online"));
        WebView webView = start().getBridge().getWebView();
        String loaded = shadowOf(webView).getLastLoadedUrl();
        System.out.println("Capacitor loaded: " + loaded);
        System.out.println("WebView client: " + shadowOf(webView).getWebViewClient().getClass().getName());
        // Masking with 0xFFFFFF drops the alpha byte, so 0xFF112233 prints as #112233.
        System.out.printf("WebView background: #%06X%n", shadowOf(webView).getBackgroundColor() & 0xFFFFFF);

        // As the WebView engine does for a main-frame load.
        String url = System.getProperty("url", loaded);
        // With no url property, the URL Capacitor first loaded is replayed as a main-frame
        // request.
        WebResourceResponse page = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request(url, true));
        System.out.print("Main-frame load of " + url + ": ");
        if (page == null) {
            System.out.println("no page came back, the load goes on to the network");
        } else {
            ByteArrayOutputStream html = new ByteArrayOutputStream();
            page.getData().transferTo(html);
            // The body is decoded with the response's own encoding, so the printed HTML matches
            // what the engine would read.
            System.out.println(page.getStatusCode() + " " + page.getMimeType() + ", " + page.getEncoding() + "\n" + html.toString(page.getEncoding()));
        }
    }

    /** The device has a WebView, whose version Capacitor checks at start. */
    public static MainActivity start() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.versionName = "120.0.6099.230";
        // Must be set before the activity is built, because the check runs during setup.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup() runs the activity through creation and resume, so the bridge and WebView exist
        // on return.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** online: validated internet; unvalidated: internet without validation; offline: no active network. */
    public static void setNetwork(String state) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        // Internet is always present, and validation is added only for "online". Any state other
        // than "online" or "offline" therefore behaves as unvalidated.
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if ("online".equals(state)) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        // The default network is made active first so getActiveNetwork returns a network to attach
        // the capabilities to. The line after then deactivates it for offline.
        shadowOf(manager).setDefaultNetworkActive(true);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
        shadowOf(manager).setDefaultNetworkActive(!"offline".equals(state));
    }

    /**
     * Only the URL and main-frame flag vary: every request is a GET with no redirect, no gesture
     * and no headers.
     */
    public static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
