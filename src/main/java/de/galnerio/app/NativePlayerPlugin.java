package de.galnerio.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.NetworkInterface;

import org.json.JSONObject;

// Plugin Capacitor "NativePlayer": play() abre o PlayerActivity e devolve, via callback de atividade,
// onde parou ("position") e se terminou ("ended"). Também controla a pré-visualização inline,
// lê o progresso salvo e fornece um identificador do aparelho.
@CapacitorPlugin(name = "NativePlayer")
public class NativePlayerPlugin extends Plugin {
    private String resumeUrl; // stream a retomar no inline quando o player em tela cheia fechar
    private PreviewPlayer preview; // janela inline sobre o webview

    @PluginMethod
    public void play(PluginCall call) {
        String url = call.getString("url");
        if (url == null || url.isEmpty()) { call.reject("url obrigatória"); return; }

        Intent it = new Intent(getContext(), PlayerActivity.class);
        it.putExtra(PlayerActivity.EXTRA_URL, url);
        it.putExtra(PlayerActivity.EXTRA_TITLE, call.getString("title", ""));
        it.putExtra(PlayerActivity.EXTRA_LIVE, call.getBoolean("live", false));
        // startMs é Number no JS → lê como Long pra não truncar/alterar tipo ao encaminhar.
        it.putExtra(PlayerActivity.EXTRA_START_MS, call.getData().optLong("startMs", 0L));
        it.putExtra(PlayerActivity.EXTRA_SKIP_INTRO, call.getBoolean("skipIntro", false));
        it.putExtra(PlayerActivity.EXTRA_NEXT_TITLE, call.getString("nextTitle", ""));
        it.putExtra(PlayerActivity.EXTRA_DEBUG, call.getBoolean("debug", false));

        // 1 player só: para o inline antes de abrir o player em tela cheia.
        getActivity().runOnUiThread(() -> {
            // Saving the inline URL before stopping lets handleOnResume restart that stream once
            // the fullscreen player closes.
            if (preview != null) { resumeUrl = preview.url(); preview.stop(); }
        });
        // The name must match the @ActivityCallback method onPlayerClosed, or the result never
        // reaches this call.
        startActivityForResult(call, it, "onPlayerClosed");
    }

    // ─── Pré-visualização inline (janela sobre o webview) ───
    // O JS posiciona a área chamando previewRect({vw,x,y,w,h,cx,cy,cw,ch,visible}).
    // vw = largura do viewport CSS; as medidas em CSS são convertidas pra pixels físicos do webview.
    // cx/cy/cw/ch = clipe dentro da área, convertido na mesma proporção.
    @PluginMethod
    public void previewStart(PluginCall call) {
        String url = call.getString("url");
        if (url == null || url.isEmpty()) { call.reject("url obrigatória"); return; }
        getActivity().runOnUiThread(() -> {
            try {
                // The preview is created once and reused by later starts. Only the first call's
                // activity and listener are bound.
                if (preview == null)
                    // Estado inline → JS, via evento previewState.
                    preview = new PreviewPlayer(getActivity(), getBridge().getWebView(), (u, state) -> {
                        JSObject ev = new JSObject();
                        ev.put("url", u);
                        ev.put("state", state);
                        notifyListeners("previewState", ev);
                    });
                // A new explicit start discards any pending resume, so a later onResume does not
                // bring back the older stream.
                resumeUrl = null;
                preview.start(url);
                applyPreviewRect(call);
                call.resolve();
            } catch (Exception e) {
                call.reject("Falha ao abrir a pré-visualização", e);
            }
        });
    }

    @PluginMethod
    public void previewRect(PluginCall call) {
        // With no preview this is a no-op, but the call still resolves.
        getActivity().runOnUiThread(() -> { applyPreviewRect(call); call.resolve(); });
    }

    @PluginMethod
    public void previewStop(PluginCall call) {
        String url = call.getString("url"); // com url, só para o player dessa url
        getActivity().runOnUiThread(() -> {
            // A stop with no URL, or with the URL waiting to be resumed, also cancels that resume.
            // A stream JS stopped stays stopped after fullscreen closes.
            if (url == null || url.equals(resumeUrl)) resumeUrl = null;
            if (preview != null && (url == null || url.equals(preview.url()))) preview.stop();
            call.resolve();
        });
    }

