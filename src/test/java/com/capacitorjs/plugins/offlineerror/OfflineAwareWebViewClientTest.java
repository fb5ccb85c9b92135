/*
 * Tests the WebViewClient that the launched app installs on its WebView, under simulated online,
 * unvalidated and offline connectivity. Each test starts a fresh activity, sets the network
 * through LaunchApp.setNetwork, and then calls the client's callbacks directly, as the engine
 * would. It then checks either the WebResourceResponse that comes back or the last
 * loadDataWithBaseURL call recorded by the Robolectric shadow. The client reads connectivity at
 * call time, so setNetwork must come before the callbacks, and a test may switch it partway
 * through.
 */
package com.capacitorjs.plugins.offlineerror;

import static com.welvarix.app.LaunchApp.request;
import static com.welvarix.app.LaunchApp.setNetwork;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welvarix.app.LaunchApp;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL;

@RunWith(RobolectricTestRunner.class)
public class OfflineAwareWebViewClientTest {

    private static final String SERVER = "https://app.welvarix.com";
    /**
     * Tests expect this tag right after <head> in the offline HTML, and its href as the base URL
     * of the data load.
     */
    private static final String BASE_TAG = "<base href=\"http://localhost/\">";

    private WebView webView;
    private WebViewClient client;

    @Before
    public void launch() {
        // A new activity per test keeps the client's "page already shown" state from carrying over
        // between tests.
        webView = LaunchApp.start().getBridge().getWebView();
        // The client is taken from the shadow, so it is the instance actually registered on the
        // WebView.
        client = shadowOf(webView).getWebViewClient();
    }

    /**
     * A null result means the client leaves the main-frame load to the network.
     */
    private WebResourceResponse mainFrame(String url) {
        return client.shouldInterceptRequest(webView, request(url, true));
    }

    /**
     * Returns null until the client has called loadDataWithBaseURL, and several tests rely on
     * that.
     */
    private LoadDataWithBaseURL shown() {
        return shadowOf(webView).getLastLoadDataWithBaseURL();
    }

    @Test
    public void offlineServerPageIsAnsweredWithTheOfflinePage() throws Exception {
        setNetwork("offline");
        WebResourceResponse page = mainFrame(SERVER + "/account");
        ByteArrayOutputStream html = new ByteArrayOutputStream();
        page.getData().transferTo(html);

        assertEquals(200, page.getStatusCode());
        // Joining MIME type and encoding checks both in one assert: "text/html" and "utf-8".
        assertEquals("text/html utf-8", page.getMimeType() + " " + page.getEncoding());
        assertTrue(html.toString("UTF-8").contains("<head>" + BASE_TAG));
        // Subresources are never replaced, even offline: only main-frame loads get the offline
        // page.
        assertNull(client.shouldInterceptRequest(webView, request(SERVER + "/app.js", false)));
    }

    @Test
    public void offlineNavigationShowsTheOfflinePageOnce() {
        setNetwork("offline");
        // True cancels the navigation, and the offline page is loaded in its place.
        assertTrue(client.shouldOverrideUrlLoading(webView, request(SERVER + "/a", true)));
        LoadDataWithBaseURL first = shown();

        assertEquals("http://localhost/", first.baseUrl);
        assertTrue(first.data.contains(BASE_TAG));
        // The engine reports the data load under its base URL.
        client.onPageStarted(webView, first.baseUrl, null);
        client.onPageFinished(webView, first.baseUrl);
        // The navigation is still cancelled, but the same recorded load at the end shows no second
        // loadDataWithBaseURL while the page is up.
        assertTrue(client.shouldOverrideUrlLoading(webView, SERVER + "/b"));
        client.onPageStarted(webView, SERVER + "/c", null);
        assertSame(first, shown());
    }

