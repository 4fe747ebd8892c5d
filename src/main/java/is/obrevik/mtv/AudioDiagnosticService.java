/*
 * Captures this app's own playback through a media projection and writes one JSON line of RMS and
 * peak level per second to a report file. onStartCommand builds the projection and a 16-bit mono
 * AudioRecord from the consent Intent, begin clears the old report and schedules the 30-minute
 * stop, and a worker thread fills one-second buffers that measured reduces to figures. The static
 * volatile fields are shared with other code: running blocks a second run, state holds the status
 * text, and snapshot with snapshotAt supplies JSON added to each line. onDestroy halts the worker
 * before releasing the recorder and projection.
 */
package is.obrevik.mtv;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONObject;

// Temporary audio diagnostic: measures the level of this app's own playback, about once a second.
// Only figures are written, never audio.
public final class AudioDiagnosticService extends Service {
	/**
	 * 30 minutes, 1,800,000 ms; begin posts timeUp with this delay.
	 */
	static final long MAX_RUN_MS = 30 * 60 * 1000L;
	/** A snapshot older than this is left out of a measurement line. */
	static final long SNAPSHOT_FRESH_MS = 10000L;
	/**
	 * Sets the sample rate, the one-second sample buffer in capture and the recorder buffer of
	 * RATE * 2 bytes, which is one second of 16-bit mono (88,200 bytes).
	 */
	private static final int RATE = 44100;

	/**
	 * True from begin until onDestroy; while it is set, onStartCommand returns without building a
	 * second capture.
	 */
	public static volatile boolean running;
	/**
	 * Written from both the main thread and the worker, hence volatile; onDestroy replaces only
	 * the in-progress text, so error and timeout messages stay.
	 */
	public static volatile String state = "Engin mæling í gangi.";
	/**
	 * Must be JSON object text: measured parses it, and a parse error ends the capture loop
	 * through its catch.
	 */
	public static volatile String snapshot;
	public static volatile long snapshotAt;

	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * The message set here does not start with the in-progress text, so onDestroy keeps it.
	 */
	private final Runnable timeUp = new Runnable() { public void run() { state = "Mælingu lauk eftir 30 mínútur. Skýrslan er tilbúin."; stopSelf(); }};
	private MediaProjection projection;
	private AudioRecord record;
	private Thread worker;
	private volatile boolean stopping;
	private long startedAt;

	static File reportFile(Context context) { return new File(context.getFilesDir(), "audio-diagnostic.jsonl"); }

	public static byte[] reportBytes(Context context) throws IOException {
		File file = reportFile(context);
		if (!file.isFile()) throw new FileNotFoundException("Engin hljóðgreiningarskýrsla til");
		return DspReportFile.read(file);
	}

	@Override public IBinder onBind(Intent intent) { return null; }

	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		NotificationManager notifications = getSystemService(NotificationManager.class);
		notifications.createNotificationChannel(new NotificationChannel("diagnostic", "Hljóðgreining", NotificationManager.IMPORTANCE_LOW));
		Notification notification = new Notification.Builder(this, "diagnostic").setSmallIcon(R.drawable.icon)
			.setContentTitle("Obrevik mtv").setContentText("Tímabundin hljóðgreining í gangi").build();
		// A service started in the foreground must call startForeground, even when a run is already going.
		startForeground(6152, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
		// startForeground has already run, so a repeated start leaves the running capture as it
		// is.
		if (running) return START_NOT_STICKY;
		try {
			Intent consent = intent == null ? null : intent.getParcelableExtra("consent", Intent.class);
			MediaProjectionManager manager = getSystemService(MediaProjectionManager.class);
			// A null intent and a null projection both reach the IllegalStateException below.
			projection = consent == null ? null : manager.getMediaProjection(Activity.RESULT_OK, consent);
			if (projection == null) throw new IllegalStateException("Android veitti ekki aðgang að spilunarhljóði.");
			// Only this app's own playback is captured.
			AudioPlaybackCaptureConfiguration capture = new AudioPlaybackCaptureConfiguration.Builder(projection)
				.addMatchingUid(getApplicationInfo().uid).build();
			AudioFormat format = new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
				.setSampleRate(RATE).setChannelMask(AudioFormat.CHANNEL_IN_MONO).build();
			record = new AudioRecord.Builder().setAudioFormat(format).setBufferSizeInBytes(RATE * 2)
				.setAudioPlaybackCaptureConfig(capture).build();
		} catch (Exception e) {
			// begin has not run, so running stays false and the old report is kept.
			state = "Mæling gat ekki hafist. " + e.getMessage();
			Log.w("ObrevikDiagnostic", "Capture unavailable", e);
			stopSelf();
			return START_NOT_STICKY;
		}
		begin();
		worker = new Thread(new Runnable() { public void run() { capture(); }}, "ObrevikAudioDiagnostic");
		worker.start();
		return START_NOT_STICKY;
	}

