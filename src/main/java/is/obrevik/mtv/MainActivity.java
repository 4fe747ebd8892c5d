/*
 * Builds a remote-friendly TV interface entirely in code and drives a web video player hosted in a
 * WebView by injecting JavaScript into it. onCreate lays out a toolbar, a paged 3×4 menu grid and
 * a preview pane. It configures the WebView to rewrite the player script and YouTube stylesheets,
 * starts background refreshes of catalogues and lists, and schedules a repeating poll. The poll
 * and page callbacks call preparePage, which injects a cached bootstrap bundle once per document
 * and a short finishing script every time; each sync clears that cache so the next document gets
 * fresh data. Menu sections fill items through fetch, render shows twelve per page, and sync
 * threads post results back with runOnUiThread after checking destroyed.
 */
package is.obrevik.mtv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Playlist identifiers passed to PlaylistSync.fetch. The same value is saved under the
     * "playlist" preference key beside each cached catalogue, and a cache saved under a different
     * identifier is ignored when the catalogue is loaded.
     */
    static final String CHRISTMAS_ID = "PLf-6PUCuVGe4";
    static final String AFTER_DARK_ID = "PLERxmGuRDvrk";
    /**
     * Fetched by syncLists with ETag revalidation; the validated body is saved to listsFile and
     * injected as window.OBREVIK_LISTS.
     */
    static final String LISTS_URL = "https://mtv-lists.example/api/mtv/lists.json";
    LinearLayout root, toolbar, body, menu, preview;
    FrameLayout video;
    ImageView logo;
    GridLayout grid;
    TextView heading, status, pageText;
    Button icelandButton, fullButton, audioButton, compressorButton, adsButton, christmasButtonRef;
    WebView web;
    /**
     * True while the video frame has been moved into root; the preview layout listener skips
     * resizing while it is set.
     */
    boolean full = false;
    /**
     * The current menu heading. The poll and the syncs compare it against exact label strings to
     * decide which menu to rebuild, so these strings must match those assigned in the section
     * methods.
     */
    String section = "Rásir / playlistar";
    /**
     * The {label, cmd} entries from the last fetch. An empty array means the page had nothing yet,
     * and the poll re-runs the section once the page reports it is ready.
     */
    JSONArray items = new JSONArray();
    /**
     * Zero-based page index into items; each page shows 12 entries, matching the 3×4 grid.
     */
    int page = 0;
    Handler timer = new Handler();
    /**
     * Lazily built JSON and script strings; null means "not built yet", and setting pageBootstrap
     * to null forces preparePage to rebuild the bundle.
     */
    String catalogJson, christmasJson, afterDarkJson, listsJson, pageBootstrap;
    /**
     * Used by adsOn only until the user has stored an explicit choice.
     */
    boolean serverAdsDefault = false;
    JSONArray hideOwn = new JSONArray();
    boolean destroyed = false;
    boolean audioEnabled = true;
    /**
     * Allows only one loudness request in flight; cleared on the UI thread whether the request
     * succeeds or fails.
     */
    boolean audioFetching = false;
    boolean audioCacheLoaded = false;
    /**
     * Loudness metadata keyed by video id, seeded from preferences and the bundled asset in
     * audioSeed and persisted whole after each successful fetch.
     */
    JSONObject audioCache = new JSONObject();
    /**
     * Maps a video id to the earliest wall-clock time in milliseconds at which a failed loudness
     * fetch may be retried.
     */
    Map<String, Long> audioFailures = new HashMap<>();
    DspTrial dsp;
    DiagnosticUi diagnostic;
    AppUpdater updater;
    final int BG = Color.rgb(6, 28, 33), CARD = Color.rgb(12, 53, 60), ACCENT = Color.rgb(22, 103, 108), INK = Color.rgb(188, 242, 232);

    /**
     * Converts dp to pixels, rounding half up through the +0.5 and the int cast; at density 1.5,
     * dp(3) is 4.5 + 0.5 = 5 pixels.
     */
    int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + .5f); }

    /**
     * Sticky immersive mode lets system bars reappear briefly, so this is reapplied on resume and
     * after every fullscreen change.
     */
    @SuppressWarnings("deprecation")
    void immersive() {
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * Wraps code in a try/catch IIFE so a throw in injected code only logs a console warning. The
     * result is discarded, so this is only for side effects.
     */
    void js(String code) { web.evaluateJavascript("(function(){try{" + code + "}catch(e){console.warn(e);}})()", null); }

    /**
     * Repeating main-thread poll, first posted 1.5 s after onCreate or onResume and reposted every
     * 2.5 s; onPause and onDestroy remove it.
     */
    Runnable poll = new Runnable() { public void run() {
        preparePage();
        diagnosticPoll();
        // Each page-side tick hook is called only if the page has defined it, so calls before the
        // bootstrap lands do nothing.
        js("if(window.obrevikIcelandTick)window.obrevikIcelandTick();if(window.obrevikChristmasTick)window.obrevikChristmasTick();if(window.obrevikAfterDarkTick)window.obrevikAfterDarkTick();if(window.obrevikListsTick)window.obrevikListsTick();");
        // The page returns JSON text, and on any error it returns '{}', so the callback always
        // receives something parseable.
        web.evaluateJavascript("(function(){try{return JSON.stringify({title:(player&&player.getVideoData?player.getVideoData().title:'')||'',channel:(channelInfo[currentChannel]||{}).name||'',ready:databaseLoaded,videoId:(player&&player.getVideoData?player.getVideoData().video_id:''),audioTrial:currentChannel==='__obrevik_audio_test',position:(player&&player.getCurrentTime?player.getCurrentTime():0),playerState:(player&&player.getPlayerState?player.getPlayerState():-1)});}catch(e){return '{}';}})()", new ValueCallback<String>() { public void onReceiveValue(String value) { try {
            // evaluateJavascript delivers the returned string as a JSON string literal; wrapping
            // it in brackets and taking getString(0) unquotes it before parsing. Any failure in
            // this callback is swallowed and the next poll tries again.
            JSONObject info = new JSONObject(new JSONArray("[" + value + "]").getString(0));
            if (dsp != null) dsp.track(info);
            // Loudness data is requested only while normalisation is on or the audio trial channel
            // is playing.
            if (audioEnabled || info.optBoolean("audioTrial")) ensureAudioMetadata(info.optString("videoId"));
            status.setText(info.optString("channel") + "\n" + info.optString("title"));
            // Retries a section whose menu came back empty because the page's data had not loaded.
            // "Minn listi" is absent here because its menu always has at least two fixed entries.
            if (items.length() == 0 && info.optBoolean("ready")) {
                if (section.equals("Velja ár")) years();
                else if (section.equals("Rásir / playlistar")) channels();
                else if (section.equals("Íslenskt")) icelandic();
                else if (section.equals("Jólin")) christmas();
                else if (section.equals("Hafið after Dark")) afterDark();
                else if (section.equals("Hljóðpróf")) audioTests();
            }
        } catch (Exception ignored) {} }});
        // Reschedules immediately; the evaluateJavascript callback above may run after this
        // repost.
        timer.postDelayed(this, 2500);
    }};

    TextView text(String t, int sp) { TextView v = new TextView(this); v.setText(t); v.setTextColor(INK); v.setTextSize(sp); v.setPadding(dp(12), dp(8), dp(12), dp(8)); return v; }

    /**
     * The focused and pressed states share the highlighted drawable. The empty state set matches
     * every state, so it must be added last or it would shadow the others.
     */
    Button button(String label, final Runnable action) {
        Button b = new Button(this);
        b.setText(label); b.setTextSize(15); b.setTextColor(INK); b.setAllCaps(false); b.setPadding(dp(8), dp(4), dp(8), dp(4));
        StateListDrawable state = new StateListDrawable();
        GradientDrawable focus = new GradientDrawable(); focus.setColor(ACCENT); focus.setStroke(dp(2), Color.rgb(95, 225, 207)); focus.setCornerRadius(dp(6));
        GradientDrawable idle = new GradientDrawable(); idle.setColor(CARD); idle.setCornerRadius(dp(6));
        state.addState(new int[]{android.R.attr.state_focused}, focus);
        state.addState(new int[]{android.R.attr.state_pressed}, focus);
        state.addState(new int[]{}, idle); b.setBackground(state);
        b.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { action.run(); }});
        return b;
    }

    /**
     * Zero width with weight 1 makes sibling buttons split the row equally, at a fixed 48 dp
     * height.
     */
    void add(LinearLayout parent, Button b) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(48), 1); params.setMargins(dp(3), dp(3), dp(3), dp(3));
        parent.addView(b, params);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        updater = new AppUpdater(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); immersive();
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(BG); root.setPadding(dp(12), dp(10), dp(12), dp(10)); setContentView(root);
        TextView title = text("Obrevik mtv", 22); title.setTypeface(null, android.graphics.Typeface.BOLD);
        // The title takes a fixed 132 dp, and the weighted buttons share the remaining width.
        toolbar = new LinearLayout(this); root.addView(toolbar); toolbar.addView(title, new LinearLayout.LayoutParams(dp(132), dp(48)));
        add(toolbar, button("Rásir / playlistar", new Runnable() { public void run() { channels(); }}));
        icelandButton = button("Íslenskt", new Runnable() { public void run() { icelandic(); }}); add(toolbar, icelandButton);
        Button christmas = button("Jólin", new Runnable() { public void run() { christmas(); }});
        Drawable hat = getResources().getDrawable(R.drawable.santa_hat, null);
        hat.setBounds(0, 0, dp(25), dp(22)); christmas.setCompoundDrawables(hat, null, null, null);
        christmas.setCompoundDrawablePadding(dp(3));
        // Kept so applyListsMeta can hide this button later.
        add(toolbar, christmas); christmasButtonRef = christmas;
        add(toolbar, button("Velja ár", new Runnable() { public void run() { years(); }}));
        add(toolbar, button("Minn listi", new Runnable() { public void run() { saved(); }}));
        fullButton = button("Fullur skjár", new Runnable() { public void run() { fullscreen(true); }}); add(toolbar, fullButton);
        audioButton = button("Jafna hljóð", new Runnable() { public void run() { audioDialog(); }});
        // One weighted column holds the audio and compressor buttons stacked, so together they
        // take a single toolbar share.
        LinearLayout audioColumn = new LinearLayout(this); audioColumn.setOrientation(LinearLayout.VERTICAL);
        toolbar.addView(audioColumn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams audioParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)); audioParams.setMargins(dp(3), dp(3), dp(3), dp(3));
        audioColumn.addView(audioButton, audioParams);
        compressorButton = button("Compressor: slökkt", new Runnable() { public void run() {
            if (dsp != null) dsp.toggle();
        }});
        compressorButton.setTextSize(12); compressorButton.setMaxLines(2);
        LinearLayout.LayoutParams compressorParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
        compressorParams.setMargins(dp(3), 0, dp(3), dp(3));
        audioColumn.addView(compressorButton, compressorParams);
        // dsp is still null here, so updateCompressorButton shows the off label in red until dsp
        // updates it.
        updateAudioButton();
        body = new LinearLayout(this); root.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        menu = new LinearLayout(this); menu.setOrientation(LinearLayout.VERTICAL); body.addView(menu, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.15f));
        preview = new LinearLayout(this); preview.setOrientation(LinearLayout.VERTICAL); preview.setGravity(Gravity.CENTER); body.addView(preview, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        // 3 columns × 4 rows gives 12 cells, the page size used by render and the pager buttons.
        heading = text(section, 20); menu.addView(heading); grid = new GridLayout(this); grid.setColumnCount(3); grid.setRowCount(4); menu.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout pager = new LinearLayout(this); menu.addView(pager);
        add(pager, button("Fyrri síða", new Runnable() { public void run() { if (page > 0) { page--; render(); }}}));
        pageText = text("", 14); pager.addView(pageText, new LinearLayout.LayoutParams(dp(65), dp(48)));
        // Advances only if at least one item lies beyond this page: with 25 items on page 1, (1 +
        // 1) × 12 = 24 < 25, so page 2 shows only item 24.
        add(pager, button("Næsta síða", new Runnable() { public void run() { if ((page + 1) * 12 < items.length()) { page++; render(); }}}));
        // Each click stores an explicit preference, which from then on overrides serverAdsDefault,
        // then relabels the button and tells the live page.
        adsButton = button("", new Runnable() { public void run() {
            getSharedPreferences("thverhaus_lists", MODE_PRIVATE).edit().putBoolean("ads", !adsOn()).apply();
            updateAdsButton();
            js("if(window.obrevikSetAds)window.obrevikSetAds(" + adsOn() + ");");
        }});
        adsButton.setTextSize(13); add(pager, adsButton); updateAdsButton();
        add(pager, button("Uppfæra app", new Runnable() { public void run() { updater.check(); }}));

        // The WebView never takes focus, so D-pad navigation stays on the native buttons.
        web = new WebView(this); web.setBackgroundColor(Color.BLACK); web.setFocusable(false); web.setFocusableInTouchMode(false);
        video = new FrameLayout(this); video.setBackgroundColor(Color.BLACK); video.addView(web, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        logo = new ImageView(this); logo.setImageResource(R.drawable.obrevik_logo); logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setAlpha(.94f); logo.setFocusable(false); logo.setClickable(false);
        FrameLayout.LayoutParams logoParams = new FrameLayout.LayoutParams(dp(110), dp(63), Gravity.TOP | Gravity.LEFT); logoParams.setMargins(dp(12), dp(12), 0, 0); video.addView(logo, logoParams);
        preview.addView(video, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(210)));
        // Hover and touch events are consumed so the page cannot be operated directly; playback is
        // controlled only by the native buttons and keys.
        web.setOnHoverListener(new View.OnHoverListener() { public boolean onHover(View v, MotionEvent e) { return true; }});
        web.setOnTouchListener(new View.OnTouchListener() { public boolean onTouch(View v, MotionEvent e) { return true; }});
        status = text("Hleð myndböndum…", 16); status.setMaxLines(3); preview.addView(status);
        LinearLayout controls = new LinearLayout(this); preview.addView(controls);
        add(controls, button("Fyrra", new Runnable() { public void run() { js("previousVideo();"); }}));
        add(controls, button("Spila / hlé", new Runnable() { public void run() { togglePlay(); }}));
        add(controls, button("Næsta", new Runnable() { public void run() { js("nextVideo();"); }}));

        // Allows playback to start without a user gesture inside the page.
        WebSettings s = web.getSettings(); s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(false); s.setAllowContentAccess(false); s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Rewrites the user agent to look like desktop Linux: "Android" and everything up to the
        // next ';' or ')' becomes "X11; Linux x86_64", and the "; wv" and " Mobile" tokens are
        // dropped. For example, "Linux; Android 12; TV Build/X; wv)" becomes "Linux; X11; Linux
        // x86_64; TV Build/X)".
        String agent = s.getUserAgentString().replaceAll("(?i)android[^;)]*", "X11; Linux x86_64").replace("; wv", "").replace(" Mobile", "");
        s.setUserAgentString(agent + " ObrevikMtv/0.27"); s.setUseWideViewPort(true); s.setLoadWithOverviewMode(true);
        // Lets embedded frames from other origins keep cookies.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);
        web.setWebChromeClient(new WebChromeClient());
        web.setWebViewClient(new WebViewClient() {
            // Both callbacks may fire for one document; the page-side ready flag keeps the
            // bootstrap from being injected twice.
            @Override public void onPageCommitVisible(WebView view, String url) { preparePage(); }
            @Override public void onPageFinished(WebView view, String url) { preparePage(); if (section.equals("Rásir / playlistar")) channels(); }
            // Only a main-frame failure updates the status; failed subresources are ignored.
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) { if (request.isForMainFrame()) status.setText("Ekki náðist samband. Opnaðu appið aftur."); }
            // Runs off the main thread. Each helper returns null for URLs it does not handle,
            // which lets the WebView load the request normally.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                WebResourceResponse css = tvPlayerCss(request); if (css != null) return css;
                return tvPlayerScript(request.getUrl());
            }
        });
        // Each sync runs on its own thread; loadListsMeta reads the saved lists synchronously so
        // the hide and ads defaults apply before any network result.
        syncPlaylist();
        syncChristmas();
        syncAfterDark();
        loadListsMeta();
        syncLists();
        dsp = new DspTrial(this); dsp.install();
        installFrameGuard();
        installPageStart();
        // Child 0 of the toolbar is the title, so child 1 is the first menu button.
        web.loadUrl("https://wantmymtv.org/player.html"); toolbar.getChildAt(1).requestFocus(); timer.postDelayed(poll, 1500);
        // Keeps the preview 16:9 but leaves at least 150 dp below it, with a 100 dp floor. At
        // density 2, with 800 px width and 600 px height: 800 × 9 / 16 = 450, max(200, 600 − 300)
        // = 300, so the height is 300.
        preview.addOnLayoutChangeListener(new View.OnLayoutChangeListener() { public void onLayoutChange(View v, int l, int t, int r, int c, int ol, int ot, int or, int oc) {
            if (full || r <= l) return;
            int available = c - t; int height = Math.min((r - l) * 9 / 16, Math.max(dp(100), available - dp(150)));
            // Changes the height only when it differs, because requestLayout triggers this
            // listener again.
            if (video.getLayoutParams().height != height) { video.getLayoutParams().height = height; video.requestLayout(); }
        }});
    }

    /**
     * Asks the page whether its ready flag is set. It injects the bootstrap only when the flag is
     * not set, and appends the finishing script on every call, so ads, lists, recovery and audio
     * state are reapplied after each poll and page reload.
     */
    void preparePage() {
        try {
            // Built once and kept until a catalogue or list sync sets it back to null, so the next
            // call rebuilds it with fresh data. The window.__obrevikNativeReady flag is set only by
            // the last statement, so a throw part way through leaves it unset and the next poll
            // injects the whole bundle again. An IOException from asset() leaves the field null
            // and is retried the same way.
            if (pageBootstrap == null) pageBootstrap = "if(document.head&&document.documentElement&&!window.__obrevikNativeReady){window.REWIND_TV=true;var s=document.getElementById('tv-app-style');if(!s){s=document.createElement('style');s.id='tv-app-style';document.head.appendChild(s);}s.textContent=" + JSONObject.quote("html,body{width:100%!important;height:100%!important;margin:0!important;padding:0!important;overflow:hidden!important;background:#000!important}body>*:not(.player-stage){display:none!important}.player-stage,.container,.tv-frame,.tv-screen{position:fixed!important;inset:0!important;width:100%!important;height:100%!important;max-width:none!important;max-height:none!important;margin:0!important;padding:0!important;border:0!important;box-shadow:none!important;background:#000!important}.tv-screen>*:not(#player):not(#loading){display:none!important}.container>*:not(:first-child){display:none!important}.volume-control,#gr-mini-chat,.crt-overlay{display:none!important}#player{pointer-events:none!important;position:absolute!important;inset:0!important;width:100%!important;height:100%!important}") + ";\n" + asset("cleanup.js") + "\nwindow.OBREVIK_ICELAND_CATALOG=" + icelandicCatalog() + ";\n" + asset("shuffle-bag.js") + "\n" + asset("icelandic.js") + "\nwindow.OBREVIK_CHRISTMAS_CATALOG=" + christmasCatalog() + ";\n" + asset("christmas.js") + "\nwindow.OBREVIK_AFTER_DARK_CATALOG=" + afterDarkCatalog() + ";\n" + asset("after-dark.js") + "\nwindow.OBREVIK_LISTS=" + listsCatalog() + ";\n" + asset("obrevik-lists.js") + "\n" + asset("player-recovery.js") + "\nwindow.OBREVIK_AUDIO_META=" + audioSeed() + ";window.OBREVIK_AUDIO_TESTS=" + asset("audio-tests.json") + ";\n" + asset("audio-level.js") + "\nwindow.__obrevikNativeReady=true;}";
            // Captured before the asynchronous callback, so the callback injects the bundle built
            // now even if a sync clears pageBootstrap in the meantime.
            final String boot = pageBootstrap;
            // Rebuilt on each call so it always carries the current adsOn and audioEnabled values.
            final String finish = "if(window.obrevikInstallRecovery)window.obrevikInstallRecovery();if(window.obrevikSetAds)window.obrevikSetAds(" + adsOn() + ");if(window.obrevikInstallLists)window.obrevikInstallLists();if(window.obrevikAudioTick){window.obrevikAudioSetEnabled(" + audioEnabled + ");window.obrevikAudioTick();}";
            web.evaluateJavascript("!!window.__obrevikNativeReady", new ValueCallback<String>() { public void onReceiveValue(String ready) {
                if (destroyed) return;
                // ready arrives as the JSON text "true" or "false"; destroyed guards against a
                // callback arriving after the WebView is gone.
                js((!"true".equals(ready) ? (boot + ";") : "") + finish);
            }});
        } catch (Exception e) { Log.w("ObrevikMtv", "Page setup failed; will retry", e); }
    }

    /**
     * Intercepts only the HTTPS player.js on the player host and fetches it itself. Non-200
     * replies, bodies over 3,000,000 bytes and any exception return null, so the WebView falls
     * back to its own load.
     */
    WebResourceResponse tvPlayerScript(Uri uri) {
        if (!"https".equals(uri.getScheme()) || !"wantmymtv.org".equals(uri.getHost()) || !"/player.js".equals(uri.getPath())) return null;
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(uri.toString()).openConnection();
            // Requests an uncompressed body so the regex rewrite below works on plain text.
            c.setConnectTimeout(10000); c.setReadTimeout(10000); c.setRequestProperty("Accept-Encoding", "identity");
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            InputStream input = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] block = new byte[8192]; int read;
            while ((read = input.read(block)) != -1) {
                out.write(block, 0, read); if (out.size() > 3000000) return null;
            }
            // Forces every "controls:" and "fs:" option value to 0, matching up to the next comma,
            // brace or line break; for example, "controls: 1," becomes "controls: 0,".
            input.close(); String script = out.toString("UTF-8")
                .replaceAll("\\bcontrols\\s*:\\s*[^,}\\r\\n]+", "controls: 0")
                .replaceAll("\\bfs\\s*:\\s*[^,}\\r\\n]+", "fs: 0");
            // The TV flag is prepended so it exists before the player code runs, and the recovery
            // script is appended after it.
            script = "window.REWIND_TV=true;\n" + script + "\n;" + asset("player-recovery.js");
            return new WebResourceResponse("application/javascript", "UTF-8", new ByteArrayInputStream(script.getBytes("UTF-8")));
        } catch (Exception ignored) { return null; }
        finally { if (c != null) c.disconnect(); }
    }

    /**
     * Handles HTTPS requests to the four YouTube hosts. The path must start with /s/player/ and
     * end in .css, or start with /s/_/ytembeds/. So /s/player/x/www-player.css passes,
     * /s/player/x/base.js is rejected, and ytembeds paths are then filtered by content type.
     */
    WebResourceResponse tvPlayerCss(WebResourceRequest request) {
        Uri uri = request.getUrl(); String host = uri.getHost(), path = uri.getPath();
        boolean youtube = "www.youtube.com".equals(host) || "youtube.com".equals(host)
            || "www.youtube-nocookie.com".equals(host) || "youtube-nocookie.com".equals(host);
        if (!youtube || !"https".equals(uri.getScheme()) || path == null
            || (!path.startsWith("/s/player/") && !path.startsWith("/s/_/ytembeds/"))
            || (!path.endsWith(".css") && !path.startsWith("/s/_/ytembeds/"))) return null;
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(uri.toString()).openConnection();
            c.setConnectTimeout(10000); c.setReadTimeout(10000); c.setRequestProperty("Accept-Encoding", "identity");
            // Forwards the frame's User-Agent, Referer and Accept-Language so the server answers
            // as it would to the frame itself.
            for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) {
                if (header.getKey().equalsIgnoreCase("User-Agent") || header.getKey().equalsIgnoreCase("Referer")
                    || header.getKey().equalsIgnoreCase("Accept-Language")) c.setRequestProperty(header.getKey(), header.getValue());
            }
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            String type = c.getContentType();
            // A ytembeds response that is not text/css returns null and loads untouched.
            if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("text/css")) return null;
            InputStream input = c.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] block = new byte[8192]; int read;
            while ((read = input.read(block)) != -1) { out.write(block, 0, read); if (out.size() > 5000000) return null; }
            input.close();
            // player-clean.css is appended after the original rules, so under the CSS cascade it
            // wins ties of equal specificity.
            out.write("\n/* Obrevik mtv clean playback */\n".getBytes("UTF-8"));
            InputStream clean = getAssets().open("player-clean.css");
            while ((read = clean.read(block)) != -1) out.write(block, 0, read);
            clean.close();
            return new WebResourceResponse("text/css", "UTF-8", new ByteArrayInputStream(out.toByteArray()));
        } catch (Exception ignored) { return null; }
        finally { if (c != null) c.disconnect(); }
    }

    /**
     * Sets the TV flag before any page script on the player origin. The bootstrap and the
     * rewritten player.js set it too, so it is still present where document-start scripting is
     * unsupported. Catching Throwable also covers a missing library method.
     */
    void installPageStart() {
        try {
            if (WebViewFeature.isFeatureSupported("DOCUMENT_START_SCRIPT"))
                WebViewCompat.addDocumentStartJavaScript(web, "window.REWIND_TV=true;", Collections.singleton("https://wantmymtv.org"));
        } catch (Throwable t) { Log.w("ObrevikMtv", "Early player flag unavailable", t); }
    }

    /**
     * Registers endcards.js for the YouTube origins so it runs at document start inside embedded
     * frames. Without the feature, only the stylesheet rewrite in tvPlayerCss applies.
     */
    void installFrameGuard() {
        try {
            if (WebViewFeature.isFeatureSupported("DOCUMENT_START_SCRIPT")) {
                InputStream input = getAssets().open("endcards.js");
                ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] block = new byte[4096]; int read;
                while ((read = input.read(block)) != -1) out.write(block, 0, read);
                input.close();
                Set<String> origins = new HashSet<>(Arrays.asList(
                    "https://www.youtube.com", "https://youtube.com",
                    "https://www.youtube-nocookie.com", "https://youtube-nocookie.com"));
                WebViewCompat.addDocumentStartJavaScript(web, out.toString("UTF-8"), origins);
                Log.i("ObrevikMtv", "YouTube document-start guard installed");
            } else Log.w("ObrevikMtv", "Document-start scripting unavailable; using CSS fallback");
        } catch (Throwable t) { Log.w("ObrevikMtv", "YouTube frame guard unavailable; using CSS fallback", t); }
    }

    /**
     * Runs the cleanup script in the current page on demand; a failure to read the asset shows a
     * status message instead.
     */
    void cleanOverlays() {
        try {
            InputStream input = getAssets().open("cleanup.js");
            ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] block = new byte[4096]; int read;
            while ((read = input.read(block)) != -1) out.write(block, 0, read);
            input.close(); js(out.toString("UTF-8"));
        } catch (Exception e) { status.setText("Ekki tókst að hreinsa yfirlagningar."); }
    }
    /**
     * Reads a whole asset as UTF-8 and closes the stream in finally. A missing asset throws
     * IOException to the caller.
     */
    String asset(String name) throws IOException {
        InputStream in = getAssets().open(name);
        try { ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] b = new byte[4096]; int n; while ((n = in.read(b)) != -1) out.write(b, 0, n); return out.toString("UTF-8"); }
        finally { in.close(); }
    }
    /**
     * Starts from the bundled asset and swaps in the saved copy only when it was saved for
     * PlaylistSync.ID, has 1 to 6000 entries and every id passes PlaylistSync.valid. If the asset
     * read throws, catalogJson stays null and the next call retries.
     */
    String icelandicCatalog() throws IOException {
        if (catalogJson == null) {
            catalogJson = asset("icelandic-catalog.json");
            SharedPreferences prefs = getSharedPreferences("icelandic_playlist", MODE_PRIVATE);
            String cached = prefs.getString("videos", null);
            if (PlaylistSync.ID.equals(prefs.getString("playlist", null)) && cached != null) try {
                JSONArray a = new JSONArray(cached); boolean ok = a.length() > 0 && a.length() <= 6000;
                // ok is part of the loop condition, so the scan stops at the first invalid id.
                for (int i = 0; ok && i < a.length(); i++) ok = PlaylistSync.valid(a.getJSONObject(i).optString("id"));
                if (ok) catalogJson = cached;
            } catch (Exception e) { Log.w("ObrevikMtv", "Ignoring invalid cached playlist", e); }
        }
        return catalogJson;
    }

    /**
     * Fetches on a background thread. On success the UI thread replaces the catalogue, persists
     * it, pushes it into the live page and refreshes the Icelandic menu if it is showing; on
     * failure the saved catalogue stays in use.
     */
    void syncPlaylist() {
        new Thread(new Runnable() { public void run() {
            try {
                final String fresh = PlaylistSync.fetch().toString();
                runOnUiThread(new Runnable() { public void run() {
                    if (destroyed) return;
                    // Clearing the bundle makes the next document embed the fresh catalogue, while
                    // the current document receives it through obrevikUpdateIceland.
                    catalogJson = fresh; pageBootstrap = null;
                    getSharedPreferences("icelandic_playlist", MODE_PRIVATE).edit().putString("playlist", PlaylistSync.ID).putString("videos", fresh).putLong("updated", System.currentTimeMillis()).apply();
                    js("if(window.obrevikUpdateIceland)window.obrevikUpdateIceland(" + fresh + ");");
                    // An empty menu is left for the poll to fill; a non-empty one is re-read
                    // through the items hook instead of the start hook that icelandic() calls.
                    if (section.equals("Íslenskt") && items.length() > 0) fetch("window.obrevikIcelandItems ? window.obrevikIcelandItems() : []");
                }});
            } catch (Exception e) { Log.w("ObrevikMtv", "Playlist refresh unavailable; retained saved catalogue", e); }
        }}, "ObrevikPlaylistSync").start();
    }

    /**
     * Same cache rules as icelandicCatalog, using the christmas_playlist preferences and
     * CHRISTMAS_ID.
     */
    String christmasCatalog() throws IOException {
        if (christmasJson == null) {
            christmasJson = asset("christmas-catalog.json");
            SharedPreferences prefs = getSharedPreferences("christmas_playlist", MODE_PRIVATE);
            String cached = prefs.getString("videos", null);
            if (CHRISTMAS_ID.equals(prefs.getString("playlist", null)) && cached != null) try {
                JSONArray a = new JSONArray(cached); boolean ok = a.length() > 0 && a.length() <= 6000;
                for (int i = 0; ok && i < a.length(); i++) ok = PlaylistSync.valid(a.getJSONObject(i).optString("id"));
                if (ok) christmasJson = cached;
            } catch (Exception e) { Log.w("ObrevikMtv", "Ignoring invalid cached playlist", e); }
        }
        return christmasJson;
    }

    /**
     * Same flow as syncPlaylist for the Christmas playlist, updating the page through
     * obrevikUpdateChristmas.
     */
    void syncChristmas() {
        new Thread(new Runnable() { public void run() {
            try {
                final String fresh = PlaylistSync.fetch(CHRISTMAS_ID).toString();
                runOnUiThread(new Runnable() { public void run() {
                    if (destroyed) return;
                    christmasJson = fresh; pageBootstrap = null;
                    getSharedPreferences("christmas_playlist", MODE_PRIVATE).edit().putString("playlist", CHRISTMAS_ID).putString("videos", fresh).putLong("updated", System.currentTimeMillis()).apply();
                    js("if(window.obrevikUpdateChristmas)window.obrevikUpdateChristmas(" + fresh + ");");
                    if (section.equals("Jólin") && items.length() > 0) fetch("window.obrevikChristmasItems ? window.obrevikChristmasItems() : []");
                }});
            } catch (Exception e) { Log.w("ObrevikMtv", "Playlist refresh unavailable; retained saved catalogue", e); }
        }}, "ObrevikChristmasSync").start();
    }

    /**
     * Same cache rules as icelandicCatalog, using the after_dark_playlist preferences and
     * AFTER_DARK_ID.
     */
    String afterDarkCatalog() throws IOException {
        if (afterDarkJson == null) {
            afterDarkJson = asset("after-dark-catalog.json");
            SharedPreferences prefs = getSharedPreferences("after_dark_playlist", MODE_PRIVATE);
            String cached = prefs.getString("videos", null);
            if (AFTER_DARK_ID.equals(prefs.getString("playlist", null)) && cached != null) try {
                JSONArray a = new JSONArray(cached); boolean ok = a.length() > 0 && a.length() <= 6000;
                for (int i = 0; ok && i < a.length(); i++) ok = PlaylistSync.valid(a.getJSONObject(i).optString("id"));
                if (ok) afterDarkJson = cached;
            } catch (Exception e) { Log.w("ObrevikMtv", "Ignoring invalid cached playlist", e); }
        }
        return afterDarkJson;
    }

    /**
     * Same flow as syncPlaylist for the After Dark playlist, refreshing its menu only if it is
     * showing with items.
     */
    void syncAfterDark() {
        new Thread(new Runnable() { public void run() {
            try {
                final String fresh = PlaylistSync.fetch(AFTER_DARK_ID).toString();
                runOnUiThread(new Runnable() { public void run() {
                    if (destroyed) return;
                    afterDarkJson = fresh; pageBootstrap = null;
                    getSharedPreferences("after_dark_playlist", MODE_PRIVATE).edit().putString("playlist", AFTER_DARK_ID).putString("videos", fresh).putLong("updated", System.currentTimeMillis()).apply();
                    js("if(window.obrevikUpdateAfterDark)window.obrevikUpdateAfterDark(" + fresh + ");");
                    if (section.equals("Hafið after Dark") && items.length() > 0) fetch("window.obrevikAfterDarkItems ? window.obrevikAfterDarkItems() : []");
                }});
            } catch (Exception e) { Log.w("ObrevikMtv", "Playlist refresh unavailable; retained saved catalogue", e); }
        }}, "ObrevikAfterDarkSync").start();
    }

    File listsFile() { return new File(getFilesDir(), "thverhaus-lists.json"); }
    /**
     * Defaults to the text "null", which becomes a JavaScript null in the bootstrap. The saved
     * file is used only if its size is between 0 and 8,000,000 bytes (both excluded) and it passes
     * validLists. The default is set before the try, so a failed read is not retried until
     * syncLists replaces the value.
     */
    String listsCatalog() {
        if (listsJson == null) {
            listsJson = "null";
            try {
                File file = listsFile();
                if (file.exists() && file.length() > 0 && file.length() < 8000000) {
                    FileInputStream input = new FileInputStream(file);
                    try {
                        ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] block = new byte[16384]; int read;
                        while ((read = input.read(block)) != -1) out.write(block, 0, read);
                        String cached = out.toString("UTF-8"); if (validLists(cached) != null) listsJson = cached;
                    } finally { input.close(); }
                }
            } catch (Exception e) { Log.w("ObrevikMtv", "Ignoring saved lists", e); }
        }
        return listsJson;
    }
    /**
     * Requires format 1 and a "lists" array in which every entry has an "ids" array of ids that
     * pass PlaylistSync.valid. A missing field throws and yields null, and an empty lists array
     * passes.
     */
    static JSONObject validLists(String value) {
        try {
            JSONObject list = new JSONObject(value);
            if (list.optInt("format") != 1) return null;
            JSONArray lists = list.getJSONArray("lists");
            for (int i = 0; i < lists.length(); i++) {
                JSONArray ids = lists.getJSONObject(i).getJSONArray("ids");
                for (int j = 0; j < ids.length(); j++) if (!PlaylistSync.valid(ids.optString(j))) return null;
            }
            return list;
        } catch (Exception e) { return null; }
    }
    boolean adsOn() {
        SharedPreferences prefs = getSharedPreferences("thverhaus_lists", MODE_PRIVATE);
        // An explicit user choice always wins; without one, the server default applies.
        return prefs.contains("ads") ? prefs.getBoolean("ads", false) : serverAdsDefault;
    }
    void updateAdsButton() { if (adsButton != null) adsButton.setText(adsOn() ? "Auglýsingar: á" : "Auglýsingar: af"); }
    /**
     * Reads the server's ads default and its hide list; a missing hideOwn is treated as empty, so
     * both buttons stay visible.
     */
    void applyListsMeta(JSONObject meta) {
        serverAdsDefault = meta.optBoolean("adsDefault", false);
        hideOwn = meta.optJSONArray("hideOwn");
        if (hideOwn == null) hideOwn = new JSONArray();
        String hidden = hideOwn.toString();
        // Matches quoted names within the serialized array, so ["christmas"] hides only the
        // Christmas button.
        if (icelandButton != null) icelandButton.setVisibility(hidden.contains("\"iceland\"") ? View.GONE : View.VISIBLE);
        if (christmasButtonRef != null) christmasButtonRef.setVisibility(hidden.contains("\"christmas\"") ? View.GONE : View.VISIBLE);
        updateAdsButton();
    }
    /**
     * Runs at startup from the saved file. The "null" default fails validation, so nothing is
     * applied and the built-in defaults remain.
     */
    void loadListsMeta() { JSONObject meta = validLists(listsCatalog()); if (meta != null) applyListsMeta(meta); }
    /**
     * Downloads the lists with an ETag check, optional gzip and an 8,000,000-byte cap, validates
     * them, and replaces the saved file through a temporary file. Only then does the UI thread
     * store the new ETag and apply the lists. Any failure keeps the previous file and ETag.
     */
    void syncLists() {
        new Thread(new Runnable() { public void run() {
            final SharedPreferences prefs = getSharedPreferences("thverhaus_lists", MODE_PRIVATE);
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(LISTS_URL).openConnection();
                c.setConnectTimeout(12000); c.setReadTimeout(30000); c.setRequestProperty("Accept-Encoding", "gzip");
                c.setRequestProperty("User-Agent", "ObrevikMtv/0.27");
                String tag = prefs.getString("etag", null);
                // The ETag is sent only while the file exists, since a 304 reply would otherwise
                // leave no lists to use.
                if (tag != null && listsFile().exists()) c.setRequestProperty("If-None-Match", tag);
                int status = c.getResponseCode();
                // Returning here still runs the finally block, which disconnects.
                if (status == HttpURLConnection.HTTP_NOT_MODIFIED) return;
                if (status != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + status);
                InputStream input = c.getInputStream();
                if ("gzip".equalsIgnoreCase(c.getContentEncoding())) input = new GZIPInputStream(input);
                ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] block = new byte[16384]; int read;
                while ((read = input.read(block)) != -1) { out.write(block, 0, read); if (out.size() > 8000000) throw new IOException("Oversized lists"); }
                input.close();
                final String fresh = out.toString("UTF-8"); final JSONObject meta = validLists(fresh);
                if (meta == null) throw new IOException("Invalid lists");
                File tmp = new File(getFilesDir(), "thverhaus-lists.tmp");
                try (FileOutputStream output = new FileOutputStream(tmp)) {
                    // Syncing the temporary file before the rename ensures the renamed file has
                    // its bytes on storage.
                    output.write(fresh.getBytes("UTF-8")); output.getFD().sync();
                }
                // A failed rename throws before the ETag is stored, so the next run downloads the
                // whole body again.
                if (!tmp.renameTo(listsFile())) throw new IOException("Could not save lists");
                final String newTag = c.getHeaderField("ETag");
                runOnUiThread(new Runnable() { public void run() {
                    if (destroyed) return;
                    // If the activity was destroyed after the rename, the ETag is not stored and
                    // the next sync makes a full download.
                    prefs.edit().putString("etag", newTag).putLong("updated", System.currentTimeMillis()).apply();
                    listsJson = fresh; pageBootstrap = null; applyListsMeta(meta);
                    js("if(window.obrevikUpdateLists)window.obrevikUpdateLists(" + fresh + ");if(window.obrevikSetAds)window.obrevikSetAds(" + adsOn() + ");");
                    // The channel menu includes entries built from the lists, so it is rebuilt if
                    // it is showing.
                    if (section.equals("Rásir / playlistar")) channels();
                }});
            } catch (Exception e) { Log.w("ObrevikMtv", "Lists refresh unavailable; retained saved lists", e); }
            finally { if (c != null) c.disconnect(); }
        }}, "ObrevikListsSync").start();
    }

    /**
     * Injects the same catalogue and scripts as the bootstrap into the current document; a failure
     * is reported in the status line.
     */
    void installIcelandic() { try { js("window.OBREVIK_ICELAND_CATALOG=" + icelandicCatalog() + ";\n" + asset("shuffle-bag.js") + "\n" + asset("icelandic.js")); } catch (Exception e) { status.setText("Ekki tókst að hlaða íslenska listanum."); } }
    /**
     * Each section method sets the heading and lists whatever the page's start hook returns, or an
     * empty list when the hook is undefined.
     */
    void icelandic() { section = "Íslenskt"; fetch("window.obrevikStartIceland ? window.obrevikStartIceland() : []"); }
    void christmas() { section = "Jólin"; fetch("window.obrevikStartChristmas ? window.obrevikStartChristmas() : []"); }
    void afterDark() { section = "Hafið after Dark"; fetch("window.obrevikStartAfterDark ? window.obrevikStartAfterDark() : []"); }
    /**
     * The fallback menu stays empty until databaseLoaded, so the poll retries it. It hides
     * internal playlist keys and empty playlists. The 'obrevik-native:afterDark' command is handled
     * natively in render.
     */
    void channels() { section = "Rásir / playlistar"; fetch("window.obrevikChannelMenu ? window.obrevikChannelMenu() : (!databaseLoaded ? [] : [{label:'Hafið after Dark',cmd:'obrevik-native:afterDark'},{label:'Íslenskt — Obrevik mtv',cmd:'window.obrevikStartIceland();'},{label:'🎅 Jólin — Obrevik mtv',cmd:'window.obrevikStartChristmas();'}].concat(Object.keys(allPlaylists).filter(function(k){return k!=='__obrevik_after_dark'&&k!=='__obrevik_christmas'&&k!=='__obrevik_audio_test'&&k!=='__obrevik_iceland'&&k!=='__year'&&allPlaylists[k]&&allPlaylists[k].length;}).map(function(k){return {label:(channelInfo[k]&&channelInfo[k].name)||k,cmd:'loadChannel('+JSON.stringify(k)+');'};})))"); }
    /**
     * Lists the year keys in sorted order, skipping any year with an empty list; JSON.stringify
     * makes each year a valid JavaScript string literal in the command.
     */
    void years() { section = "Velja ár"; fetch("Object.keys(window.TIME_MACHINE||{}).sort().filter(function(y){return window.TIME_MACHINE[y].length;}).map(function(y){return {label:y,cmd:'playYear('+JSON.stringify(y)+');'};})"); }
    /**
     * Two fixed entries come first, then one entry per saved song in localStorage; an untitled
     * song is labelled with its 1-based position, while its command uses the 0-based index.
     */
    void saved() { section = "Minn listi"; fetch("[{label:'Vista núverandi lag',cmd:'addToPlaylist(getCurrentVideoUrl());'},{label:'Spila allan listann',cmd:'playAllPlaylist();'}].concat(JSON.parse(localStorage.getItem('mtvRewindPlaylist')||'[]').map(function(v,i){return {label:(v.title||('Lag '+(i+1))),cmd:'startPlaylistMode('+i+');'};}))"); }

    /**
     * Resets to the first page and evaluates the expression as JSON, with "[]" on a page error.
     * The result is unwrapped like the poll result, an unparseable value becomes an empty list,
     * and render runs in every case.
     */
    void fetch(String expression) { page = 0; web.evaluateJavascript("(function(){try{return JSON.stringify(" + expression + ");}catch(e){return '[]';}})()", new ValueCallback<String>() { public void onReceiveValue(String value) { try { items = new JSONArray(new JSONArray("[" + value + "]").getString(0)); } catch (Exception e) { items = new JSONArray(); } render(); }}); }

    /**
     * Rebuilds the grid for the current page. Item k goes to row (k − first) / 3 and column (k −
     * first) % 3; on page 1, item 17 is offset 5, so row 1, column 2.
     */
    void render() {
        heading.setText(section + (items.length() == 0 ? " — hleður…" : "")); grid.removeAllViews(); int first = page * 12;
        for (int k = first; k < Math.min(first + 12, items.length()); k++) {
            try {
                // An item without a string label throws here and is skipped, leaving its cell
                // empty.
                final JSONObject item = items.getJSONObject(k);
                Button b = button(item.getString("label"), new Runnable() { public void run() {
                    // The native After Dark command switches sections in Java; every other command
                    // runs as JavaScript in the page.
                    if ("obrevik-native:afterDark".equals(item.optString("cmd"))) afterDark(); else js(item.optString("cmd"));
                    // The saved list is re-read after each click in it, so an added or changed
                    // entry shows at once.
                    if (section.equals("Minn listi")) saved();
                }});
                b.setMaxLines(2); GridLayout.LayoutParams params = new GridLayout.LayoutParams(GridLayout.spec((k - first) / 3, 1, 1f), GridLayout.spec((k - first) % 3, 1, 1f));
                // Zero width and height with weight 1 in the specs make the buttons share the grid
                // cells evenly.
                params.width = 0; params.height = 0; params.setMargins(dp(3), dp(3), dp(3), dp(3)); grid.addView(b, params);
            } catch (Exception ignored) {}
        }
        // The page count is the ceiling of items / 12 with a minimum of 1: 20 items give (20 + 11)
        // / 12 = 2, and 0 items show "1 / 1".
        pageText.setText((page + 1) + " / " + Math.max(1, (items.length() + 11) / 12));
    }

    /**
     * Loads the saved cache once, then merges the bundled seed, keeping whichever entry has the
     * larger checkedAt (a missing value counts as 0). The merged cache is persisted only by the
     * next successful fetch.
     */
    String audioSeed() throws IOException {
        if (!audioCacheLoaded) {
            // The flag is set before parsing, so an unreadable saved cache is replaced with an
            // empty object and not retried.
            audioCacheLoaded = true; try { audioCache = new JSONObject(getSharedPreferences("audio_loudness", MODE_PRIVATE).getString("metadata", "{}")); }
            catch (Exception ignored) { audioCache = new JSONObject(); }
            try {
                JSONObject seed = new JSONObject(asset("audio-meta.json"));
                for (Iterator<String> keys = seed.keys(); keys.hasNext();) {
                    String id = keys.next(); JSONObject incoming = seed.getJSONObject(id);
                    JSONObject current = audioCache.optJSONObject(id);
                    if (current == null || current.optLong("checkedAt") < incoming.optLong("checkedAt")) audioCache.put(id, incoming);
                }
            } catch (Exception e) { Log.w("ObrevikMtv", "Audio seed unavailable", e); }
        }
        return audioCache.toString();
    }
    /**
     * Called from every poll. A cached entry younger than seven days (604,800,000 ms) whose own id
     * matches is sent to the page at once. Otherwise one fetch may run at a time, and a failed id
     * waits five minutes, so a failing video does not start a request every 2.5 s.
     */
    void ensureAudioMetadata(final String id) {
        if (!PlaylistSync.valid(id)) return;
        JSONObject cached = audioCache.optJSONObject(id);
        if (cached != null && id.equals(cached.optString("id")) && System.currentTimeMillis() - cached.optLong("checkedAt") < 7L * 24 * 60 * 60 * 1000) {
            js("if(window.obrevikAudioMetadata)window.obrevikAudioMetadata(" + cached.toString() + ");"); return;
        }
        Long retry = audioFailures.get(id); if (audioFetching || (retry != null && System.currentTimeMillis() < retry)) return;
        audioFetching = true;
        new Thread(new Runnable() { public void run() {
            try {
                final JSONObject metadata = AudioLoudness.fetch(id);
                runOnUiThread(new Runnable() { public void run() {
                    audioFetching = false; if (destroyed) return;
                    try {
                        // Replaces the entry, saves the whole cache to preferences and passes the
                        // new metadata to the page.
                        audioCache.put(id, metadata);
                        getSharedPreferences("audio_loudness", MODE_PRIVATE).edit().putString("metadata", audioCache.toString()).apply();
                        js("if(window.obrevikAudioMetadata)window.obrevikAudioMetadata(" + metadata.toString() + ");");
                    } catch (Exception e) { Log.w("ObrevikMtv", "Could not save loudness", e); }
                }});
            } catch (Exception e) {
                // Runs on the UI thread so audioFetching and audioFailures are only touched from
                // the main thread.
                runOnUiThread(new Runnable() { public void run() { audioFetching = false; audioFailures.put(id, System.currentTimeMillis() + 5L * 60 * 1000); }});
            }
        }}, "ObrevikAudioMetadata").start();
    }
    void audioTests() { section = "Hljóðpróf"; fetch("window.obrevikStartAudioTest ? window.obrevikStartAudioTest() : []"); }
    /**
     * When normalisation is off, the button turns red with white text and a white focus outline.
     */
    void updateAudioButton() {
        if (audioButton == null) return; audioButton.setText(audioEnabled ? "Jöfnun: kveikt" : "Jöfnun: SLÖKKT");
        audioButton.setTextColor(audioEnabled ? INK : Color.WHITE);
        audioButton.setContentDescription(audioEnabled ? "Hljóðjöfnun kveikt" : "Hljóðjöfnun slökkt");
        StateListDrawable state = new StateListDrawable();
        GradientDrawable focus = new GradientDrawable(); focus.setColor(audioEnabled ? ACCENT : Color.rgb(211, 47, 47)); focus.setStroke(dp(2), audioEnabled ? Color.rgb(95, 225, 207) : Color.WHITE); focus.setCornerRadius(dp(6));
        GradientDrawable idle = new GradientDrawable(); idle.setColor(audioEnabled ? CARD : Color.rgb(158, 27, 27)); idle.setCornerRadius(dp(6));
        state.addState(new int[]{android.R.attr.state_focused}, focus); state.addState(new int[]{android.R.attr.state_pressed}, focus); state.addState(new int[]{}, idle);
        audioButton.setBackground(state);
        updateCompressorButton();
    }
    /**
     * Colours follow the trial state: green while active, amber while waiting, red otherwise; with
     * no dsp the label is the off text.
     */
    void updateCompressorButton() {
        if (compressorButton == null) return;
        final boolean compressorActive = dsp != null && dsp.isActive();
        final boolean compressorWaiting = dsp != null && dsp.isWaiting();
        String compressor = dsp == null ? "Compressor: slökkt" : dsp.buttonLabel();
        compressorButton.setText(compressor);
        compressorButton.setContentDescription(compressor);
        compressorButton.setTextColor(Color.WHITE);
        int idle = compressorActive ? Color.rgb(27, 110, 54) : compressorWaiting ? Color.rgb(132, 90, 12) : Color.rgb(158, 27, 27);
        int focused = compressorActive ? Color.rgb(38, 145, 73) : compressorWaiting ? Color.rgb(175, 121, 20) : Color.rgb(211, 47, 47);
        StateListDrawable selector = new StateListDrawable();
        GradientDrawable active = new GradientDrawable(); active.setColor(focused); active.setStroke(dp(2), Color.WHITE); active.setCornerRadius(dp(6));
        GradientDrawable rest = new GradientDrawable(); rest.setColor(idle); rest.setCornerRadius(dp(6));
        selector.addState(new int[]{android.R.attr.state_focused}, active);
        selector.addState(new int[]{android.R.attr.state_pressed}, active);
        selector.addState(new int[]{}, rest);
        compressorButton.setBackground(selector);
    }
    void audioDialog() {
        // Builds the dialog from the page's audio info. Any parse failure keeps the default
        // message, and a missing or null loudnessDb shows no measurement.
        web.evaluateJavascript("JSON.stringify(window.obrevikAudioInfo?window.obrevikAudioInfo():{})", new ValueCallback<String>() { public void onReceiveValue(String result) {
            if (destroyed) return; String info = "Mæligildi birtast þegar lag byrjar."; boolean trial = false;
            try {
                JSONObject i = new JSONObject(new JSONArray("[" + result + "]").getString(0));
                trial = i.optBoolean("trial");
                if (!i.isNull("loudnessDb") && i.has("loudnessDb")) {
                    double db = i.getDouble("loudnessDb");
                    // Readings below −2 dB get the first label and all others the second; −3.4
                    // shows as "-3.4 dB" and 0.5 as "+0.5 dB". Volume defaults to 100 and is
                    // rounded.
                    info = (db < -2 ? "Lægra mælt lag" : "Hærra mælt lag") + " · " + String.format(Locale.US, "%+.1f dB", db)
                        + "\nStyrkstilling: " + Math.round(i.optDouble("volume", 100)) + "%";
                    if (!i.optBoolean("measured")) info += "\nÓstudd mæling — grunnstyrkur notaður.";
                }
            } catch (Exception ignored) {}
            info = (trial ? "Samanburðarprófið notar sama lægri grunnstyrk með jöfnun kveikta og slökkta."
                : "Tilraun. Jöfnun notar lægri grunnstyrk til að gefa lágu lögunum meira svigrúm.") + "\n\n" + info;
            new AlertDialog.Builder(MainActivity.this).setTitle("Jafna hljóð — " + (audioEnabled ? "Kveikt" : "Slökkt"))
                .setMessage(info).setPositiveButton(audioEnabled ? "Slökkva" : "Kveikja", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
                    // A toggle notifies dsp, recolours both buttons and tells the page, keeping
                    // the three in step.
                    audioEnabled = !audioEnabled;
                    if (dsp != null) dsp.normalizationChanged(audioEnabled);
                    updateAudioButton();
                    js("if(window.obrevikAudioSetEnabled)window.obrevikAudioSetEnabled(" + audioEnabled + ");");
                }}).setNeutralButton("Prófanir", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                    // Leave fullscreen before showing the test options.
                    if (full) fullscreen(false);
                    diagnosticOptions();
                }}).setNegativeButton("Loka", null).show();
        }});
    }

    void diagnosticOptions() {
        // Build.VERSION_CODES.UPSIDE_DOWN_CAKE is API 34.
        final boolean api34 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("Prófanir");
        // The third entry exists only on API 34+. api34 guards index 2, and the
        // DiagnosticUi is created on first use.
        String[] labels = api34 ? new String[]{"Prófunarlög", "Compressor — próf", "Tímabundin hljóðgreining"}
            : new String[]{"Prófunarlög", "Compressor — próf"};
        builder.setItems(labels, new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int choice) {
            if (choice == 0) audioTests();
            else if (choice == 1) { if (dsp != null) dsp.menu(); }
            else if (api34) {
                if (diagnostic == null) diagnostic = new DiagnosticUi(MainActivity.this);
                diagnostic.menu();
            }
        }}).show();
    }

    /**
     * Runs only on API 34+ while the diagnostic service is running. Each poll publishes a snapshot
     * of page audio info, player state, any cached loudness entry and dsp info to the service's
     * static fields.
     */
    void diagnosticPoll() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || !AudioDiagnosticService.running) return;
        web.evaluateJavascript("(function(){var i=window.obrevikAudioInfo?window.obrevikAudioInfo():{};if(typeof player!=='undefined'&&player){i.playerState=player.getPlayerState();i.position=player.getCurrentTime();i.actualVideoId=player.getVideoData().video_id;}return JSON.stringify(i);})()", new ValueCallback<String>() { public void onReceiveValue(String result) {
            try {
                JSONObject info = new JSONObject(new JSONArray("[" + result + "]").getString(0));
                if (audioCache.optJSONObject(info.optString("id")) != null) info.put("youtubeMetadata", audioCache.getJSONObject(info.optString("id")));
                if (dsp != null) info.put("dsp", dsp.info());
                AudioDiagnosticService.snapshot = info.toString();
                // elapsedRealtime is monotonic, so the snapshot's age is unaffected by wall-clock
                // changes.
                AudioDiagnosticService.snapshotAt = SystemClock.elapsedRealtime();
            } catch (Exception ignored) {}
        }});
    }

    /**
     * Permission results are passed on only if the diagnostic UI has been created.
     */
    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (diagnostic != null) diagnostic.permissionResult(request, results);
    }

    /**
     * Player state 1 means playing, so it pauses; any other state starts playback.
     */
    void togglePlay() { js("if(player&&player.getPlayerState){if(player.getPlayerState()===1)player.pauseVideo();else player.playVideo();}"); }
    /**
     * Moves the video frame between the preview, at index 0 with 210 dp height, and root at full
     * size. The early return for an unchanged value keeps the remove and add calls paired.
     */
    void fullscreen(boolean value) {
        if (value == full) return; full = value; ((ViewGroup) video.getParent()).removeView(video);
        if (value) { toolbar.setVisibility(View.GONE); body.setVisibility(View.GONE); root.setPadding(0, 0, 0, 0); root.addView(video, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); }
        else { root.setPadding(dp(12), dp(10), dp(12), dp(10)); toolbar.setVisibility(View.VISIBLE); body.setVisibility(View.VISIBLE); preview.addView(video, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(210))); fullButton.requestFocus(); }
        // Clearing WebView focus keeps key events flowing to the activity.
        web.clearFocus(); immersive();
    }

    /**
     * Back acts on key up, leaving fullscreen or finishing. Media keys act on key down. In
     * fullscreen, the D-pad keys from UP to CENTER plus ENTER are remapped: left and right skip,
     * center and enter toggle playback, up and down leave fullscreen. Each handled key is consumed
     * for both actions, so nothing acts twice.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int key = event.getKeyCode();
        if (key == KeyEvent.KEYCODE_BACK) { if (event.getAction() == KeyEvent.ACTION_UP) { if (full) fullscreen(false); else finish(); } return true; }
        if (key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) { if (event.getAction() == KeyEvent.ACTION_DOWN) togglePlay(); return true; }
        if (key == KeyEvent.KEYCODE_MEDIA_NEXT || key == KeyEvent.KEYCODE_MEDIA_PREVIOUS) { if (event.getAction() == KeyEvent.ACTION_DOWN) js(key == KeyEvent.KEYCODE_MEDIA_NEXT ? "nextVideo();" : "previousVideo();"); return true; }
        if (full && ((key >= KeyEvent.KEYCODE_DPAD_UP && key <= KeyEvent.KEYCODE_DPAD_CENTER) || key == KeyEvent.KEYCODE_ENTER)) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (key == KeyEvent.KEYCODE_DPAD_LEFT) js("previousVideo();"); else if (key == KeyEvent.KEYCODE_DPAD_RIGHT) js("nextVideo();");
                else if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER) togglePlay(); else fullscreen(false);
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Results are passed to the updater and to the diagnostic UI if present.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (updater != null) updater.activityResult(request, result);
        if (diagnostic != null) diagnostic.activityResult(request, result, data);
    }
    /**
     * Stops polling while paused, so no JavaScript is evaluated in the background.
     */
    @Override protected void onPause() { super.onPause(); web.onPause(); timer.removeCallbacks(poll); }
    /**
     * Removing the callback before reposting leaves exactly one poll pending.
     */
    @Override protected void onResume() { super.onResume(); if (web != null) { web.onResume(); timer.removeCallbacks(poll); timer.postDelayed(poll, 1500); } immersive(); }
    /**
     * destroyed is set before the WebView is destroyed, so pending callbacks return early; all
     * handler messages are dropped, and the diagnostic service is stopped on API 34+.
     */
    @Override protected void onDestroy() { if (dsp != null) dsp.close(); if (diagnostic != null) diagnostic.close(); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) stopService(new Intent(this, AudioDiagnosticService.class)); if (updater != null) updater.close(); destroyed = true; timer.removeCallbacksAndMessages(null); web.destroy(); super.onDestroy(); }
}
