/*
 * Full-screen video player for remote-control use, built entirely in code: it reads the URL and
 * playback flags from the launching intent, configures an ExoPlayer with an HTTP source and
 * separate live and on-demand buffer sizes, and starts playing. A 500 ms ticker on the main-thread
 * handler refreshes the skip-intro and next-episode pills, saves on-demand progress and runs a
 * stall watchdog. Player errors and detected stalls both go through scheduleReconnect, which posts
 * reconnectTask with a growing delay. The flags retries, reconnectPending, resumed and
 * lastMovingAt are shared between the watchdog, the player listener and the lifecycle methods. The
 * back button, the back key, playNext and an end with no next title all call finish, which stores
 * progress in SharedPreferences keyed by URL and returns position, duration, ended and next to the
 * caller.
 */
package de.galnerio.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.util.DebugTextViewHelper;
import androidx.media3.ui.PlayerView;

public class PlayerActivity extends AppCompatActivity {

    public static final String EXTRA_URL = "url";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_LIVE = "live";
    /**
     * Negative values are clamped to 0 when the item is set; ignored only in the sense that 0
     * starts from the beginning.
     */
    public static final String EXTRA_START_MS = "startMs";        // resume VOD
    /**
     * Read only for on-demand content; for live it is forced to false in onCreate.
     */
    public static final String EXTRA_SKIP_INTRO = "skipIntro";    // série
    /**
     * For live it is replaced by an empty string; elsewhere only null or empty is tested, so any
     * non-empty value enables the next-episode pill.
     */
    public static final String EXTRA_NEXT_TITLE = "nextTitle";    // série → botão próximo
    public static final String EXTRA_DEBUG = "debug";             // overlay técnico

    // Resultado devolvido à tela anterior (posição, duração, fim, próximo ep).
    public static final String RESULT_POSITION = "position";
    public static final String RESULT_DURATION = "duration";
    public static final String RESULT_ENDED = "ended";
    public static final String RESULT_NEXT = "next";

    /**
     * Each entry maps a URL to "position|duration|savedAtWallClock|completedFlag", for example
     * "612000|2700000|<millis>|0".
     */
    public static final String PREFS = "aura_progress";
    /**
     * Added to the current position, so pressing skip at 0:10 lands at 1:40 rather than at a fixed
     * 1:30.
     */
    private static final long INTRO_SKIP_MS = 90_000;             // +90s (abertura)
    /**
     * The skip pill appears only while the position is between 3 s and this limit.
     */
    private static final long INTRO_WINDOW_MS = 240_000;          // mostra até 4 min
    /**
     * Used twice in updateOverlays: as the remaining-time threshold and as the minimum position,
     * so content of one minute or less never shows the pill before it ends.
     */
    private static final long NEXT_WINDOW_MS = 60_000;            // último 1 min
    /**
     * The ended countdown shows 5, 4, 3, 2, 1 at one-second steps and calls playNext when it
     * reaches 0, about five seconds after the end.
     */
    private static final int NEXT_COUNTDOWN_S = 5;
    /**
     * Stall limits are measured from lastMovingAt, which every excluded state keeps pushing
     * forward.
     */
    private static final long STALL_VOD_MS = 45_000;
    private static final long STALL_LIVE_MS = 25_000;

    private ExoPlayer player;
    private PlayerView playerView;
    private MediaItem mediaItem;
    private TextView message;
    private TextView skipButton;   // "Pular abertura"
    private TextView nextButton;   // "Próximo episódio"
    private ImageView backButton;
    private DebugTextViewHelper debugHelper;

