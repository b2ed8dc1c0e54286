/*
 * Base class for the app tests. Before each test it starts MainActivity under Robolectric, and
 * after each test it tears it down. It sends JSON calls into Capacitor's androidBridge interface
 * and reads the replies back from the scripts that the shadowed WebView records. play and closed
 * are used as a pair. play hands the started Intent to a real PlayerActivity. closed returns that
 * screen's result to MainActivity and reads the answer to the play call. waitFor advances the main
 * looper in small steps and sleeps between them, so background threads can keep up. advance and
 * advanceUntil move virtual time the way a waiting user would.
 */
package de.galnerio.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Test host: MainActivity started as the launcher starts it, under Robolectric, and a JavaScript
 * caller that talks to the NativePlayer plug-in through Capacitor's bridge.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.ShadowServiceWorkerController.class, AppHost.RecordingWebView.class})
public abstract class AppHost {

    /** Robolectric has no ServiceWorkerController, which Capacitor's Bridge asks for at start. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // A new no-op controller on every call: the client is dropped and the settings are
            // null.
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /**
     * Keeps every script that the bridge evaluates, so answers and events are read in order, and
     * sizes the web view as a device does (Robolectric's leaves it 0 x 0).
     */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Every evaluated script, in call order; answers() scans it from the start each time.
         */
        final List<String> scripts = new ArrayList<>();
        @RealObject WebView real;

        @Implementation
        protected void onMeasure(int widthSpec, int heightSpec) {
            // setMeasuredDimension is protected final, so it is called by reflection.
            // getDefaultSize with a minimum of 0 returns the spec size for EXACTLY and AT_MOST,
            // and 0 for UNSPECIFIED. The web view therefore takes the size its parent offers.
            ReflectionHelpers.callInstanceMethod(View.class, real, "setMeasuredDimension",
                    ClassParameter.from(int.class, View.getDefaultSize(0, widthSpec)),
                    ClassParameter.from(int.class, View.getDefaultSize(0, heightSpec)));
        }

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            // Stores the bounds directly, so getWidth() reports the laid-out width that
            // PreviewPlayerTest waits for. Returning true reports the frame as changed.
            real.setLeft(left);
            real.setTop(top);
            real.setRight(right);
            real.setBottom(bottom);
            return true;
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Delegates after recording, so ShadowWebView's own bookkeeping still sees the script.
            super.evaluateJavascript(script, callback);
        }
    }

    protected ActivityController<MainActivity> app;
    protected MainActivity main;
    protected WebView webView;
    protected String playCall;
    protected Intent playIntent;
    // Per-instance counter that numbers the sends 1, 2, 3, and so on. JUnit creates a fresh
    // instance for each test, so every test starts again at 1.
    private int callbackId;

    @Before
    public void startApp() {
        // Reports an installed WebView package before the activity is built, because the bridge
        // starts during setup().
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup() drives the activity through create, start, resume and making it visible.
        app = Robolectric.buildActivity(MainActivity.class).setup();
        main = app.get();
        webView = main.getBridge().getWebView();
    }

    @After
    public void stopApp() {
        // Some tests destroy the activity themselves, so teardown runs only if it is still alive.
        if (!main.isDestroyed()) app.pause().stop().destroy();
    }

    /** Sends a JS call to NativePlayer and returns its callback id. */
    protected String send(String method, String options) {
        // The id is a string, because answers() compares it with the callbackId string in each
        // reply.
        String id = String.valueOf(++callbackId);
        MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        // The message is built by concatenation: method is inserted as it is, and options must
        // already be valid JSON text. The call does not wait for a reply.
        bridge.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"NativePlayer\","
                + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** Calls NativePlayer as JS does and waits for its answer (Capacitor's fromNative message). */
    protected JSONObject call(String method, String options) {
        String id = send(method, options);
        // Up to 10 s of real time; only the first reply is returned, which is the single answer a
        // plain call receives.
        waitFor(() -> !answers(id).isEmpty(), 10_000);
        return answers(id).get(0);
    }

    /** Every answer that reached JS for one callback id: one for a call, one an event for a listener. */
    protected List<JSONObject> answers(String id) {
        List<JSONObject> out = new ArrayList<>();
        RecordingWebView shadow = Shadow.extract(webView);
        for (String script : new ArrayList<>(shadow.scripts)) {
            // Only reply scripts count; other evaluated scripts are skipped.
            if (!script.startsWith("window.Capacitor.fromNative(")) continue;
            try {
                // The prefix "window.Capacitor.fromNative(" is 28 characters long, so the JSON
                // runs from index 28 up to the last closing parenthesis.
                JSONObject msg = new JSONObject(script.substring(28, script.lastIndexOf(')')));
                if (id.equals(msg.optString("callbackId"))) out.add(msg);
            } catch (Exception e) {
                // A reply that does not parse fails the test and shows the script.
                throw new AssertionError(script, e);
            }
        }
        return out;
    }

    /** Lets app time pass at a few times the pace of real time (plug-in threads, network) until done. */
    protected static void waitFor(BooleanSupplier done, long realMs) {
        // The deadline is wall-clock time, not the looper's virtual time.
        long end = System.currentTimeMillis() + realMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            // 20 ms of virtual time for each 5 ms of real sleep lets app time run about four times
            // faster than real time. The sleep gives plug-in and network threads a chance to post
            // their work.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Lets app time pass in steps, as a user waits. */
    protected static void advance(long ms) {
        // Moves in 100 ms steps, rounded up: advance(250) runs three steps, which is 300 ms.
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            try { Thread.sleep(2); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** JS calls play(options): the started Intent is handed to a real PlayerActivity. */
    protected ActivityController<PlayerActivity> play(String options) {
        playCall = send("play", options);
        // NativePlayer starts the player with startActivityForResult, so the test waits for that
        // pending request.
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null, 10_000);
        playIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        // MainActivity is paused and stopped, as it would be when another activity covers it.
        app.pause().stop();
        return Robolectric.buildActivity(PlayerActivity.class, playIntent).setup();
    }

    /** The player screen finished: its result goes back to MainActivity, which comes back. */
    protected JSONObject closed(ActivityController<PlayerActivity> screen) {
        PlayerActivity player = screen.get();
        // Fails unless the player has called finish(); the result is read only from a finishing
        // screen.
        if (!player.isFinishing()) fail("player still open");
        // receiveResult matches playIntent to the pending request, so MainActivity's result
        // handler runs.
        shadowOf(main).receiveResult(playIntent, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
        screen.pause().stop().destroy();
        app.start().resume();
        // The play call's answer arrives only after MainActivity has handled the result and
        // resumed.
        waitFor(() -> !answers(playCall).isEmpty(), 10_000);
        return answers(playCall).get(0).optJSONObject("data");
    }

    /** Lets app time pass in steps until done; fails past maxMs. */
    protected static void advanceUntil(BooleanSupplier done, long maxMs) {
        for (long t = 0; !done.getAsBoolean(); t += 100) {
            // The check runs before each step, so up to maxMs + 100 ms of virtual time can pass
            // before the test fails.
            if (t > maxMs) fail("not within " + maxMs + " ms");
            advance(100);
        }
    }

    // Elapsed realtime on Robolectric's clock, which advance and idleFor move forward.
    protected static long now() { return SystemClock.elapsedRealtime(); }
}
