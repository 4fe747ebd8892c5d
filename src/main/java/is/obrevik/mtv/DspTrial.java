/*
 * Runs a switchable compressor trial on the output mix. DspSession holds whether a trial is
 * requested and whether the current video may be processed; the activity's poll feeds track, and
 * apply creates and enables the DynamicsProcessing only when the session allows it, the player
 * reports playing and no effect exists yet. Each event, from start and stop to activation and
 * failure, appends a JSON line to dsp-report.jsonl, and refresh asks the activity to redraw the
 * button on the UI thread. close releases the effect and makes later starts and refreshes return
 * early.
 */
package is.obrevik.mtv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.DynamicsProcessing;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONObject;

// The "Compressor" trial: a dynamics compressor on the output mix, logged one JSON line per event.
public final class DspTrial {
	private final MainActivity activity;
	private final DspSession session = new DspSession();
	/**
	 * Non-null exactly while the compressor runs; it is assigned only after setEnabled succeeds.
	 */
	DynamicsProcessing effect;
	private boolean installed, playing, closed;
	/**
	 * The last non-empty video id and its title; a poll without an id keeps them.
	 */
	private String videoId = "", title = "";

	public DspTrial(MainActivity activity) { this.activity = activity; }

	static File reportFile(Context context) { return new File(context.getFilesDir(), "dsp-report.jsonl"); }

	/** No report yet throws, and DiagnosticUi shows the message. */
	public static byte[] reportBytes(Context context) throws IOException {
		File file = reportFile(context);
		if (!file.isFile()) throw new FileNotFoundException("Engin Compressor-skýrsla til");
		return DspReportFile.read(file);
	}

	/** DynamicsProcessing exists from API 28; below that the button stays off. */
	public void install() { installed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P; refresh(); }

	public boolean isActive() { return effect != null; }
	public boolean isWaiting() { return session.requested() && effect == null; }
	public String buttonLabel() {
		return isActive() ? "Compressor: virkur" : isWaiting() ? "Compressor: bíður eftir lagi" : "Compressor: slökkt";
	}

	public void toggle() { if (session.requested()) stop(); else start(); }

	private void start() {
		// Below API 28 or after close, a start does nothing.
		if (!installed || closed) return;
		// A new session starts a new report.
		reportFile(activity).delete();
		session.start(); session.track(videoId);
		// Logged before apply, so the start line precedes any active or failure line.
		log("start", null);
		apply();
		refresh();
	}

	private void stop() {
		// The effect is released before logging, so the stop line shows active false.
		session.stop(); release();
		log("stop", null);
		refresh();
	}

	/** Receives the poll's info: videoId, title and playerState (1 is playing). */
	public void track(JSONObject info) {
		String id = info.optString("videoId");
		if (id.length() > 0) { videoId = id; title = info.optString("title"); }
		// A missing playerState reads as -1, which counts as not playing.
		playing = info.optInt("playerState", -1) == 1;
		// A track line is written only when session.track returns true during a requested trial.
		if (session.track(id) && session.requested()) log("track", null);
		apply();
	}

	private void apply() {
		// The effect != null check keeps later polls from creating a second instance.
		if (!session.shouldProcess() || !playing || effect != null || closed) return;
		DynamicsProcessing created = null;
		try {
			// Two channels, no pre- or post-EQ, one compressor band, and the limiter in use.
			DynamicsProcessing.Config config = new DynamicsProcessing.Config.Builder(
				DynamicsProcessing.VARIANT_FAVOR_FREQUENCY_RESOLUTION, 2, false, 0, true, 1, false, 0, true).build();
			// One band over the whole range: 3:1 above -24 dB, then a limiter just under full scale.
			config.setMbcBandAllChannelsTo(0, new DynamicsProcessing.MbcBand(true, 20000f, 3f, 80f, 3f, -24f, 6f, -90f, 1f, 0f, 4f));
			// Limiter: 10:1 above -2 dB, with 1 ms attack and 60 ms release.
			config.setLimiterAllChannelsTo(new DynamicsProcessing.Limiter(true, true, 0, 1f, 60f, 10f, -2f, 0f));
			// Session 0 is the output mix.
			created = new DynamicsProcessing(0, 0, config);
			int result = created.setEnabled(true);
			// A non-SUCCESS status takes the same failure path as a thrown error.
			if (result != AudioEffect.SUCCESS) throw new IllegalStateException("setEnabled " + result);
			effect = created;
			log("active", null);
		} catch (Throwable t) {
			if (created != null) created.release();
			// Hands the failure to the session, which decides through shouldProcess when apply may
			// try again.
			session.failCurrent();
			log("failure", t.getClass().getSimpleName() + ": " + t.getMessage());
		}
		refresh();
	}

	private void release() {
		if (effect == null) return;
		// A failing release is only logged; effect is cleared either way.
		try { effect.setEnabled(false); effect.release(); } catch (Throwable t) { Log.w("ObrevikDsp", "Release failed", t); }
		effect = null;
	}

	public void normalizationChanged(boolean enabled) { log(enabled ? "normalization-on" : "normalization-off", null); }

	/**
	 * Write errors are logged and swallowed, so reporting never stops the trial.
	 */
	private void log(String event, String detail) {
		try {
			JSONObject line = new JSONObject().put("event", event).put("session", session.id())
				.put("time", System.currentTimeMillis()).put("videoId", videoId).put("title", title)
				.put("active", isActive());
			if (detail != null) line.put("detail", detail);
			DspReportFile.append(reportFile(activity), line.toString());
		} catch (Exception e) { Log.w("ObrevikDsp", "Could not write report", e); }
	}

	private void refresh() {
		// After close, no UI updates are posted.
		if (closed) return;
		activity.runOnUiThread(new Runnable() { public void run() { activity.updateCompressorButton(); }});
	}

	public JSONObject info() {
		JSONObject out = new JSONObject();
		try {
			// skipped means a trial is requested while the session declines to process the current
			// video.
			out.put("requested", session.requested()).put("active", isActive()).put("waiting", isWaiting())
				.put("session", session.id()).put("videoId", videoId).put("skipped", session.requested() && !session.shouldProcess());
		} catch (Exception ignored) {}
		return out;
	}

	public void menu() {
		String state = isActive() ? "Virkur á lagi: " + title : isWaiting()
			? (session.shouldProcess() ? "Bíður eftir að lag spilist." : "Tókst ekki á þessu lagi; reynt aftur á næsta lagi.")
			: "Slökkt.";
		new AlertDialog.Builder(activity).setTitle("Compressor — próf")
			.setMessage("Þjappar hljóði boxins meðan lag spilast og skráir hvert skref í skýrslu.\n\n" + state)
			.setPositiveButton(session.requested() ? "Stöðva" : "Hefja", new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface d, int w) { toggle(); }
			})
			.setNeutralButton("Sækja skýrslu", new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface d, int w) {
					// DiagnosticUi is created on first use and kept on the activity.
					if (activity.diagnostic == null) activity.diagnostic = new DiagnosticUi(activity);
					activity.diagnostic.shareDsp();
				}
			})
			.setNegativeButton("Loka", null).show();
	}

	/**
	 * The effect is released before closed is set; start, apply and refresh then return early.
	 */
	public void close() { release(); closed = true; }
}
