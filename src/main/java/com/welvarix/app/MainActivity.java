/*
 * Runs the app as a plain Capacitor bridge activity with no added behavior.
 */
package com.welvarix.app;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {}
