/*
 * Checks that a started MainActivity has its configured server and error URLs, loads the server
 * URL first, and has the OfflineError plugin registered with its WebView settings in place.
 */
package com.welvarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.webkit.WebView;

import com.capacitorjs.plugins.offlineerror.OfflineAwareWebViewClient;
import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsTheConfiguredServerUrl() {
        Bridge bridge = LaunchApp.start().getBridge();

        assertEquals("https://app.welvarix.com", bridge.getServerUrl());
        // The error URL is a local page, separate from the offline HTML the client serves itself.
        assertEquals("http://localhost/offline.html", bridge.getErrorUrl());
        assertEquals(bridge.getServerUrl(), shadowOf(bridge.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void offlineErrorPluginLoadsFromThePluginList() {
        Bridge bridge = LaunchApp.start().getBridge();
        WebView webView = bridge.getWebView();

        // Besides registration, the WebView must carry the configured background color and the
        // offline-aware client in place of the default one.
        assertNotNull(bridge.getPlugin("OfflineError"));
        assertEquals(Color.parseColor("#EEF1F9"), shadowOf(webView).getBackgroundColor());
        assertTrue(shadowOf(webView).getWebViewClient() instanceof OfflineAwareWebViewClient);
    }
}