    private void applyPreviewRect(PluginCall call) {
        if (preview == null) return;
        JSONObject d = call.getData();
        double vw = d.optDouble("vw", 0);
        int wvw = getBridge().getWebView().getWidth();
        // Before layout the webview width is 0. The rect is left as it was, and a later
        // previewRect call applies it.
        if (vw <= 0 || wvw <= 0) return;            // sem medida em CSS ainda: aguarda
        // For example, a 1080 px webview with vw 360 gives k = 3, so CSS x = 10 becomes 30
        // physical pixels.
        double k = wvw / vw;                        // CSS px → px físicos do webview
        preview.setRect(px(d, "x", k), px(d, "y", k), px(d, "w", k), px(d, "h", k),
                px(d, "cx", k), px(d, "cy", k), px(d, "cw", k), px(d, "ch", k),
                d.optBoolean("visible", false));
    }

    // optDouble devolve 0 para valores ausentes ou inválidos.
    private static int px(JSONObject d, String key, double k) {
        // Values are rounded, not truncated, so 10.5 × 3 = 31.5 becomes 32.
        return (int) Math.round(d.optDouble(key, 0) * k);
    }

    // Pausa a pré-visualização quando o app vai para o background.
    @Override
    protected void handleOnPause() {
        if (preview != null) preview.pause();
    }

    @Override
    protected void handleOnResume() {
        if (preview == null) return;
        // Reading and clearing the field together means each return from fullscreen triggers at
        // most one restart.
        String back = resumeUrl;
        resumeUrl = null;
        if (back == null) {
            preview.resume();
        } else {
            // Voltou do player em tela cheia: após ~900ms, se nada restaurou o inline,
            // reinicia o stream anterior e avisa o JS com o estado "restarted".
            getBridge().getWebView().postDelayed(() -> {
                // A null url means nothing started the inline player while fullscreen was open. If
                // JS started another stream meanwhile, the old one is not restarted.
                if (preview != null && preview.url() == null) {
                    try {
                        preview.start(back);
                        JSObject ev = new JSObject();
                        ev.put("url", back);
                        ev.put("state", "restarted");
                        notifyListeners("previewState", ev);
                    } catch (Exception ignore) {}
                }
            }, 900);
        }
    }

    // Activity destruída: para a pré-visualização.
    @Override
    protected void handleOnDestroy() {
        if (preview != null) preview.stop();
    }

    // Lê de uma vez o progresso salvo pra várias URLs. Cada entrada em SharedPreferences
    // "aura_progress" tem o formato "position|duration|at|ended" sob a chave = URL.
    // Devolve { url: { position, duration, at, ended } }.
    @PluginMethod
    public void progress(PluginCall call) {
        JSArray urls = call.getArray("urls");
        SharedPreferences prefs = getContext().getSharedPreferences(PlayerActivity.PREFS, Context.MODE_PRIVATE);
        JSObject out = new JSObject();
        try {
            for (int i = 0; urls != null && i < urls.length(); i++) {
                String u = urls.getString(i);
                String v = prefs.getString(u, null);
                if (v == null) continue;
                // split takes a regex, so the pipe is escaped. Entries with fewer than four fields
                // are skipped.
                String[] p = v.split("\\|");
                if (p.length < 4) continue;
                JSObject o = new JSObject();
                o.put("position", Long.parseLong(p[0]));
                o.put("duration", Long.parseLong(p[1]));
                o.put("at", Long.parseLong(p[2]));
                // Only the exact text "1" counts as ended.
                o.put("ended", "1".equals(p[3]));
                out.put(u, o);
            }
        } catch (Exception ignore) {}
        call.resolve(out);
    }

