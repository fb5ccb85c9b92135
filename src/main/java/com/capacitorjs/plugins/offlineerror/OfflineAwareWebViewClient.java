/*
 * Replaces navigation to the configured remote server with a bundled offline page whenever the
 * device has no validated internet connection. Main-frame requests are answered in place with a
 * synthetic 200 response built from the asset. Navigation, page-start and main-frame error
 * callbacks instead stop the WebView and load the same HTML as data. Both paths inject a base tag
 * pointing at the error URL's folder, so the page's relative links resolve there. The
 * showingOfflinePage flag is shared by these callbacks: it keeps the page from loading again while
 * it is up, and it is recomputed from the URL on each page start and finish. Connectivity is
 * queried again on every check, so blocking ends at the first check after a validated network
 * returns.
 */
package com.capacitorjs.plugins.offlineerror;

import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

public class OfflineAwareWebViewClient extends BridgeWebViewClient {

    private static final String OFFLINE_ASSET = "public/offline.html";

    private final Bridge bridge;
    /**
     * True while the offline page is shown or being served; it is checked before each
     * showOfflinePage call so the page is not reloaded over itself.
     */
    private boolean showingOfflinePage = false;

    public OfflineAwareWebViewClient(Bridge bridge) {
        super(bridge);
        this.bridge = bridge;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // While offline, serve the offline page for main-frame requests to the remote server URL.
        if (request != null && request.isForMainFrame()) {
            String url = request.getUrl().toString();

            if (shouldBlockRemoteRequest(url)) {
                WebResourceResponse response = buildOfflinePageResponse();
                if (response != null) {
                    // Marking the page as shown here keeps the navigation and page-start hooks
                    // from loading it a second time for the same URL.
                    showingOfflinePage = true;
                    return response;
                }
            }
        }

        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (request != null) {
            String url = request.getUrl().toString();

            if (shouldBlockRemoteRequest(url)) {
                if (!showingOfflinePage) {
                    showOfflinePage(view);
                }

                // Navigation is cancelled even when the offline page is already shown, so the
                // remote URL is not loaded while offline.
                return true;
            }
        }

        return super.shouldOverrideUrlLoading(view, request);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (shouldBlockRemoteRequest(url)) {
            if (!showingOfflinePage) {
                showOfflinePage(view);
            }

            return true;
        }

        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (shouldBlockRemoteRequest(url)) {
            if (!showingOfflinePage) {
                showOfflinePage(view);
            }

            // Returns before super, so the bridge is not told that a blocked page started.
            return;
        }

        // Any other page clears the flag unless it is the local offline page, so a later loss of
        // connection can show the page again.
        showingOfflinePage = isLocalOfflineUrl(url);
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        showingOfflinePage = isLocalOfflineUrl(url);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Catch errors reported via the newer API for main-frame resources.
        if (request != null && request.isForMainFrame()) {
            if (!isOnline() && !showingOfflinePage) {
                showOfflinePage(view);
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (showingOfflinePage) {
            return;
        }

        if (isOnline()) {
            return;
        }

        String current = view.getUrl();
        // Only a failure of the page currently shown triggers the offline page; a failing resource
        // with a different URL is ignored, and a null on either side still counts as a match.
        if (failingUrl != null && current != null && !failingUrl.equals(current)) {
            return;
        }

        showOfflinePage(view);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // HTTP error statuses are intentionally ignored.
    }

    private boolean shouldBlockRemoteRequest(String url) {
        return !isOnline() && isRemoteServerUrl(url);
    }

    private WebResourceResponse buildOfflinePageResponse() {
        String errorUrl = bridge.getErrorUrl();
        if (errorUrl == null) return null;

        try {
            // Keeps everything up to and including the last slash, so a/b/offline.html gives a/b/,
            // and a URL without a slash gives an empty string.
            String baseHref = errorUrl.substring(0, errorUrl.lastIndexOf('/') + 1);
            String html = injectBaseHref(readAsset(OFFLINE_ASSET), baseHref);

            InputStream in = new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8));

            return new WebResourceResponse(
                    "text/html",
                    "utf-8",
                    200,
                    "OK",
                    Collections.singletonMap("Content-Type", "text/html; charset=utf-8"),
                    in
            );
        } catch (IOException ex) {
            // A null result lets shouldInterceptRequest fall back to the normal bridge handling.
            return null;
        }
    }