    @Test
    public void eachNavigationCallbackShowsThePageWhenNotShowing() {
        setNetwork("offline");
        client.onPageStarted(webView, SERVER, null);
        LoadDataWithBaseURL first = shown();
        // Cancelled again without a reload, because the page-start callback above already showed
        // the page.
        assertTrue(client.shouldOverrideUrlLoading(webView, request(SERVER, true)));
        assertSame(first, shown());
        // A page start for a different URL clears the showing state, so the next server navigation
        // loads the page again.
        client.onPageStarted(webView, "http://localhost/other.html", null);

        // Guards against first being null, which would make the assertNotSame below pass for the
        // wrong reason.
        assertNotNull(first);
        assertTrue(client.shouldOverrideUrlLoading(webView, SERVER));
        assertNotSame(first, shown());
    }

    @Test
    public void offlineMainFrameErrorShowsTheOfflinePage() {
        setNetwork("offline");
        client.onReceivedError(webView, request(SERVER, true), null);

        assertEquals("http://localhost/", shown().baseUrl);
    }

    @Test
    public void onlyErrorsOfThePageShowIt() {
        setNetwork("offline");
        // Subresource errors and HTTP errors, even for the main frame, must all leave nothing
        // loaded.
        client.onReceivedError(webView, request(SERVER + "/app.js", false), null);
        client.onReceivedError(webView, -2, "host lookup", SERVER + "/app.js");
        client.onReceivedHttpError(webView, request(SERVER, true), null);
        assertNull(shown());

        // The older four-argument callback counts as a page error when its URL is the server's.
        client.onReceivedError(webView, -2, "host lookup", SERVER);
        assertNotNull(shown());
    }

    @Test
    public void olderErrorCallbackShowsThePageForANullUrl() {
        setNetwork("offline");
        // A null failing URL is treated as a page error, not skipped.
        client.onReceivedError(webView, -2, "host lookup", null);

        assertNotNull(shown());
    }

    @Test
    public void onlineRequestsGoOnToCapacitorsClient() {
        // Online, every callback returns the pass-through values (null, false) and nothing is
        // loaded.
        setNetwork("online");
        client.onReceivedError(webView, request(SERVER, true), null);
        client.onReceivedError(webView, -2, "host lookup", SERVER);

        assertNull(mainFrame(SERVER));
        assertFalse(client.shouldOverrideUrlLoading(webView, request(SERVER, true)));
        assertFalse(client.shouldOverrideUrlLoading(webView, SERVER));
        assertNull(shown());
    }

    @Test
    public void anotherPageStartClearsTheOfflineFlag() {
        setNetwork("offline");
        client.onReceivedError(webView, request(SERVER, true), null);
        LoadDataWithBaseURL first = shown();
        // A repeated error while the page is shown does not load it again.
        client.onReceivedError(webView, request(SERVER, true), null);
        assertSame(first, shown());

        setNetwork("online");
        // A page start for another server URL, made while online, resets the state, so the next
        // offline error loads a new page.
        client.onPageStarted(webView, SERVER + "/home", null);
        setNetwork("offline");
        client.onReceivedError(webView, request(SERVER, true), null);
        assertNotSame(first, shown());
    }

    @Test
    public void onlyTheServersHostIsBlocked() {
        setNetwork("offline");
        client.onPageStarted(webView, "about:blank", null);

        assertNull(shown());
        // The host comparison ignores case, so the upper-case form of the server URL is still
        // intercepted.
        assertNotNull(mainFrame("HTTPS://APP.WELVARIX.COM/"));
        // Local, loopback and unrelated hosts pass through even offline.
        assertNull(mainFrame("http://localhost/index.html"));
        assertNull(mainFrame("http://127.0.0.1/index.html"));
        assertNull(mainFrame("https://example.org/"));
    }

    @Test
    public void internetWithoutValidationCountsAsOffline() {
        // Internet capability without validation is enough to trigger the offline page.
        setNetwork("unvalidated");

        assertNotNull(mainFrame(SERVER));
    }
}
