package is.obrevik.mtv;

import android.webkit.ValueCallback;

import is.obrevik.mtv.stubs.RhinoWebView;
import is.obrevik.mtv.stubs.Start;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Starts the app as the start does, with the stand-ins on inputs that a test may change. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RhinoWebView.class, qualifiers = "w960dp-h540dp-land-television-xhdpi")
public abstract class AppTestBase {
    MainActivity app;

    /** A copy of stubs/sample that the test may change before the app starts. */
    static File inputs() throws Exception {
        Path dir = Files.createTempDirectory("stubs");
        for (File f : new File("stubs/sample").listFiles()) if (f.isFile()) Files.copy(f.toPath(), dir.resolve(f.getName()));
        System.setProperty("stubs.input", dir.toString());
        return dir.toFile();
    }

    MainActivity start() throws Exception {
        String input = System.getProperty("stubs.input");
        if (input == null || !input.contains("stubs")) inputs();
        return app = (MainActivity) Start.launch();
    }

    /** Runs script in the page, as MainActivity's own calls do, and gives the JSON of its value. */
    String eval(String script) {
        final String[] out = new String[1];
        app.web.evaluateJavascript(script, new ValueCallback<String>() { public void onReceiveValue(String v) { out[0] = v; }});
        Start.idle(100);
        return out[0];
    }

    static void polls(int rounds) { Start.idle(rounds * 2500L); }
}
