package de.galnerio.app;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

/**
 * Native preview player (ExoPlayer) for a live stream URL.
 *
 * The PlayerView lives in an overlay above the web content and is positioned
 * via setRect(). Playback state is reported through the listener so the web
 * side can react when the stream fails.
 */
class PreviewPlayer {

  interface Listener {
    /** state: "playing" | "buffering" | "error" */
    void onState(String url, String state);
  }

  private final Activity activity;
  private final View webView; // origin for positioning the overlay
  private final Listener listener;

  private FrameLayout clip;
  private PlayerView view;
  private ExoPlayer player;
  private String url;
  private boolean failed;
  private int retries;
  private static final int MAX_RETRIES = 3;
  // A stream can hang in BUFFERING without ever raising an error, so a
  // watchdog fails the stream if it doesn't reach READY within
  // STALL_TIMEOUT_MS.
  private final Handler ui = new Handler(Looper.getMainLooper());
  private static final long STALL_TIMEOUT_MS = 25_000; // ~25 s stuck
  private final Runnable stallWatchdog = () -> fail();

  PreviewPlayer(Activity activity, View webView, Listener listener) {
    this.activity = activity;
    this.webView = webView;
    this.listener = listener;
  }

  String url() {
    return url;
  }

  void start(String newUrl) {
    // Releases any previous player and removes its overlay, and clears pending watchdog and retry
    // callbacks.
    stop();
    url = newUrl;
    retries = 0;
    failed = false;
    ViewGroup content = activity.findViewById(android.R.id.content);

    // Wrapper the overlay PlayerView lives in. clipChildren=true crops the
    // PlayerView to the wrapper bounds. Starts hidden; setRect() shows it.
    clip = new FrameLayout(activity);
    clip.setBackgroundColor(Color.BLACK);
    clip.setClipChildren(true);
    clip.setVisibility(View.INVISIBLE);

    // Inflated without attaching, so it can be added below with explicit FrameLayout params.
    view = (PlayerView) LayoutInflater.from(activity).inflate(R.layout.aura_preview, clip, false);
    view.setKeepScreenOn(true);
    view.setFocusable(false);
    clip.setFocusable(false);
    clip.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    // Starts at 1x1. setRect() sets the real sizes.
    clip.addView(view, new FrameLayout.LayoutParams(1, 1));
    content.addView(clip, new FrameLayout.LayoutParams(1, 1));

    // HTTP source for the stream; cross-protocol redirects are followed.
    DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
        .setUserAgent("GalneRio/1.0 (Linux; Android) ExoPlayer")
        .setAllowCrossProtocolRedirects(true)
        .setConnectTimeoutMs(15000)
        .setReadTimeoutMs(20000);

    // Custom buffer durations and byte target for live playback.
    DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
        .setBufferDurationsMs(10000, 30000, 1500, 3000)
        .setTargetBufferBytes(24 * 1024 * 1024)
        .setPrioritizeTimeOverSizeThresholds(false)
        .build();

    // Allow decoder fallback so a failing hardware decoder falls through to
    // another one.
    DefaultRenderersFactory renderers = new DefaultRenderersFactory(activity)
        .setEnableDecoderFallback(true);

    player = new ExoPlayer.Builder(activity, renderers)
        .setMediaSourceFactory(new DefaultMediaSourceFactory(activity).setDataSourceFactory(http))
        .setLoadControl(loadControl)
        .build();
    // Media usage, movie content type, with audio focus handled by the player.
    player.setAudioAttributes(
        new AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
            .build(),
        true);
    // Cap ABR at <=720p.
    player.setTrackSelectionParameters(
        player.getTrackSelectionParameters().buildUpon().setMaxVideoSize(1280, 720).build());
    view.setPlayer(player);

    final String forUrl = newUrl;
    player.addListener(new Player.Listener() {
      @Override
      public void onPlaybackStateChanged(int state) {
        // Ignores callbacks once stop() has cleared the player, or once a later start() has
        // switched to another URL.
        if (player == null || !forUrl.equals(url)) return;
        if (state == Player.STATE_READY) {
          retries = 0;
          ui.removeCallbacks(stallWatchdog);
          listener.onState(forUrl, "playing");
        } else if (state == Player.STATE_BUFFERING) {
          // (Re)arm the stall watchdog every time we enter BUFFERING.
          armWatchdog();
          listener.onState(forUrl, "buffering");
        }
      }

      @Override
      public void onPlayerError(PlaybackException error) {
        if (player == null || !forUrl.equals(url)) return;
        // Up to MAX_RETRIES re-prepares, 1.2 s apart. READY resets the count, so only a run of
        // four errors without reaching READY reaches fail().
        if (retries < MAX_RETRIES) {
          retries++;
          listener.onState(forUrl, "buffering");
          ui.postDelayed(() -> {
            // Rechecked when the delay ends, because stop(), start() or fail() may have happened
            // in the meantime.
            if (player == null || !forUrl.equals(url) || failed) return;
            player.seekToDefaultPosition();
            player.prepare();
          }, 1200L);
        } else {
          fail();
        }
      }
    });

    Uri streamUri = Uri.parse(newUrl);
    MediaItem.Builder item = new MediaItem.Builder()
        .setUri(streamUri)
        // Keep a steady 1.0x playback speed (no live catch-up speed changes).
        .setLiveConfiguration(new MediaItem.LiveConfiguration.Builder()
            .setMinPlaybackSpeed(1.0f)
            .setMaxPlaybackSpeed(1.0f)
            .build());
    // Set the MIME type explicitly for .m3u8 and .ts paths.
    String path = streamUri.getPath();
    if (path != null) {
      // Only .m3u8 and .ts paths get an explicit MIME type. Other paths are left to the media
      // source factory.
      if (path.toLowerCase().endsWith(".m3u8")) item.setMimeType(MimeTypes.APPLICATION_M3U8);
      else if (path.toLowerCase().endsWith(".ts")) item.setMimeType(MimeTypes.VIDEO_MP2T);
    }
    player.setMediaItem(item.build());
    player.setPlayWhenReady(true);
    player.prepare();
    // Run the stall watchdog from the start, so even an initial buffering that
    // never reaches READY is caught (not just mid-stream buffering).
    armWatchdog();
  }

