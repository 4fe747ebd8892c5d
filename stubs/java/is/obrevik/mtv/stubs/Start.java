package is.obrevik.mtv.stubs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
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
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Android's host here is Robolectric. Launches the app's launcher activity from the
 * manifest on a TV-sized landscape screen, with the stand-ins of stubs/ running, then follows the
 * steps given: a number runs that many poll rounds (2.5 s each), "click:Label" presses the button,
 * grid entry or dialog choice with that text ("_" for a space), "key:NAME" presses a key (KeyEvent.KEYCODE_NAME),
 * "allow" and "deny" answer the Android prompt that is open. Services that the app starts run as on
 * a device. Prints the screen's text after each step, with a line for each activity that the app
 * started for another app, and writes target/start-screen.png at the end.
 */
public final class Start {
    private static final Map<String, ServiceController<?>> services = new HashMap<>();
    private static int starts;
    private static ShadowActivity.PermissionsRequest answered;

    public static void main(String[] args) {
        // Robolectric loads App in its own class loader: the steps go through a system property.
        System.setProperty("start.steps", args.length > 0 ? String.join("\n", args) : "6");
        Result result = JUnitCore.runClasses(App.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = {RhinoWebView.class, ArchiveSigners.class, PlaybackCapture.class}, qualifiers = "w960dp-h540dp-land-television-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class App {
        @Test public void run() throws Exception {
            Activity activity = launch();
            for (String step : System.getProperty("start.steps", "6").split("\n")) {
                if (step.startsWith("click:")) click(activity, step.substring(6).replace('_', ' '));
                else if (step.startsWith("key:")) key(activity, KeyEvent.keyCodeFromString("KEYCODE_" + step.substring(4)));
                else if (step.equals("allow") || step.equals("deny")) answer(activity, step.equals("allow"));
                else idle(Long.parseLong(step) * 2500);
                idle(300);
                System.out.println("== after " + step + " ==\n" + screen(activity));
                for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null;) {
                    if (started.getComponent() == null || !started.getComponent().getPackageName().equals(activity.getPackageName())) {
                        System.out.println("-- started: " + (started.getAction() != null ? started.getAction() : started.getComponent().flattenToShortString())
                            + (started.getData() != null ? " " + started.getData() : ""));
                    }
                }
            }
            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
            System.out.println("Screen written to target/start-screen.png");
            stopServices();
        }
    }

    /**
     * Starts the stand-ins and the launcher activity named by the manifest, as Android does, on a
     * device where the app was installed from a release signed by the maker's key and the user has
     * let it install updates.
     */
    public static Activity launch() throws Exception {
        File stubs = new File(System.getProperty("stubs.dir", "target/stubs"));
        StubServers.start(new File(System.getProperty("stubs.input", "stubs/sample")), new File(stubs, "obrevik-mtv-0.28.apk"));
        stopServices();
        KeyStore release = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(stubs, "release.p12"))) { release.load(in, System.getProperty("stubs.password", "obrevik-stubs").toCharArray()); }
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ArchiveSigners.sign(packages.getInternalMutablePackageInfo("is.obrevik.mtv"), new Signature[]{new Signature(release.getCertificate("release").getEncoded())});
        packages.setCanRequestPackageInstalls(true);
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
            services();
        }
        shadowOf(Looper.getMainLooper()).idle();
        services();
    }

    /**
     * Runs the services that the app starts: creates each one once, hands it each start, and
     * destroys it when the app stops it or it stops itself.
     */
    private static void services() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent; (intent = app.getNextStartedService()) != null;) {
            String name = intent.getComponent().getClassName();
            ServiceController<?> service = services.get(name);
            try {
                if (service == null) services.put(name, service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            service.withIntent(intent).startCommand(0, ++starts);
        }
        for (Intent intent; (intent = app.getNextStoppedService()) != null;) {
            ServiceController<?> service = services.remove(intent.getComponent().getClassName());
            if (service != null) service.destroy();
        }
        for (Iterator<ServiceController<?>> running = services.values().iterator(); running.hasNext();) {
            ServiceController<?> service = running.next();
            if (shadowOf(service.get()).isStoppedBySelf()) { running.remove(); service.destroy(); }
        }
    }

    /** Destroys the services still running, as when the device shuts down. */
    private static void stopServices() {
        for (ServiceController<?> service : services.values()) service.destroy();
        services.clear();
    }

    public static void allow(Activity activity) { answer(activity, true); }
    public static void deny(Activity activity) { answer(activity, false); }

    /**
     * Answers the open Android prompt as a user: a permission request is granted or denied and the
     * result handed to the activity; an activity started for a result hands back RESULT_OK with the
     * consent Intent, or RESULT_CANCELED.
     */
    private static void answer(Activity activity, boolean allow) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        if (request != null && request != answered) {
            answered = request;
            if (allow) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            else shadowOf(activity.getApplication()).denyPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        } else {
            ShadowActivity.IntentForResult prompt = shadow.getNextStartedActivityForResult();
            if (prompt == null) throw new IllegalStateException("No Android prompt is open");
            shadow.receiveResult(prompt.intent, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, allow ? PlaybackCapture.consent() : null);
        }
        idle(100);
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
