/*
 * Registers NativePlayerPlugin before calling super.onCreate, so the plug-in is already listed
 * when BridgeActivity starts its bridge.
 */
package de.galnerio.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

// Launcher activity: Capacitor's web view, with the app's own NativePlayer plug-in registered.
public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(NativePlayerPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