    private void showOfflinePage(WebView view) {
        String errorUrl = bridge.getErrorUrl();
        if (errorUrl == null) return;

        // Set before loading so that callbacks fired by this load already see the page as shown.
        showingOfflinePage = true;
        view.stopLoading();

        try {
            String baseHref = errorUrl.substring(0, errorUrl.lastIndexOf('/') + 1);
            String html = injectBaseHref(readAsset(OFFLINE_ASSET), baseHref);
            view.loadDataWithBaseURL(baseHref, html, "text/html", "UTF-8", null);
        } catch (IOException ex) {
            // If the asset cannot be read, the error URL itself is loaded, without the injected
            // base tag.
            view.loadUrl(errorUrl);
        }
    }

    private String injectBaseHref(String html, String baseHref) {
        // Any occurrence of the text <base, even outside the head, leaves the HTML untouched.
        if (html.contains("<base")) {
            return html;
        }

        String baseTag = "<base href=\"" + baseHref + "\">";
        int headIndex = html.indexOf("<head>");
        if (headIndex >= 0) {
            int insertAt = headIndex + "<head>".length();
            return html.substring(0, insertAt) + baseTag + html.substring(insertAt);
        }

        int headWithAttrs = html.indexOf("<head ");
        if (headWithAttrs >= 0) {
            // For a head with attributes such as <head lang="en">, the tag goes right after the
            // first > that follows it.
            int insertAt = html.indexOf('>', headWithAttrs);
            if (insertAt >= 0) {
                return html.substring(0, insertAt + 1) + baseTag + html.substring(insertAt + 1);
            }
        }

        // Without a recognizable head element, the tag is prepended to the whole document.
        return baseTag + html;
    }

    private String readAsset(String asset) throws IOException {
        InputStream input = bridge.getContext().getAssets().open(asset);
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        byte[] buffer = new byte[4096];
        int count;
        while ((count = input.read(buffer)) != -1) {
            output.write(buffer, 0, count);
        }

        input.close();
        return output.toString(StandardCharsets.UTF_8.name());
    }

    private boolean isLocalOfflineUrl(String url) {
        if (url == null) return false;

        String errorUrl = bridge.getErrorUrl();
        if (errorUrl == null) return false;

        // Any URL containing "offline.html" also counts, whatever its host, and so does the folder
        // URL that the WebView reports for the page loaded as data.
        return url.startsWith(errorUrl) || url.contains("offline.html")
                || url.equals(errorUrl.substring(0, errorUrl.lastIndexOf('/') + 1));
    }

    private boolean isRemoteServerUrl(String url) {
        if (url == null || url.isEmpty()) {
            return false;
        }

        Uri requestUri = Uri.parse(url);
        String host = requestUri.getHost();
        if (host == null) {
            return false;
        }

        // Always allow local Capacitor/webview hosts.
        if (host.equals(bridge.getHost()) || "localhost".equals(host) || "127.0.0.1".equals(host)) {
            return false;
        }

        String serverUrl = bridge.getServerUrl();
        if (serverUrl == null) {
            return false;
        }

        String serverHost = Uri.parse(serverUrl).getHost();
        // Hosts are compared case-insensitively here, unlike the local-host checks above; a server
        // URL without a host yields null and matches nothing.
        return host.equalsIgnoreCase(serverHost);
    }

    private boolean isOnline() {
        ConnectivityManager connectivityManager = (ConnectivityManager) bridge.getContext()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            // Without a connectivity service the device is assumed online, so nothing is blocked.
            return true;
        }

        Network network = connectivityManager.getActiveNetwork();
        if (network == null) {
            return false;
        }

        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
        if (capabilities == null) {
            return false;
        }

        // A network that is connected but not validated, such as one behind a captive portal,
        // counts as offline.
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }
}
