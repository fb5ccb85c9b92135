/*
 * On load, tints the bridge's WebView background and installs the offline-aware client in place of
 * the bridge's own client for all later page loads.
 */
package com.capacitorjs.plugins.offlineerror;

import android.graphics.Color;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "OfflineError")
public class OfflineErrorPlugin extends Plugin {

    @Override
    public void load() {
        bridge.getWebView().setBackgroundColor(Color.parseColor("#EEF1F9"));
        bridge.setWebViewClient(new OfflineAwareWebViewClient(bridge));
    }
}
