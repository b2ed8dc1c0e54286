/*
 * Exercises PlayerActivity end to end, with media served by MediaServer. Each test opens the
 * screen through JS play(), drives it with keys, clicks and time, then closes it and checks the
 * result that play resolves with. Private state such as player, buttons and retry counters is read
 * by reflection from the current screen. Real-time waits let ExoPlayer load. advance moves app
 * time in steps for timers, countdowns and backoff.
 */
package de.galnerio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

public class PlayerActivityTest extends AppHost {
    /**
     * A fresh server per test, closed in stopMedia so hanging responses end.
     */
    private MediaServer media;
    private ActivityController<PlayerActivity> screen;

    @Before
    public void startMedia() throws Exception {
        media = new MediaServer();
    }

    @After
    public void stopMedia() {
        media.close();
    }

    private ActivityController<PlayerActivity> open(String path, String more) {
        // more is spliced into the options JSON as it is, so it must begin with a comma or be
        // empty.
        screen = play("{\"url\":\"" + media.url(path) + "\"" + more + "}");
        return screen;
    }

    /** Opens the screen and waits, in real time, until the media is loaded and playing. */
    private void openPlaying(String path, String more) {
        open(path, more);
        waitFor(() -> player().isPlaying(), 10_000);
    }

    /**
     * Reads a private field of the current screen; the cast to T is unchecked and happens at the
     * caller.
     */
    private <T> T field(String name) {
        return ReflectionHelpers.getField(screen.get(), name);
    }

    private ExoPlayer player() {
        return field("player");
    }

    private void key(int code) {
        // Sends down and up, as a remote does, then lets 100 ms pass for the key to take effect.
        screen.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        screen.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        advance(100);
    }