	/** A new measurement replaces the previous report; the run ends by itself after 30 minutes. */
	void begin() {
		reportFile(this).delete();
		startedAt = SystemClock.elapsedRealtime();
		running = true;
		state = "Mæling í gangi. Hún stöðvast sjálf eftir mest 30 mínútur.";
		handler.postDelayed(timeUp, MAX_RUN_MS);
	}

	private void capture() {
		short[] samples = new short[RATE];
		try {
			record.startRecording();
			while (!stopping) {
				// One second of mono samples per measurement.
				int filled = 0;
				// read may return fewer samples than asked, so the loop keeps filling until the
				// second is complete or a stop is asked.
				while (!stopping && filled < samples.length) {
					int read = record.read(samples, filled, samples.length - filled);
					if (read < 0) throw new IOException("AudioRecord " + read);
					filled += read;
				}
				// A buffer cut short by stopping is dropped, so capture writes only full seconds.
				if (!stopping) measured(samples, filled);
			}
		} catch (Exception e) {
			Log.w("ObrevikDiagnostic", "Capture stopped", e);
			state = "Mæling stöðvaðist: " + e.getMessage();
			// stopSelf is posted to the main looper, where onDestroy then runs.
			handler.post(new Runnable() { public void run() { stopSelf(); }});
		}
	}

	/** Writes one line: RMS and peak level in dBFS, with the latest snapshot while it is fresh. */
	void measured(short[] samples, int count) throws Exception {
		double sum = 0; int peak = 0;
		// Math.abs of -32768 as an int is 32768, so a full-scale sample gives a 0 dB peak.
		for (int i = 0; i < count; i++) { sum += (double) samples[i] * samples[i]; peak = Math.max(peak, Math.abs(samples[i])); }
		// An empty count gives rms 0 and thus the -120 floor.
		double rms = count == 0 ? 0 : Math.sqrt(sum / count);
		// Levels are 20 * log10(x / 32768) rounded to tenths: rms 16384 gives 200 * -0.30103 =
		// -60.2, rounded to -60, so -6.0 dB; a zero level is written as -120.
		JSONObject line = new JSONObject().put("time", System.currentTimeMillis())
			.put("elapsedMs", SystemClock.elapsedRealtime() - startedAt)
			.put("rmsDb", rms > 0 ? Math.round(200 * Math.log10(rms / 32768)) / 10.0 : -120)
			.put("peakDb", peak > 0 ? Math.round(200 * Math.log10(peak / 32768.0)) / 10.0 : -120);
		String latest = snapshot;
		// A snapshot 11,000 ms old is past the 10,000 ms limit and is left out.
		if (latest != null && SystemClock.elapsedRealtime() - snapshotAt <= SNAPSHOT_FRESH_MS) line.put("snapshot", new JSONObject(latest));
		DspReportFile.append(reportFile(this), line.toString());
	}

	@Override public void onDestroy() {
		handler.removeCallbacks(timeUp);
		// Set before the join so the worker leaves its loops; the join waits at most 2 s.
		stopping = true;
		if (worker != null) try { worker.join(2000); } catch (InterruptedException ignored) {}
		// stop may throw for a recorder that never started; release runs either way.
		if (record != null) { try { record.stop(); } catch (Exception ignored) {} record.release(); record = null; }
		if (projection != null) { projection.stop(); projection = null; }
		if (running) {
			running = false;
			if (state.startsWith("Mæling í gangi")) state = "Mælingu lokið. Skýrslan er tilbúin.";
		}
		super.onDestroy();
	}
}
