package is.obrevik.mtv;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DiagnosticTest extends AppTestBase {
    @Test public void diagnosticAsksPermissionAndConsentThenStartsTheService() throws Exception {
        start();
        app.diagnosticOptions();
        click("Tímabundin hljóðgreining");
        assertEquals("Tímabundin hljóðgreining", dialogTitle());
        click("Hefja mælingu");
        click("Hefja");
        ShadowActivity activity = shadowOf(app);
        assertEquals(Manifest.permission.RECORD_AUDIO, activity.getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        app.onRequestPermissionsResult(6150, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent consentRequest = activity.getNextStartedActivityForResult().intent;
        activity.receiveResult(consentRequest, Activity.RESULT_OK, new Intent("consent"));
        Intent service = shadowOf(app.getApplication()).getNextStartedService();
        assertEquals(AudioDiagnosticService.class.getName(), service.getComponent().getClassName());
        assertEquals("consent", service.<Intent>getParcelableExtra("consent").getAction());
        // The host gives no media projection: the service says so and stops.
        ServiceController<AudioDiagnosticService> controller = Robolectric.buildService(AudioDiagnosticService.class, service).create().startCommand(0, 1);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertFalse(AudioDiagnosticService.running);
        assertTrue(AudioDiagnosticService.state, AudioDiagnosticService.state.startsWith("Mæling gat ekki hafist."));
    }

    static String get(int port, String path) throws Exception {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            socket.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: box\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            InputStream in = socket.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream(); int c;
            while ((c = in.read()) != -1) out.write(c);
            return out.toString("UTF-8");
        }
    }

    @Test public void httpServesTheReportOnlyAtItsPath() throws Exception {
        final byte[] report = "{\"rmsDb\":-20}\n".getBytes(StandardCharsets.UTF_8);
        try (final ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
            Thread serving = new Thread(() -> {
                for (int i = 0; i < 2; i++) try (Socket s = server.accept()) { DiagnosticHttp.serve(s, "/abc/obrevik-hljod.jsonl", report); } catch (Exception ignored) {}
            });
            serving.start();
            String found = get(server.getLocalPort(), "/abc/obrevik-hljod.jsonl");
            assertTrue(found, found.startsWith("HTTP/1.1 200 ") && found.contains("filename=\"obrevik-hljod.jsonl\"") && found.endsWith("\r\n\r\n{\"rmsDb\":-20}\n"));
            assertTrue(get(server.getLocalPort(), "/other/obrevik-hljod.jsonl").startsWith("HTTP/1.1 404 "));
            serving.join(5000);
        }
    }

    @Test public void measurementReplacesTheReportCarriesFreshSnapshotsAndEndsAfterThirtyMinutes() throws Exception {
        ServiceController<AudioDiagnosticService> controller = Robolectric.buildService(AudioDiagnosticService.class).create();
        AudioDiagnosticService service = controller.get();
        java.nio.file.Files.write(AudioDiagnosticService.reportFile(service).toPath(), "old\n".getBytes());
        service.begin();
        assertTrue(AudioDiagnosticService.running);
        AudioDiagnosticService.snapshot = "{\"id\":\"pag80s00001\",\"volume\":60}";
        AudioDiagnosticService.snapshotAt = SystemClock.elapsedRealtime();
        service.measured(new short[]{16384, -16384, 16384, -16384}, 4);
        AudioDiagnosticService.snapshotAt = SystemClock.elapsedRealtime() - 11000;
        service.measured(new short[4], 4);
        String[] lines = new String(AudioDiagnosticService.reportBytes(service), StandardCharsets.UTF_8).split("\n");
        assertEquals(2, lines.length);
        JSONObject first = new JSONObject(lines[0]), second = new JSONObject(lines[1]);
        assertEquals(-6.0, first.getDouble("rmsDb"), 0);
        assertEquals(60, first.getJSONObject("snapshot").getInt("volume"));
        assertFalse(second.has("snapshot"));
        assertEquals(-120, second.getDouble("peakDb"), 0);
        ShadowLooper.idleMainLooper(29, TimeUnit.MINUTES);
        assertFalse(shadowOf(service).isStoppedBySelf());
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        assertFalse(AudioDiagnosticService.running);
        assertNotNull(AudioDiagnosticService.reportBytes(service));
    }
}