    // Identificador do aparelho: o MAC da Ethernet/Wi-Fi (sysfs ou NetworkInterface).
    // Fallback: ANDROID_ID formatado como MAC; o valor fixo 9774d56d682e549c vira id "".
    // Devolve { id, source } com source ∈ "mac" | "android_id".
    @PluginMethod
    public void deviceId(PluginCall call) {
        JSObject out = new JSObject();
        String mac = hardwareMac();
        out.put("id", mac != null ? mac : androidIdMac());
        // The source is decided by the same null check as the id, so "mac" always comes with a
        // hardware address.
        out.put("source", mac != null ? "mac" : "android_id");
        call.resolve(out);
    }

    // MAC real via sysfs (eth0 cabo, wlan0 Wi-Fi) ou, em último caso, via java.net.NetworkInterface.
    // null quando não há endereço real → deviceId cai no fallback do ANDROID_ID.
    private static String hardwareMac() {
        // eth0 is tried before wlan0, and for each interface sysfs is tried before
        // NetworkInterface.
        for (String iface : new String[]{"eth0", "wlan0"}) {
            // 1) Kernel (sysfs): /sys/class/net/<iface>/address, normalizado.
            try (BufferedReader r = new BufferedReader(
                    new FileReader("/sys/class/net/" + iface + "/address"))) {
                String hex = normalizeMac(r.readLine());
                if (hex != null) return hex;
            } catch (Exception ignore) {}
            // 2) NetworkInterface: 6 bytes → hex, normalizado.
            try {
                NetworkInterface ni = NetworkInterface.getByName(iface);
                byte[] a = ni != null ? ni.getHardwareAddress() : null;
                // When the address is absent or not 6 bytes, this moves on to the next interface
                // name.
                if (a == null || a.length != 6) continue;
                StringBuilder hex = new StringBuilder();
                // Negative bytes print as two hex digits, so byte -1 becomes "FF".
                for (byte b : a) hex.append(String.format("%02X", b));
                String norm = normalizeMac(hex.toString());
                if (norm != null) return norm;
            } catch (Exception ignore) {}
        }
        return null;
    }

    // Texto solto (com ou sem separadores) → "AA:BB:CC:DD:EE:FF" se tiver 12 hex válidos, senão null.
    // Rejeita todos-zero e 02:00:00:00:00:00 (MAC fabricado/não-persistente).
    private static String normalizeMac(String raw) {
        if (raw == null) return null;
        // For example, "aa-bb-cc-dd-ee-ff" becomes "AABBCCDDEEFF", then "AA:BB:CC:DD:EE:FF".
        String hex = raw.replaceAll("[^0-9A-Fa-f]", "").toUpperCase();
        if (hex.length() != 12 || hex.equals("000000000000") || hex.equals("020000000000")) return null;
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < 12; i += 2) { if (i > 0) out.append(':'); out.append(hex, i, i + 2); }
        return out.toString();
    }

    // Fallback: últimos 12 caracteres do ANDROID_ID formatados como MAC. Ausente, curto ou o
    // valor fixo conhecido → "".
    private String androidIdMac() {
        String id = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null || id.length() < 12 || id.equals("9774d56d682e549c")) return "";
        // Only the last 12 characters are used. If they hold any non-hex character, fewer than 12
        // remain after stripping and the result is "".
        String mac = normalizeMac(id.substring(id.length() - 12));
        return mac != null ? mac : "";
    }

    @ActivityCallback
    private void onPlayerClosed(PluginCall call, ActivityResult result) {
        // With no saved call there is nothing to resolve.
        if (call == null) return;
        JSObject out = new JSObject();
        Intent data = result.getData();
        // A cancelled close, or one with no result Intent, reports position and duration 0 and
        // both flags false.
        boolean ok = result.getResultCode() == Activity.RESULT_OK && data != null;
        out.put("position", ok ? data.getLongExtra(PlayerActivity.RESULT_POSITION, 0) : 0L);
        out.put("duration", ok ? data.getLongExtra(PlayerActivity.RESULT_DURATION, 0) : 0L);
        out.put("ended", ok && data.getBooleanExtra(PlayerActivity.RESULT_ENDED, false));
        out.put("next", ok && data.getBooleanExtra(PlayerActivity.RESULT_NEXT, false));
        call.resolve(out);
    }
}
