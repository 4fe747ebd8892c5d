/*
 * Tests the temporary audio diagnostic: the dialogs from permission and consent to a running
 * measurement and its stop, the one-request HTTP answer that serves the report only at its path,
 * and AudioDiagnosticService driven directly through a ServiceController for report replacement,
 * snapshot freshness, the dB figures and the 30-minute stop.
 */
package is.obrevik.mtv;

import android.os.SystemClock;

import is.obrevik.mtv.stubs.Start;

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
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DiagnosticTest extends AppTestBase {
    /**
     * Walks the options dialogs up to the start of a measurement.
     */
    void askToMeasure() {
        app.diagnosticOptions();
        click("Tímabundin hljóðgreining");
        click("Hefja mælingu");
        click("Hefja");
    }

    @Test public void diagnosticMeasuresAfterPermissionAndConsentUntilStopped() throws Exception {
        start();
        askToMeasure();
        // Refusing the first request leaves measurement off with this message.
        Start.deny(app);
        assertEquals("Leyfi var ekki veitt. Mæling er slökkt.", dialogMessage());
        click("Loka");
        askToMeasure();
        // Two grants, then three polls of capture (7.5 s), after which the report must hold at
        // least two lines.
        Start.allow(app);
        Start.allow(app);
        polls(3);
        app.diagnosticOptions();
        click("Tímabundin hljóðgreining");
        assertEquals("Mæling í gangi. Hún stöðvast sjálf eftir mest 30 mínútur.", dialogMessage());
        // Stopping through the dialog destroys the service, which clears running and swaps in the
        // finished message.
        click("Stöðva mælingu");
        assertFalse(AudioDiagnosticService.running);
        assertEquals("Mælingu lokið. Skýrslan er tilbúin.", AudioDiagnosticService.state);
        String[] lines = new String(AudioDiagnosticService.reportBytes(app), StandardCharsets.UTF_8).split("\n");
        assertTrue(lines.length >= 2);
        // The stand-in plays a sine at a quarter of full scale: peak -12 dBFS, RMS 3 dB lower.
        JSONObject last = new JSONObject(lines[lines.length - 1]);
        assertEquals(-12.0, last.getDouble("peakDb"), 0.1);
        assertEquals(-15.1, last.getDouble("rmsDb"), 0.1);
        assertTrue(last.getJSONObject("snapshot").has("id"));
    }

    /**
     * Sends one request and reads until the server closes the socket, giving the whole response.
     */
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
        // Port 0 takes any free port on the loopback address.
        try (final ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
            Thread serving = new Thread(() -> {
                // Exactly two connections are served; errors are ignored so the thread can end.
                for (int i = 0; i < 2; i++) try (Socket s = server.accept()) { DiagnosticHttp.serve(s, "/abc/obrevik-hljod.jsonl", report); } catch (Exception ignored) {}
            });
            serving.start();
            String found = get(server.getLocalPort(), "/abc/obrevik-hljod.jsonl");
            // The body follows the blank line that ends the headers.
            assertTrue(found, found.startsWith("HTTP/1.1 200 ") && found.contains("filename=\"obrevik-hljod.jsonl\"") && found.endsWith("\r\n\r\n{\"rmsDb\":-20}\n"));
            assertTrue(get(server.getLocalPort(), "/other/obrevik-hljod.jsonl").startsWith("HTTP/1.1 404 "));
            serving.join(5000);
        }
    }

    @Test public void measurementReplacesTheReportCarriesFreshSnapshotsAndEndsAfterThirtyMinutes() throws Exception {
        // The service is only created, so onStartCommand never runs; begin and measured are called
        // directly.
        ServiceController<AudioDiagnosticService> controller = Robolectric.buildService(AudioDiagnosticService.class).create();
        AudioDiagnosticService service = controller.get();
        // begin deletes this old content, so the report holds just the two lines below.
        java.nio.file.Files.write(AudioDiagnosticService.reportFile(service).toPath(), "old\n".getBytes());
        service.begin();
        assertTrue(AudioDiagnosticService.running);
        AudioDiagnosticService.snapshot = "{\"id\":\"pag80s00001\",\"volume\":60}";
        AudioDiagnosticService.snapshotAt = SystemClock.elapsedRealtime();
        // Every sample squares to 16384², so rms is 16384 and rmsDb is -6.0; the snapshot is 0 ms
        // old.
        service.measured(new short[]{16384, -16384, 16384, -16384}, 4);
        // 11,000 ms is past the 10,000 ms limit, so the second line has no snapshot, and its zeros
        // give the -120 floor.
        AudioDiagnosticService.snapshotAt = SystemClock.elapsedRealtime() - 11000;
        service.measured(new short[4], 4);
        String[] lines = new String(AudioDiagnosticService.reportBytes(service), StandardCharsets.UTF_8).split("\n");
        assertEquals(2, lines.length);
        JSONObject first = new JSONObject(lines[0]), second = new JSONObject(lines[1]);
        assertEquals(-6.0, first.getDouble("rmsDb"), 0);
        assertEquals(60, first.getJSONObject("snapshot").getInt("volume"));
        assertFalse(second.has("snapshot"));
        assertEquals(-120, second.getDouble("peakDb"), 0);
        // At 29 minutes, timeUp has not run; one more minute reaches MAX_RUN_MS.
        ShadowLooper.idleMainLooper(29, TimeUnit.MINUTES);
        assertFalse(shadowOf(service).isStoppedBySelf());
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // onDestroy clears running and leaves the report file in place.
        controller.destroy();
        assertFalse(AudioDiagnosticService.running);
        assertNotNull(AudioDiagnosticService.reportBytes(service));
    }
}