    private String url;
    private String nextTitle;
    private boolean live;
    private boolean skipIntro;
    private boolean introSkipped = false;
    private boolean ended = false;
    private boolean nextRequested = false;
    /**
     * -1 means no countdown is running; the next pill text is only rewritten while it is 0 or
     * more.
     */
    private int countdown = -1;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Started in onCreate and re-posted every 500 ms until onDestroy removes all callbacks; it
     * keeps running while paused, and watchStall ignores that time through the resumed flag.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            updateOverlays();
            watchStall();
            ui.postDelayed(this, 500);
        }
    };
    /**
     * Wall-clock time, used both to throttle saves to one per 5 s and as the timestamp stored in
     * the saved value.
     */
    private long lastSaveAt = 0L;

    /**
     * Elapsed-realtime moment when playback last progressed or the stall clock was deliberately
     * restarted.
     */
    private long lastMovingAt = 0;
    /**
     * Start of the current unbroken playing stretch, 0 while not playing; it decides when the
     * retry counter may be reset.
     */
    private long playingSince = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        hideSystemUi();

        url = getIntent().getStringExtra(EXTRA_URL);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        live = getIntent().getBooleanExtra(EXTRA_LIVE, false);
        long startMs = getIntent().getLongExtra(EXTRA_START_MS, 0);
        // Skip-intro and next-episode features are disabled for live channels.
        skipIntro = !live && getIntent().getBooleanExtra(EXTRA_SKIP_INTRO, false);
        nextTitle = live ? "" : getIntent().getStringExtra(EXTRA_NEXT_TITLE);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        playerView = new PlayerView(this);
        playerView.setKeepScreenOn(true);
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);
        root.addView(playerView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        message = new TextView(this);
        message.setTextColor(Color.WHITE);
        message.setTextSize(20f);
        message.setGravity(Gravity.CENTER);
        message.setVisibility(View.GONE);
        root.addView(message, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // Cabeçalho translúcido com botão de VOLTAR bem ampliado (foco claro) e
        // o título do canal/filme — aparece e some junto com os controles.
        LinearLayout topBar = new LinearLayout(this);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        // The larger bottom padding lets the dark-to-transparent gradient fade out below the
        // title.
        topBar.setPadding(dp(28), dp(22), dp(28), dp(40));
        topBar.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xB3000000, Color.TRANSPARENT}));

        backButton = new ImageView(this);
        backButton.setImageResource(R.drawable.ic_player_back);
        backButton.setScaleType(ImageView.ScaleType.CENTER);
        backButton.setFocusable(true);
        backButton.setClickable(true);
        backButton.setContentDescription("Voltar");
        GradientDrawable backUp = new GradientDrawable();
        backUp.setShape(GradientDrawable.OVAL);
        backUp.setColor(0x59000000);
        backUp.setStroke(dp(1), 0x40FFFFFF);
        GradientDrawable backDown = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF6D28D9, 0xFFA855F7, 0xFFD946EF});
        backDown.setShape(GradientDrawable.OVAL);
        backButton.setBackground(backUp);
        // Focus swaps the plain oval for the gradient one and scales the button up slightly, so
        // the selected control is visible from across the room.
        backButton.setOnFocusChangeListener((v, hasFocus) -> {
            v.setBackground(hasFocus ? backDown : backUp);
            v.animate().scaleX(hasFocus ? 1.08f : 1f).scaleY(hasFocus ? 1.08f : 1f)
                    .setDuration(120);
        });
        // Goes through finish, so progress and the result are saved exactly as with the back key.
        backButton.setOnClickListener(v -> finish());
        topBar.addView(backButton, new LinearLayout.LayoutParams(dp(46), dp(46)));

        if (title != null && !title.isEmpty()) {
            LinearLayout titleTexts = new LinearLayout(this);
            titleTexts.setOrientation(LinearLayout.VERTICAL);
            titleTexts.setPadding(dp(16), 0, 0, 0);
            if (live) {
                TextView liveBadge = new TextView(this);
                liveBadge.setText("● AO VIVO");
                liveBadge.setTextColor(0xFFF472B6);
                liveBadge.setTextSize(11f);
                liveBadge.setTypeface(Typeface.DEFAULT_BOLD);
                liveBadge.setLetterSpacing(0.12f);
                titleTexts.addView(liveBadge);
            }
            TextView titleView = new TextView(this);
            titleView.setText(title);   // nome real do canal / filme / série
            titleView.setTextColor(Color.WHITE);
            titleView.setTextSize(19f);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            titleView.setSingleLine(true);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            titleView.setShadowLayer(8f, 0f, 0f, Color.BLACK);
            titleTexts.addView(titleView);
            topBar.addView(titleTexts,
                    new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        }
        root.addView(topBar, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP));
        // The controller reports its visibility as a View constant, passed straight to the header
        // so both show and hide together.
        playerView.setControllerVisibilityListener(
                (PlayerView.ControllerVisibilityListener) topBar::setVisibility);

        // Botões estilo pílula (fundo em gradiente no foco).
        skipButton = makePill("Pular abertura  ⏭");
        // introSkipped keeps the pill hidden for the rest of this session even if the user seeks
        // back into the intro window.
        skipButton.setOnClickListener(v -> {
            introSkipped = true;
            player.seekTo(player.getCurrentPosition() + INTRO_SKIP_MS);
            skipButton.setVisibility(View.GONE);
        });
        nextButton = makePill("Próximo episódio  ▶");
        nextButton.setOnClickListener(v -> playNext());

        LinearLayout pills = new LinearLayout(this);
        pills.setOrientation(LinearLayout.HORIZONTAL);
        pills.addView(skipButton);
        LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        gap.setMarginStart(dp(12));
        pills.addView(nextButton, gap);
        FrameLayout.LayoutParams plp = new FrameLayout.LayoutParams(
                WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM | Gravity.END);
        plp.setMargins(0, 0, dp(32), dp(96));
        root.addView(pills, plp);
        setContentView(root);

        // Cross-protocol redirects let a stream move between http and https; connect and read
        // timeouts are 15 s and 20 s.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent("GalneRio/1.0 (Linux; Android) ExoPlayer")
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(20000);

        // Buffer mínimo, máximo, para começar a tocar e para retomar após o
        // buffer esvaziar; live usa valores menores que VOD.
        final int minBufferMs = live ? 15_000 : 30_000;
        final int maxBufferMs = live ? 50_000 : 120_000;
        final int bufferForPlaybackMs = live ? 1_500 : 2_500;
        final int bufferAfterRebufferMs = live ? 3_000 : 5_000;
        // With size not ranked below time, the 64 MiB byte target can stop loading before the
        // minimum duration is buffered, which bounds memory for high-bitrate streams.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferAfterRebufferMs)
                .setTargetBufferBytes(64 * 1024 * 1024)
                .setPrioritizeTimeOverSizeThresholds(false)
                .build();

        // Permite cair para outro decodificador se o principal falhar.
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this)
                .setEnableDecoderFallback(true)
                .forceEnableMediaCodecAsynchronousQueueing();

        // The custom HTTP factory and load control apply to every source the player builds,
        // including reconnect attempts.
        player = new ExoPlayer.Builder(this, renderersFactory)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(this).setDataSourceFactory(http))
                .setLoadControl(loadControl)
                .build();
        playerView.setPlayer(player);

        player.addListener(new Player.Listener() {
            @Override public void onPlayerError(PlaybackException error) {
                // Canal IPTV cai no meio: tenta reconectar sozinho antes de desistir.
                if (scheduleReconnect()) return;
                message.setText("Não foi possível reproduzir este conteúdo.\n"
                        + error.getErrorCodeName());
                message.setVisibility(View.VISIBLE);
            }
            @Override public void onTracksChanged(Tracks tracks) {
                // Refresh-rate matching is skipped for live channels.
                if (!live) matchDisplayRate(tracks);
            }
            @Override public void onPlaybackStateChanged(int state) {
                // Reaching READY also hides the reconnect message left by scheduleReconnect.
                if (state == Player.STATE_READY) message.setVisibility(View.GONE);
                if (state == Player.STATE_ENDED && !live) onEnded();
                // A live stream that reports its end is treated as a dropped connection, not as
                // finished content.
                if (state == Player.STATE_ENDED && live) scheduleReconnect();
            }
        });

        // Kept in a field so reconnectTask can reload the same item.
        MediaItem.Builder ib = new MediaItem.Builder().setUri(Uri.parse(url));
        // Live toca sempre em velocidade normal.
        if (live) {
            // Equal minimum and maximum speed stop the player from speeding up or slowing down to
            // track the live edge.
            ib.setLiveConfiguration(new MediaItem.LiveConfiguration.Builder()
                    .setMinPlaybackSpeed(1.0f)
                    .setMaxPlaybackSpeed(1.0f)
                    .build());
        }
        // Força o tipo pela extensão do caminho: HLS (.m3u8) ou MPEG-TS (.ts).
        String pathForMime = Uri.parse(url).getPath();
        if (pathForMime != null && pathForMime.toLowerCase().endsWith(".m3u8")) {
            ib.setMimeType(MimeTypes.APPLICATION_M3U8);
        } else if (pathForMime != null && pathForMime.toLowerCase().endsWith(".ts")) {
            ib.setMimeType(MimeTypes.VIDEO_MP2T);
        }
        mediaItem = ib.build();
        // Starts the stall clock at preparation so the first load gets the full limit.
        lastMovingAt = SystemClock.elapsedRealtime();
        player.setMediaItem(mediaItem, Math.max(0, startMs));
        player.setPlayWhenReady(true);
        player.prepare();
        // The ticker must start after player is assigned, since updateOverlays and watchStall read
        // it.
        ui.post(ticker);

        // The debug overlay is optional, shown only when the caller sets the debug extra.
        if (getIntent().getBooleanExtra(EXTRA_DEBUG, false)) {
            TextView stats = new TextView(this);
            stats.setTextColor(0xFFE9D5FF);
            stats.setTextSize(12f);
            stats.setBackgroundColor(0xAA000000);
            stats.setPadding(dp(10), dp(6), dp(10), dp(6));
            FrameLayout.LayoutParams slp = new FrameLayout.LayoutParams(
                    WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM | Gravity.START);
            slp.setMargins(dp(16), 0, 0, dp(16));
            root.addView(stats, slp);
            debugHelper = new DebugTextViewHelper(player, stats);
            debugHelper.start();
            // Segundos de buffer à frente, expostos como descrição/tag do painel.
            ui.post(new Runnable() {
                @Override public void run() {
                    if (player == null) return;
                    long ahead = (player.getBufferedPosition()
                            - player.getCurrentPosition()) / 1000;
                    stats.setContentDescription("buffer " + ahead + "s");
                    stats.setTag(ahead);
                    ui.postDelayed(this, 1000);
                }
            });
        }
    }

    /** Ajusta a frequência de atualização da TV para casar com o vídeo, para evitar
     *  micro-stutters dados ao mismatch (ex: 24fps em tela de 60Hz). */
    private void matchDisplayRate(Tracks tracks) {
        // Ends holding the frame rate of the last selected video track with a known rate; -1 means
        // none was found and nothing is changed.
        float frameRate = -1f;
        for (Tracks.Group g : tracks.getGroups()) {
            if (g.getType() != C.TRACK_TYPE_VIDEO) continue;
            for (int i = 0; i < g.length; i++) {
                if (g.isTrackSelected(i) && g.getTrackFormat(i).frameRate > 0) {
                    frameRate = g.getTrackFormat(i).frameRate;
                }
            }
        }
        if (frameRate <= 0) return;

        Display display = getWindowManager().getDefaultDisplay();
        Display.Mode current = display.getMode();
        Display.Mode best = null;
        float bestRate = Float.MAX_VALUE;
        // Only modes with the current physical resolution are considered, and the lowest refresh
        // rate that is a whole multiple (within 0.01) of the frame rate wins. Example: 25 fps with
        // 50 Hz and 100 Hz modes picks 50; 24 fps on a 60 Hz mode gives 2.5 and is rejected.
        for (Display.Mode m : display.getSupportedModes()) {
            if (m.getPhysicalWidth() != current.getPhysicalWidth()
                    || m.getPhysicalHeight() != current.getPhysicalHeight()) continue;
            float mult = m.getRefreshRate() / frameRate;
            float diff = Math.abs(mult - Math.round(mult));
            // A rounded multiple of at least 1 excludes refresh rates below half the frame rate.
            if (Math.round(mult) >= 1 && diff <= 0.01f) {
                if (m.getRefreshRate() < bestRate) {
                    bestRate = m.getRefreshRate();
                    best = m;
                }
            }
        }
        // The window asks for the mode only when it differs from the current one, avoiding a
        // needless mode switch.
        if (best != null && best.getModeId() != current.getModeId()) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.preferredDisplayModeId = best.getModeId();
            getWindow().setAttributes(lp);
        }
    }

    // =========================================================== OVERLAYS
    private TextView makePill(String text) {
        // Every pill starts hidden; updateOverlays decides when it appears, and focus swaps in a
        // gradient background with a slight zoom.
        TextView pill = new TextView(this);
        pill.setText(text);
        pill.setTextColor(Color.WHITE);
        pill.setTextSize(16f);
        pill.setTypeface(Typeface.DEFAULT_BOLD);
        pill.setPadding(dp(20), dp(11), dp(20), dp(11));
        pill.setFocusable(true);
        pill.setClickable(true);
        GradientDrawable up = new GradientDrawable();
        up.setCornerRadius(dp(30));
        up.setColor(0xB3000000);
        up.setStroke(dp(1), 0x66FFFFFF);
        GradientDrawable focus = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFF6D28D9, 0xFFA855F7, 0xFFD946EF});
        focus.setCornerRadius(dp(30));
        pill.setBackground(up);
        pill.setOnFocusChangeListener((v, f) -> {
            v.setBackground(f ? focus : up);
            v.animate().scaleX(f ? 1.05f : 1f).scaleY(f ? 1.05f : 1f).setDuration(120);
        });
        pill.setVisibility(View.GONE);
        return pill;
    }

    /**
     * Live returns early, so for live neither pills nor progress saves happen here.
     */
    private void updateOverlays() {
        if (player == null || live) return;
        long pos = player.getCurrentPosition();
        long dur = player.getDuration();
        // Saves roughly every 5 s of wall-clock time, paused or not.
        if (System.currentTimeMillis() - lastSaveAt > 5000) saveProgress(false);

        // Shown between 3 s and 4 min when the duration is unknown or over 330 s, so episodes of
        // five and a half minutes or less never offer it.
        boolean showSkip = skipIntro && !introSkipped && pos > 3000
                && pos < INTRO_WINDOW_MS
                && (dur <= 0 || dur > 330_000);
        setPill(skipButton, showSkip);

        boolean hasNext = nextTitle != null && !nextTitle.isEmpty();
        // Example: duration 1 800 000 ms and position 1 745 000 ms leave 55 000 ms, under the
        // one-minute window, so the pill shows; after the end it shows regardless.
        boolean showNext = hasNext && (ended
                || (dur > 0 && (dur - pos) < NEXT_WINDOW_MS && pos > NEXT_WINDOW_MS));
        // The countdown text is never restored, which only matters after the end, when the
        // activity is about to close.
        if (countdown >= 0) nextButton.setText("Próximo episódio em " + countdown + "  ▶");
        setPill(nextButton, showNext);
    }

    private void setPill(TextView b, boolean show) {
        int v = show ? View.VISIBLE : View.GONE;
        // Returning when nothing changes stops the pill from grabbing focus again on every tick.
        if (b.getVisibility() == v) return;
        b.setVisibility(v);
        // Foco vai para o botão que apareceu só com os controles escondidos.
        if (show && !playerView.isControllerFullyVisible()) b.requestFocus();
    }

    // ============================================== contagem + próximo ep
    private void onEnded() {
        // Only reached for on-demand content, from STATE_ENDED in the player listener.
        ended = true;
        if (nextTitle != null && !nextTitle.isEmpty()) {
            countdown = NEXT_COUNTDOWN_S;
            updateOverlays();
            // Each tick reschedules itself one second later; the isFinishing check stops playNext
            // firing after the user already left during the countdown.
            ui.postDelayed(new Runnable() {
                @Override public void run() {
                    if (isFinishing()) return;
                    countdown--;
                    if (countdown <= 0) {
                        playNext();
                    } else {
                        updateOverlays();
                        ui.postDelayed(this, 1000);
                    }
                }
            }, 1000);
        } else {
            finish();
        }
    }

    // ============================================================ progresso
    private void saveProgress(boolean completed) {
        // dur is clamped to 0 because an unknown duration comes back negative.
        if (player == null || live || url == null) return;
        lastSaveAt = System.currentTimeMillis();
        long dur = Math.max(0, player.getDuration());
        long pos = player.getCurrentPosition();
        String value = pos + "|" + dur + "|" + lastSaveAt + "|" + (completed ? 1 : 0);
        SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        SharedPreferences.Editor ed = p.edit().putString(url, value);
        // The size is checked before this put; above 300 entries the whole store is wiped, and
        // since the editor applies clear before puts, the current entry survives.
        if (p.getAll().size() > 300) ed.clear().putString(url, value);
        ed.apply();
    }

    private void playNext() {
        // The flag makes finish report RESULT_NEXT and save the entry as completed.
        nextRequested = true;
        finish();
    }

    @Override
    public void finish() {
        // Skipping to the next episode counts as completing this one.
        boolean completed = ended || nextRequested;
        saveProgress(completed);
        Intent data = new Intent();
        // After onDestroy player is null, so position and duration extras are omitted; an unknown
        // duration is reported as 0.
        if (player != null) {
            long dur = player.getDuration();
            data.putExtra(RESULT_POSITION, player.getCurrentPosition());
            data.putExtra(RESULT_DURATION, dur > 0 ? dur : 0);
        }
        data.putExtra(RESULT_ENDED, ended);
        data.putExtra(RESULT_NEXT, nextRequested);
        setResult(RESULT_OK, data);
        super.finish();
    }

    // ================================================= teclas: OK / voltar ===
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int k = event.getKeyCode();
        boolean center = k == KeyEvent.KEYCODE_DPAD_CENTER || k == KeyEvent.KEYCODE_ENTER;
        // With controls hidden, OK goes to a visible pill, preferring next over skip, whether or
        // not it has focus.
        if (center && !playerView.isControllerFullyVisible()) {
            TextView pill = (nextButton != null && nextButton.getVisibility() == View.VISIBLE)
                    ? nextButton : ((skipButton != null
                    && skipButton.getVisibility() == View.VISIBLE) ? skipButton : null);
            if (pill != null) {
                // Both key actions are consumed, so onKeyDown does not also open the controller,
                // but the click fires only on release, once per press.
                if (event.getAction() == KeyEvent.ACTION_UP) pill.performClick();
                return true;   // foco no botão flutuante: OK dispara ele
            }
            // Without a visible pill the key continues to onKeyDown, which opens the controller.
            return super.dispatchKeyEvent(event);   // tecla de OK segue o caminho normal
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back or Escape reaching here closes the player even while the controller is visible.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
            finish();   // sempre fecha o player ao sair, salvando progresso
            return true;
        }
        // OK/Enter com os controles escondidos: mostra o controller.
        if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
                && !playerView.isControllerFullyVisible()) {
            playerView.showController();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // =========================================================== util / ciclo
    private int dp(int v) {
        // Converts density-independent pixels to pixels, rounded to the nearest whole pixel.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    // Reconexão automática (stall / queda): VOD retoma na mesma posição, LIVE
    // volta ao vivo. Backoff cresce até 15s; VOD desiste após VOD_MAX_RETRIES.
    private static final long[] RETRY_DELAYS_MS = {1000, 2000, 4000, 8000, 15000};
    private static final int VOD_MAX_RETRIES = 4;
    /**
     * Counts attempts in the current failure series; watchStall resets it after more than 10 s of
     * steady playback.
     */
    private int retries = 0;
    /**
     * Set while a reconnect is queued, so an error and a stall arriving together schedule only one
     * attempt.
     */
    private boolean reconnectPending = false;
    /**
     * True between onResume and onPause; outside that window the watchdog treats stopped playback
     * as expected.
     */
    private boolean resumed = false;
    /**
     * Elapsed-realtime start of the current failure series, used to switch live to the "no signal"
     * message after two minutes.
     */
    private long failingSince = 0L;
    private final Runnable reconnectTask = new Runnable() {
        @Override public void run() {
            reconnectPending = false;
            if (player == null || mediaItem == null) return;
            lastMovingAt = SystemClock.elapsedRealtime();
            // On-demand resumes where it stopped; live passes C.TIME_UNSET so the item starts from
            // its default position rather than a stale one.
            long pos = live ? C.TIME_UNSET : Math.max(0, player.getCurrentPosition());
            // Stopping before resetting the item discards the failed load before preparing again.
            player.stop();
            player.setMediaItem(mediaItem, pos);
            player.prepare();
        }
    };

    /**
     * Agenda reconexão. Retorna false se não cabe mais tentar (VOD: esgotou /
     * terminou).
     */
    private boolean scheduleReconnect() {
        // True means a retry is queued or already pending; false tells the caller to show a final
        // error.
        if (player == null || mediaItem == null) return false;
        if (reconnectPending) return true;
        if (!live && (ended || retries >= VOD_MAX_RETRIES)) return false;
        long now = SystemClock.elapsedRealtime();
        // The series start is recorded only on the first attempt, so later retries do not reset
        // the two-minute clock.
        if (retries == 0) failingSince = now;
        long delay = RETRY_DELAYS_MS[Math.min(retries, RETRY_DELAYS_MS.length - 1)];
        retries++;
        // Clearing this makes any playback restart count a fresh 10 s before retries reset.
        playingSince = 0;
        reconnectPending = true;
        // Example: a live channel failing for 130 s gets the "no signal, still trying" text
        // instead of the plain reconnect message.
        boolean longOutage = live && (now - failingSince) > 120_000;
        message.setText(longOutage
                ? "Canal sem sinal no momento.\nContinuo tentando reconectar..."
                : "Reconectando...");
        message.setVisibility(View.VISIBLE);
        // Removing first keeps at most one queued reconnect task.
        ui.removeCallbacks(reconnectTask);
        ui.postDelayed(reconnectTask, delay);
        return true;
    }

    private void watchStall() {
        if (player == null || mediaItem == null) return;
        long now = SystemClock.elapsedRealtime();
        // While playing, both clocks advance; once a stretch passes 10 s, the backoff starts again
        // at 1 s for the next failure.
        if (player.isPlaying()) {
            lastMovingAt = now;
            if (playingSince == 0L) {
                playingSince = now;
            } else if (retries > 0 && now - playingSince > 10_000) {
                retries = 0;   // tocou firme 10s: zera o backoff
            }
            return;
        }
        playingSince = 0L;
        // Em segundo plano, pausado, reconexão na fila ou terminado (VOD)
        // não conta como travamento.
        if (!resumed || !player.getPlayWhenReady() || reconnectPending
                || ended || (!live && player.getPlaybackState() == Player.STATE_ENDED)) {
            lastMovingAt = now;
            return;
        }
        long limit = live ? STALL_LIVE_MS : STALL_VOD_MS;
        // Example: live buffering since t=0 triggers a reconnect on the first tick after 25 s; the
        // clock is reset so the next check waits a full limit again.
        if (now - lastMovingAt > limit) {
            lastMovingAt = now;
            // Only on-demand can get false here, once its retries are used up or it has ended.
            if (!scheduleReconnect()) {
                message.setText("Não foi possível reproduzir este conteúdo.");
                message.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override protected void onPause() {
        super.onPause();
        resumed = false;
        // Saves as completed only if the content already ended.
        saveProgress(ended);
        if (player != null) player.pause();   // para som/vídeo ao ir pra outro app
    }

    @Override protected void onResume() {
        super.onResume();
        // Restarting the stall clock keeps time spent in the background from counting as a stall.
        resumed = true;
        lastMovingAt = SystemClock.elapsedRealtime();   // não conta o tempo em segundo plano
        hideSystemUi();
        // Resumes playback paused in onPause; on first resume playWhenReady is already true from
        // onCreate.
        if (player != null) player.play();
    }

    @Override protected void onDestroy() {
        // Removes the ticker, the countdown, any queued reconnect and the debug buffer loop in one
        // call.
        ui.removeCallbacksAndMessages(null);
        if (debugHelper != null) debugHelper.stop();
        // Nulling the field makes the runnables and finish skip player access after release.
        if (player != null) { player.release(); player = null; }
        super.onDestroy();
    }

    private void hideSystemUi() {
        // Hides status and navigation bars; it is reapplied in onResume because the system can
        // show them again while the activity is away.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
