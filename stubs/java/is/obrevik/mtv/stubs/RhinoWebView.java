/*
 * Runs page scripts on Rhino, interpreted at ES6 level, so a page has only the standard objects,
 * __pageUrl, what host.js builds and the functions defined in open, not the full engine and DOM of
 * a real WebView.
 */
package is.obrevik.mtv.stubs;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the WebView's script engine under Robolectric, on Mozilla Rhino. loadUrl starts a
 * fresh page scope (stubs/page/host.js) after a 300 ms load time, fetches the page and runs its scripts, asking the
 * WebViewClient's shouldInterceptRequest first as a WebView does, then calls the page callbacks.
 * evaluateJavascript runs in that scope and hands the JSON of the value to the callback on the
 * main looper. Timers run on the main looper; console output goes to standard error.
 */
@Implements(WebView.class)
public class RhinoWebView extends ShadowWebView {
    /**
     * Only src values in double quotes match, and the scripts run one after another in document
     * order with async and defer ignored, unlike a browser.
     */
    private static final Pattern SCRIPT = Pattern.compile("<script[^>]*\\bsrc=\"([^\"]+)\"", Pattern.CASE_INSENSITIVE);
    @RealObject WebView real;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Shared by every URL loaded in this view and kept only in memory, unlike localStorage, which
     * a browser keeps on disk per origin.
     */
    private final Map<String, String> storage = new HashMap<>();
    private ScriptableObject scope;
    private int page;

    private static Context enter() {
        Context cx = Context.enter();
        cx.setInterpretedMode(true);
        cx.setLanguageVersion(Context.VERSION_ES6);
        return cx;
    }

    @Implementation @Override protected void loadUrl(final String url) {
        super.loadUrl(url);
        final int load = ++page;
        // A page takes a moment to load: 300 ms of the main looper's clock.
        handler.postDelayed(new Runnable() { public void run() { if (load == page) open(url); }}, 300);
    }

    private void open(String url) {
        WebViewClient client = getWebViewClient();
        try (Context cx = enter()) {
            scope = cx.initStandardObjects();
            ScriptableObject.putProperty(scope, "__pageUrl", url);
            final int load = page;
            define("__console", args -> { System.err.println("console." + args[0] + ": " + args[1]); return null; });
            define("__storage", args -> {
                String key = (String) args[1];
                if ("get".equals(args[0])) return storage.containsKey(key) ? storage.get(key) : null;
                if ("set".equals(args[0])) storage.put(key, (String) args[2]); else storage.remove(key);
                return null;
            });
            define("setTimeout", args -> timer(load, args, false));
            define("setInterval", args -> timer(load, args, true));
            define("clearTimeout", args -> { cancel(args); return null; });
            define("clearInterval", args -> { cancel(args); return null; });
            cx.evaluateString(scope, read(new File("stubs/page/host.js")), "host.js", 1, null);
            // The page itself is fetched without asking shouldInterceptRequest, which a real
            // WebView also asks for the main frame.
            String html = fetch(url);
            ScriptableObject.callMethod(cx, scope, "__hostLoadHtml", new Object[]{html});
            Matcher script = SCRIPT.matcher(html);
            while (script.find()) {
                Uri source = Uri.parse(new URL(new URL(url), script.group(1)).toString());
                String code = intercepted(client, source);
                if (code == null) code = fetch(source.toString());
                run(cx, code, source.getLastPathSegment());
            }
        } catch (Exception e) {
            System.err.println("RhinoWebView: page failed: " + e);
        }
        // Only these two callbacks fire, and they fire even after a failed load; onPageStarted and
        // onReceivedError never come here, unlike a real WebView.
        if (client != null) {
            client.onPageCommitVisible(real, url);
            client.onPageFinished(real, url);
        }
    }

    private String intercepted(WebViewClient client, final Uri uri) throws Exception {
        if (client == null) return null;
        WebResourceResponse response = client.shouldInterceptRequest(real, new WebResourceRequest() {
            public Uri getUrl() { return uri; }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
        return response == null ? null : new String(readAll(response.getData()), StandardCharsets.UTF_8);
    }

    private void run(Context cx, String code, String name) {
        try { cx.evaluateString(scope, code, name, 1, null); }
        catch (Exception e) { System.err.println("console.error: " + name + ": " + e.getMessage()); }
    }

    @Implementation @Override protected void evaluateJavascript(final String script, final ValueCallback<String> callback) {
        handler.post(new Runnable() { public void run() {
            String json = "null";
            if (scope != null) try (Context cx = enter()) {
                Object value = cx.evaluateString(scope, script, "evaluateJavascript", 1, null);
                if (value != null && !(value instanceof Undefined) && !(value instanceof Function)) {
                    Object text = NativeJSON.stringify(cx, scope, value, null, null);
                    if (text instanceof CharSequence) json = text.toString();
                }
            } catch (Exception e) {
                System.err.println("console.error: evaluateJavascript: " + e.getMessage());
            }
            if (callback != null) callback.onReceiveValue(json);
        }});
    }

    @Implementation @Override protected void destroy() { page++; scope = null; handler.removeCallbacksAndMessages(null); super.destroy(); }

    private Object timer(final int load, Object[] args, final boolean repeat) {
        final Function fn = (Function) args[0];
        final long delay = args.length > 1 ? Math.max(0, (long) Context.toNumber(args[1])) : 0;
        final Object token = new Object();
        final int id = ++lastTimer;
        handler.postAtTime(new Runnable() { public void run() {
            if (load != page || scope == null) return;
            // Extra arguments given to setTimeout or setInterval are not passed to the callback,
            // as a browser would pass them.
            try (Context cx = enter()) { fn.call(cx, scope, scope, new Object[0]); }
            catch (Exception e) { System.err.println("console.error: timer: " + e.getMessage()); }
            if (repeat) handler.postAtTime(this, token, android.os.SystemClock.uptimeMillis() + Math.max(delay, 1));
        }}, token, android.os.SystemClock.uptimeMillis() + delay);
        timers.put(id, token);
        return id;
    }

    private final Map<Integer, Object> timers = new HashMap<>();
    private int lastTimer;

    private void cancel(Object[] args) {
        Object token = args.length > 0 ? timers.remove((int) Context.toNumber(args[0])) : null;
        if (token != null) handler.removeCallbacksAndMessages(token);
    }

    private interface Body { Object call(Object[] args) throws Exception; }

    private void define(String name, final Body body) {
        ScriptableObject.putProperty(scope, name, new BaseFunction() {
            @Override public Object call(Context cx, Scriptable s, Scriptable thisObj, Object[] args) {
                Object[] plain = new Object[args.length];
                for (int i = 0; i < args.length; i++) plain[i] = args[i] instanceof Function || args[i] == null
                    || args[i] instanceof Undefined ? args[i] : args[i] instanceof Number ? args[i] : Context.toString(args[i]);
                try { return body.call(plain); } catch (Exception e) { throw new RuntimeException(e); }
            }
        });
    }

    private static String fetch(String address) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
        try {
            if (c.getResponseCode() != 200) throw new java.io.IOException("HTTP " + c.getResponseCode() + " " + address);
            return new String(readAll(c.getInputStream()), StandardCharsets.UTF_8);
        } finally { c.disconnect(); }
    }

    private static byte[] readAll(InputStream input) throws Exception {
        try (InputStream in = input) { return in.readAllBytes(); }
    }

    private static String read(File file) throws Exception { return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8); }
}
