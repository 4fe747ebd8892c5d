package is.obrevik.mtv.stubs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Android's host here is Robolectric. Launches the app's launcher activity from the
 * manifest on a TV-sized landscape screen, with the stand-ins of stubs/ running, then follows the
 * steps given: a number runs that many poll rounds (2.5 s each), "click:Label" presses the button,
 * grid entry or dialog choice with that text ("_" for a space), "key:NAME" presses a key (KeyEvent.KEYCODE_NAME).
 * Prints the screen's text after each step and writes target/start-screen.png at the end.
 */
public final class Start {
    public static void main(String[] args) {
        // Robolectric loads App in its own class loader: the steps go through a system property.
        System.setProperty("start.steps", args.length > 0 ? String.join("\n", args) : "6");
        Result result = JUnitCore.runClasses(App.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = RhinoWebView.class, qualifiers = "w960dp-h540dp-land-television-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class App {
        @Test public void run() throws Exception {
            Activity activity = launch();
            for (String step : System.getProperty("start.steps", "6").split("\n")) {
                if (step.startsWith("click:")) click(activity, step.substring(6).replace('_', ' '));
                else if (step.startsWith("key:")) key(activity, KeyEvent.keyCodeFromString("KEYCODE_" + step.substring(4)));
                else idle(Long.parseLong(step) * 2500);
                idle(300);
                System.out.println("== after " + step + " ==\n" + screen(activity));
            }
            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
            System.out.println("Screen written to target/start-screen.png");
        }
    }

    /** Starts the stand-ins and the launcher activity named by the manifest, as Android does. */
    public static Activity launch() throws Exception {
        StubServers.start(new File(System.getProperty("stubs.input", "stubs/sample")),
            new File(System.getProperty("stubs.dir", "target/stubs"), "obrevik-mtv-0.28.apk"));
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("is.obrevik.mtv");
        @SuppressWarnings("unchecked") Class<? extends Activity> type =
            (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        idle(500);
        return activity;
    }

    /** Lets the main looper's clock run for ms, letting the app's worker threads finish in between. */
    public static void idle(long ms) {
        for (long t = 0; t < ms; t += 100) {
            // The page's own work goes first, as on a device, where the network is slower than it.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().startsWith("Obrevik") && !thread.getName().equals("ObrevikDiagnosticReport")
                    && !thread.getName().equals("ObrevikAudioDiagnostic")) {
                    try { thread.join(20000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void key(Activity activity, int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle(100);
    }

    /** Presses what shows this text: in the open dialog first, then on the screen. */
    public static void click(Activity activity, String label) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        boolean done = false;
        if (dialog != null && dialog.isShowing()) {
            if (dialog instanceof AlertDialog && ((AlertDialog) dialog).getListView() != null) {
                ListAdapter items = ((AlertDialog) dialog).getListView().getAdapter();
                for (int i = 0; items != null && i < items.getCount() && !done; i++) {
                    if (label.equals(String.valueOf(items.getItem(i)))) { shadowOf((AlertDialog) dialog).clickOnItem(i); done = true; }
                }
            }
            if (!done) done = press(dialog.getWindow().getDecorView(), label);
        }
        if (!done) done = press(activity.getWindow().getDecorView(), label);
        if (!done) throw new IllegalArgumentException("Nothing shows \"" + label + "\"");
        idle(100);
    }

    private static boolean press(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.getParent() instanceof AbsListView) {
                    AbsListView list = (AbsListView) v.getParent();
                    int at = list.getPositionForView(v);
                    return list.performItemClick(v, at, list.getItemIdAtPosition(at));
                }
                if (v.isClickable()) return v.performClick();
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (press(((ViewGroup) view).getChildAt(i), label)) return true;
        }
        return false;
    }

    /** The screen's text: every visible text, a line each, then the open dialog's. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        texts(activity.getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("-- dialog --\n");
            if (dialog instanceof AlertDialog) {
                ListAdapter items = ((AlertDialog) dialog).getListView() == null ? null : ((AlertDialog) dialog).getListView().getAdapter();
                for (int i = 0; items != null && i < items.getCount(); i++) out.append("• ").append(items.getItem(i)).append('\n');
            }
            texts(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(view instanceof android.widget.Button ? "[" + ((TextView) view).getText() + "]" : ((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }
}