  private void armWatchdog() {
    ui.removeCallbacks(stallWatchdog);
    ui.postDelayed(stallWatchdog, STALL_TIMEOUT_MS);
  }

  /** Permanent failure: stop the player, hide the overlay, emit "error" once. */
  private void fail() {
    // Idempotent. The watchdog and the error path can both get here, but "error" is reported only
    // once per start().
    if (player == null || failed) return;
    failed = true;
    ui.removeCallbacks(stallWatchdog);
    player.stop();
    if (clip != null) clip.setVisibility(View.INVISIBLE);
    // The listener is called last, so it may call stop() or start() without this method touching
    // the new state afterwards.
    listener.onState(url, "error");
  }

  /**
   * Position the overlay. (cx,cy,cw,ch) is the clip rect and (x,y,w,h) the
   * video rect, both relative to the web view. The PlayerView is sized to
   * (w,h) and offset inside the clip, so clipChildren crops it to the clip
   * rect.
   */
  void setRect(int x, int y, int w, int h, int cx, int cy, int cw, int ch, boolean visible) {
    if (clip == null || view == null) return;
    // Hidden when failed or when either rect is empty. The last layout is kept and reused when it
    // turns visible again.
    boolean on = visible && !failed && cw > 0 && ch > 0 && w > 0 && h > 0;
    if (on) {
      ViewGroup content = activity.findViewById(android.R.id.content);
      int[] webLoc = new int[2];
      int[] contentLoc = new int[2];
      webView.getLocationInWindow(webLoc);
      content.getLocationInWindow(contentLoc);
      // Clip margins are relative to the content root, not the web view. For example, web view at
      // window y=80 and content at y=24 gives oy=56, and cy=100 gives topMargin 156.
      int ox = webLoc[0] - contentLoc[0];
      int oy = webLoc[1] - contentLoc[1];
      FrameLayout.LayoutParams ll = (FrameLayout.LayoutParams) clip.getLayoutParams();
      // Layout params are only reassigned on a change, so repeated identical calls cause no
      // relayout.
      if (ll.width != cw || ll.height != ch || ll.leftMargin != ox + cx || ll.topMargin != oy + cy) {
        ll.width = cw;
        ll.height = ch;
        ll.leftMargin = ox + cx;
        ll.topMargin = oy + cy;
        clip.setLayoutParams(ll);
      }
      FrameLayout.LayoutParams pl = (FrameLayout.LayoutParams) view.getLayoutParams();
      if (pl.width != w || pl.height != h || pl.leftMargin != x - cx || pl.topMargin != y - cy) {
        pl.width = w;
        pl.height = h;
        // Offsets are relative to the clip and may be negative. For example, x=50 with cx=100
        // gives leftMargin -50, and the left 50 px are cropped.
        pl.leftMargin = x - cx;
        pl.topMargin = y - cy;
        view.setLayoutParams(pl);
      }
    }
    int want = on ? View.VISIBLE : View.INVISIBLE;
    if (clip.getVisibility() != want) clip.setVisibility(want);
  }

  void pause() {
    // Cancels the watchdog so a paused stream is never failed for not reaching READY.
    ui.removeCallbacks(stallWatchdog);
    if (player != null) player.pause();
  }

  void resume() {
    // After fail(), resume does nothing. Only start() recovers.
    if (player == null || failed) return;
    // Re-attach to the live edge so we don't show stale content from when the
    // window was hidden/backgrounded.
    player.seekToDefaultPosition();
    player.prepare();
    player.play();
    armWatchdog();
  }

  void stop() {
    // Null removes everything queued on this handler, including the watchdog and delayed retries.
    ui.removeCallbacksAndMessages(null);
    if (player != null) {
      player.release();
      player = null;
    }
    if (view != null) {
      view.setPlayer(null);
      view = null;
    }
    if (clip != null) {
      ViewGroup parent = (ViewGroup) clip.getParent();
      if (parent != null) parent.removeView(clip);
      clip = null;
    }
    // A null url makes url() return null and makes any late callback's forUrl check fail.
    url = null;
  }
}