    private static List<String> texts(View v, List<String> out) {
        // Only each TextView's own visibility is checked, so text inside a hidden parent is still
        // collected.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    @Test
    public void playOpensTheScreenAndResolvesWhereItStopped() throws Exception {
        // An empty url is rejected with an error message before any screen opens.
        JSONObject rejected = call("play", "{\"url\":\"\"}");
        assertFalse(rejected.getBoolean("success"));
        assertEquals("url obrigatória", rejected.getJSONObject("error").getString("message"));

        openPlaying("hls-36.m3u8", ",\"title\":\"Filme\",\"startMs\":20000");
        long from = player().getCurrentPosition();
        assertTrue(from >= 20_000);
        advance(3000);
        List<String> shown = texts(screen.get().getWindow().getDecorView(), new ArrayList<>());
        assertTrue(shown.contains("Filme"));
        assertFalse(shown.contains("● AO VIVO"));
        ((View) field("backButton")).performClick();
        JSONObject result = closed(screen);
        // Duration comes from the playlist: 36 segments × 10 s.
        assertEquals(360_000, result.getLong("duration"));
        long position = result.getLong("position");
        // 3 s of app time were advanced, so the position must lie within 500 ms of from + 3,000.
        assertTrue(position + " from " + from, position >= from + 2_500 && position <= from + 3_500);
        assertFalse(result.getBoolean("ended"));
        assertFalse(result.getBoolean("next"));
    }

    @Test
    public void liveStartsNearItsEdgeWithItsBadgeAndNoSkipIntro() {
        openPlaying("live-36.m3u8", ",\"title\":\"Canal 1\",\"live\":true,\"skipIntro\":true");
        // No startMs: a 360 s live window starts about three segments behind its edge, not at 0.
        long position = player().getCurrentPosition();
        // No startMs is given, so a position of 0 would fail here.
        assertTrue(String.valueOf(position), position >= 300_000);
        advance(10_000);
        List<String> shown = texts(screen.get().getWindow().getDecorView(), new ArrayList<>());
        assertTrue(shown.contains("● AO VIVO"));
        assertTrue(shown.contains("Canal 1"));
        assertFalse(shown.toString(), shown.toString().contains("Pular abertura"));
    }

    @Test
    public void progressIsSavedAndReadBackByUrl() throws Exception {
        String url = media.url("vod-600.mp3");
        SharedPreferences prefs = main.getSharedPreferences("aura_progress", Context.MODE_PRIVATE);
        // A value with only three fields; progress() is expected to leave it out.
        prefs.edit().putString("short", "1|2|3").commit();
        open("vod-600.mp3", ",\"startMs\":30000");
        // 12 rounds of 500 ms of real sleep take 6 s, just over one 5-second save period.
        for (int i = 0; i < 12; i++) { // saves come every 5 s of wall-clock time
            advance(500);
            Thread.sleep(500);
        }
        String saved = prefs.getString(url, "");
        // Saved as position|duration|at|ended. The position lies between 30 and 40 s, and the
        // duration is vod-600's 599,976 ms.
        assertTrue(saved, saved.matches("3\\d{4}\\|599976\\|\\d+\\|0"));
        key(KeyEvent.KEYCODE_BACK);
        long position = closed(screen).getLong("position");

        // "unknown" has no entry and "short" does not parse, so only url is returned.
        JSONObject data = call("progress", "{\"urls\":[\"" + url + "\",\"unknown\",\"short\"]}").getJSONObject("data");
        assertEquals(1, data.length());
        JSONObject entry = data.getJSONObject(url);
        assertEquals(position, entry.getLong("position"), 1_000); // onPause saves once more
        assertEquals(599_976, entry.getLong("duration"));
        assertTrue(entry.getLong("at") > 0);
        assertFalse(entry.getBoolean("ended"));

        // Past 300 entries, all are wiped and the current one is kept.
        SharedPreferences.Editor many = prefs.edit();
        // With the current url already saved, this makes 301 entries.
        for (int i = 0; i < 300; i++) many.putString("old" + i, "1|2|3|0");
        many.commit();
        open("vod-600.mp3", "");
        advance(1_000);
        // Escape closes the screen just as Back does.
        key(KeyEvent.KEYCODE_ESCAPE);
        closed(screen);
        assertEquals(1, prefs.getAll().size());
        assertTrue(prefs.contains(url));
    }

    @Test
    public void skipIntroShowsInItsWindowAndJumpsOnce() {
        openPlaying("vod-600.mp3", ",\"skipIntro\":true");
        TextView skip = field("skipButton");
        // The skip button stays hidden at 2 s and appears by 4 s into playback.
        advance(2_000);
        assertEquals(View.GONE, skip.getVisibility());
        advance(2_000);
        assertEquals(View.VISIBLE, skip.getVisibility());
        long before = player().getCurrentPosition();
        skip.performClick();
        advance(1_000);
        // One click jumps at least 90 s ahead.
        assertTrue(player().getCurrentPosition() >= before + 90_000);
        player().seekTo(10_000);
        // Seeking back before the window hides the button again.
        advance(2_000);
        assertEquals(View.GONE, skip.getVisibility());

        // Items of 5.5 min or less never offer it.
        key(KeyEvent.KEYCODE_BACK);
        closed(screen);
        // 330 s is 5.5 minutes exactly, the longest length that still gets no skip button.
        open("vod-330.mp3", ",\"skipIntro\":true,\"startMs\":10000");
        advance(3_000);
        assertEquals(View.GONE, ((View) field("skipButton")).getVisibility());
    }

    @Test
    public void nextEpisodeCountsDownAfterTheEndAndResolvesNext() throws Exception {
        // vod-75 is 74,952 ms long, that is 1,041 frames of 72 ms.
        openPlaying("vod-75.mp3", ",\"nextTitle\":\"Episódio 2\",\"startMs\":10000");
        TextView next = field("nextButton");
        advance(2_000);
        assertEquals(View.GONE, next.getVisibility());
        // The seek lands about 9 s before the end; 2 s later the next button is already showing.
        player().seekTo(66_000);
        waitFor(() -> player().isPlaying(), 10_000);
        advance(2_000);
        assertEquals(View.VISIBLE, next.getVisibility());
        // These 8 s reach the end; the countdown text shows, but the screen stays open.
        advance(8_000);
        assertTrue(String.valueOf(next.getText()).startsWith("Próximo episódio em "));
        assertFalse(screen.get().isFinishing());
        // After 5 more seconds the countdown has finished, and the screen has closed with next
        // set.
        advance(5_000);
        JSONObject result = closed(screen);
        assertTrue(result.getBoolean("next"));
        assertTrue(result.getBoolean("ended"));

        // With no nextTitle, reaching the end closes the screen with ended set and next unset.
        openPlaying("vod-75.mp3", ",\"startMs\":70000");
        advance(7_000);
        result = closed(screen);
        assertTrue(result.getBoolean("ended"));
        assertFalse(result.getBoolean("next"));
    }

    @Test
    public void okShowsTheControlsOrClicksThePillAndBackCloses() throws Exception {
        openPlaying("vod-600.mp3", ",\"skipIntro\":true");
        PlayerView view = field("playerView");
        advance(1_000);
        // The controls are hidden first, so that showing them can only be the key's doing.
        view.hideController();
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(view.isControllerFullyVisible());

        view.hideController();
        advance(3_000);
        assertEquals(View.VISIBLE, ((View) field("skipButton")).getVisibility());
        long before = player().getCurrentPosition();
        // With the controls hidden and the skip pill visible, Enter clicks the pill instead of
        // showing the controls.
        key(KeyEvent.KEYCODE_ENTER);
        assertTrue(player().getCurrentPosition() >= before + 90_000);

        key(KeyEvent.KEYCODE_BACK);
        JSONObject result = closed(screen);
        assertTrue(result.getLong("position") >= 90_000);
    }

    @Test
    public void debugOverlayShowsStatsWithTheBufferedSecondsAhead() {
        openPlaying("vod-600.mp3", ",\"debug\":true");
        // The overlay's TextView keeps the seconds buffered ahead as a Long in its tag, and its
        // content description repeats that number.
        TextView stats = ReflectionHelpers.getField(field("debugHelper"), "textView");
        waitFor(() -> stats.getTag() != null && (Long) stats.getTag() >= 10, 10_000);
        assertEquals(View.VISIBLE, stats.getVisibility());
        assertTrue(String.valueOf(stats.getText()), stats.getText().length() > 0);
        long ahead = (Long) stats.getTag();
        assertEquals("buffer " + ahead + "s", stats.getContentDescription());
    }

    @Test
    public void failuresReconnectWithBackoffUntilVodGivesUp() {
        open("missing.mp3", "");
        TextView message = field("message");
        // Backoff doubles from 1 s to 8 s. Each retry must still be pending 300 ms before its
        // delay ends and gone 100 ms after it.
        int[] delays = {1_000, 2_000, 4_000, 8_000};
        for (int i = 0; i < delays.length; i++) {
            waitFor(() -> field("reconnectPending"), 10_000);
            assertEquals(i + 1, (int) field("retries"));
            assertEquals("Reconectando...", message.getText().toString());
            advance(delays[i] - 300);
            assertTrue(field("reconnectPending"));
            advance(400);
            assertFalse(field("reconnectPending"));
        }
        // After the fourth retry, VOD gives up and shows the player's error-code name.
        waitFor(() -> message.getText().toString().startsWith("Não foi"), 10_000);
        assertEquals("Não foi possível reproduzir este conteúdo.\nERROR_CODE_IO_BAD_HTTP_STATUS",
                message.getText().toString());
        int requests = media.requests.get();
        advance(30_000);
        // Once it has given up, 30 s pass with no new request.
        assertEquals(requests, media.requests.get());
    }

    @Test
    public void liveRetriesForeverAndReconnectsAStall() {
        open("missing.mp3", ",\"live\":true");
        TextView message = field("message");
        long start = now();
        // Live keeps retrying; the no-signal message appears only after more than 120 s.
        advanceUntil(() -> message.getText().toString().startsWith("Canal sem sinal no momento."), 300_000);
        assertTrue(now() - start > 120_000);
        int requests = media.requests.get();
        advance(16_000);
        // Live keeps sending requests after that message.
        assertTrue(media.requests.get() > requests);
        key(KeyEvent.KEYCODE_BACK);
        closed(screen);

        int before = media.requests.get();
        open("hang.ts", ",\"live\":true");
        long opened = now();
        TextView stalled = field("message");
        // /hang.ts sends headers and then nothing. The stall must be noticed between 25 and 26 s
        // after opening.
        advanceUntil(() -> "Reconectando...".equals(stalled.getText().toString()), 30_000);
        long stalledAfter = now() - opened;
        assertTrue(String.valueOf(stalledAfter), stalledAfter > 25_000 && stalledAfter <= 26_000);
        // The reconnect sends a second request for the stream.
        waitFor(() -> media.requests.get() == before + 2, 10_000);
    }

    @Test
    public void videoFrameRatePicksTheLowestWholeMultipleDisplayMode() {
        Display.Mode current = ShadowDisplay.getDefaultDisplay().getMode();
        int w = current.getPhysicalWidth();
        int h = current.getPhysicalHeight();
        // The current mode's size is kept for 120, 48 and 50 Hz. Only the 24 Hz mode is one pixel
        // wider.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, current, new Display.Mode(11, w, h, 120f),
                new Display.Mode(12, w, h, 48f), new Display.Mode(13, w, h, 50f), new Display.Mode(14, w + 1, h, 24f));
        // Robolectric lists no decoders: one entry for H.263 lets the player select the video track.
        MediaFormat h263 = new MediaFormat();
        h263.setString(MediaFormat.KEY_MIME, "video/3gpp");
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.h263.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(h263)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]).setColorFormats(new int[]{0x7f420888}).build())
                .build());
        open("video-24fps.mp4", "");
        // 24 fps: 60 Hz and 50 Hz are no whole multiple, 120 Hz is higher, 24 Hz has another size.
        waitFor(() -> screen.get().getWindow().getAttributes().preferredDisplayModeId == 12, 10_000);
    }
}
