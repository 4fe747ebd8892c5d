/*
 * Base for Robolectric tests that launch the app in a landscape TV configuration with the shadows
 * listed in Config. Before each test, the files of stubs/sample are copied to a new temporary
 * directory named in the stubs.input property, so write can change an input before start. The
 * helpers then drive the looper, clicks, page script, dialogs and preferences.
 */
package is.obrevik.mtv;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.webkit.ValueCallback;

import is.obrevik.mtv.stubs.ArchiveSigners;
import is.obrevik.mtv.stubs.PlaybackCapture;
import is.obrevik.mtv.stubs.RhinoWebView;
import is.obrevik.mtv.stubs.Start;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app as the start does, with the stand-ins on a copy of stubs/sample that a test may change first. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RhinoWebView.class, ArchiveSigners.class, PlaybackCapture.class}, qualifiers = "w960dp-h540dp-land-television-xhdpi")
public abstract class AppTestBase {
    MainActivity app;
    File dir;

    @Before public void inputs() throws Exception {
        Path copy = Files.createTempDirectory("stubs");
        // Only plain files are copied; each test gets its own copy, so edits never reach
        // stubs/sample.
        for (File f : new File("stubs/sample").listFiles()) if (f.isFile()) Files.copy(f.toPath(), copy.resolve(f.getName()));
        dir = copy.toFile();
        System.setProperty("stubs.input", dir.getPath());
    }

    void write(String name, String text) throws Exception { Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8)); }

    MainActivity start() throws Exception { return app = (MainActivity) Start.launch(); }

    /** Runs script in the page, as MainActivity's own calls do, and gives the JSON of its value. */
    String eval(String script) {
        // A one-element array carries the callback's value out; it stays null if the callback has
        // not run within the 100 ms idle.
        final String[] out = new String[1];
        app.web.evaluateJavascript(script, new ValueCallback<String>() { public void onReceiveValue(String v) { out[0] = v; }});
        Start.idle(100);
        return out[0];
    }

    // One poll round is 2500 ms of idle time, so polls(3) advances 7500 ms.
    static void polls(int rounds) { Start.idle(rounds * 2500L); }
    void click(String label) { Start.click(app, label); }
    static SharedPreferences prefs(String name) { return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0); }
    // Returns null when no dialog has been shown.
    static String dialogTitle() { AlertDialog d = ShadowAlertDialog.getLatestAlertDialog(); return d == null ? null : String.valueOf(shadowOf(d).getTitle()); }
    static String dialogMessage() { return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()); }
    String status() { return app.status.getText().toString(); }
}
