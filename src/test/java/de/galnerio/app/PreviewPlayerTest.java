/*
 * Tests the muted preview that NativePlayer lays over the web view. JS sends CSS-pixel rectangles,
 * which are scaled by the web view's width over the CSS viewport width vw. State changes reach JS
 * as previewState events on a listener registered before each test. states() turns those events
 * into readable strings. The preview follows the app's pause and resume. It stops when fullscreen
 * play opens and comes back after it closes, unless JS stopped it in the meantime.
 */
package de.galnerio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class PreviewPlayerTest extends AppHost {
    private MediaServer media;
    private String listener;

    @Before
    public void listen() throws Exception {
        media = new MediaServer();
        // The listener's callback id collects every previewState event for the whole test.
        listener = send("addListener", "{\"eventName\":\"previewState\"}");
    }

    @After
    public void stopMedia() {
        media.close();
    }

    private PreviewPlayer preview() {
        // The plug-in's private preview object, read by reflection.
        return ReflectionHelpers.getField(main.getBridge().getPlugin("NativePlayer").getInstance(), "preview");
    }

    private <T> T part(String name) {
        return ReflectionHelpers.getField(preview(), name);
    }

    private List<String> states() {
        List<String> out = new ArrayList<>();
        for (JSONObject event : answers(listener)) {
            JSONObject data = event.optJSONObject("data");
            // The server prefix is removed, so an entry reads like "vod-600.mp3 playing".
            out.add(data.optString("url").replace(media.url(""), "") + " " + data.optString("state"));
        }
        return out;
    }

    private String rect(String url, int vw) {
        // x, y, w and h place the video; cx, cy, cw and ch place the clip that crops it, all in
        // CSS pixels.
        return "{\"url\":\"" + media.url(url) + "\",\"vw\":" + vw + ",\"x\":20,\"y\":20,\"w\":100,\"h\":50,"
                + "\"cx\":30,\"cy\":25,\"cw\":80,\"ch\":40,\"visible\":true}";
    }

    @Test
    public void previewOverlaySizedFromCssPxReportsStatesAndStops() throws Exception {
        // Waits until RecordingWebView has given the web view a real width to scale against.
        waitFor(() -> webView.getWidth() > 0, 5_000);
        int width = webView.getWidth();
        // vw is half the width in pixels, so each CSS pixel becomes 2 px.
        assertTrue(call("previewStart", rect("vod-600.mp3", width / 2)).getBoolean("success"));
        FrameLayout clip = part("clip");
        PlayerView view = part("view");
        FrameLayout.LayoutParams c = (FrameLayout.LayoutParams) clip.getLayoutParams();
        FrameLayout.LayoutParams v = (FrameLayout.LayoutParams) view.getLayoutParams();
        assertEquals(main.findViewById(android.R.id.content), clip.getParent());
        assertEquals(View.VISIBLE, clip.getVisibility());
        // The clip at 2 px per CSS pixel: 80 × 40 becomes 160 × 80, and (30, 25) becomes (60, 50).
        assertEquals(List.of(160, 80, 60, 50), List.of(c.width, c.height, c.leftMargin, c.topMargin));
        // The video is 200 × 100, placed relative to the clip: (20 − 30) × 2 = −20 and (20 − 25) ×
        // 2 = −10.
        assertEquals(List.of(200, 100, -20, -10), List.of(v.width, v.height, v.leftMargin, v.topMargin));
        waitFor(() -> states().contains("vod-600.mp3 playing"), 10_000);
        assertEquals("vod-600.mp3 buffering", states().get(0));

        // With vw 0 the rect stays as it was; a hidden rect hides the overlay.
        call("previewRect", "{\"vw\":0,\"x\":0,\"y\":0,\"w\":10,\"h\":10,\"cx\":0,\"cy\":0,\"cw\":10,\"ch\":10,\"visible\":true}");
        assertEquals(160, c.width);
        // Replacing "true" with "false" turns off only the visible flag.
        call("previewRect", rect("vod-600.mp3", width / 2).replace("true", "false"));
        assertEquals(View.INVISIBLE, clip.getVisibility());

        // A stop for a URL that is not playing is ignored.
        call("previewStop", "{\"url\":\"" + media.url("other.mp3") + "\"}");
        assertEquals(media.url("vod-600.mp3"), preview().url());
        call("previewStop", "{\"url\":\"" + media.url("vod-600.mp3") + "\"}");
        assertNull(preview().url());
        // Stopping also detaches the clip from the content view.
        assertNull(clip.getParent());

        // A stream that keeps failing: three retries, then "error", and the overlay hides.
        call("previewStart", rect("missing.mp3", width / 2));
        waitFor(() -> states().contains("missing.mp3 error"), 30_000);
        assertEquals(View.INVISIBLE, ((View) part("clip")).getVisibility());
        // The error is reported once, not once per retry.
        assertEquals(1, states().stream().filter(s -> s.equals("missing.mp3 error")).count());
    }

    @Test
    public void previewPausesResumesAndComesBackAfterFullscreen() throws Exception {
        String url = media.url("vod-600.mp3");
        call("previewStart", rect("vod-600.mp3", webView.getWidth()));
        waitFor(() -> states().contains("vod-600.mp3 playing"), 10_000);
        // Pausing the activity pauses the preview; resuming plays it again.
        app.pause();
        assertFalse(((ExoPlayer) part("player")).getPlayWhenReady());
        app.resume();
        assertTrue(((ExoPlayer) part("player")).getPlayWhenReady());

        ActivityController<PlayerActivity> screen = play("{\"url\":\"" + media.url("vod-60.mp3") + "\"}");
        // Opening fullscreen stops the preview.
        assertNull(preview().url());
        screen.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        closed(screen);
        // The preview returns between 800 ms and 1 s after the screen closes, and is reported as
        // "restarted".
        advance(800);
        assertNull(preview().url());
        advance(200);
        assertEquals(url, preview().url());
        assertTrue(states().contains("vod-600.mp3 restarted"));

        // A stream that JS stopped while fullscreen was open stays stopped.
        screen = play("{\"url\":\"" + media.url("vod-60.mp3") + "\"}");
        call("previewStop", "{\"url\":\"" + url + "\"}");
        screen.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        closed(screen);
        advance(2_000);
        assertNull(preview().url());

        call("previewStart", rect("vod-600.mp3", webView.getWidth()));
        // Destroying the activity also stops the preview.
        app.pause().stop().destroy();
        assertNull(preview().url());
    }
}
