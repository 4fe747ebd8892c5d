/*
 * Runs the temporary audio diagnostic from the activity. A menu dialog starts or stops
 * AudioDiagnosticService; starting first asks for the RECORD_AUDIO permission and then for
 * screen-capture consent, and the consent result is passed to the service. permissionResult and
 * activityResult handle those two answers, matched by request code, but only when the activity
 * passes its callbacks on to them. Sharing a report runs on a worker thread that serves the report
 * over HTTP on a local IPv4 address behind a random URL, shown as a QR code. The server and closed
 * fields are volatile because the UI thread and that worker both read and change them.
 */
package is.obrevik.mtv;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Locale;

// User interface: standard choices, consent prompt, and temporary QR/HTTP transfer.
public final class DiagnosticUi {
	/**
	 * Request codes that let permissionResult and activityResult ignore results meant for other
	 * requests; they only need to differ from the activity's other codes.
	 */
	private static final int AUDIO_PERMISSION = 6150;
	private static final int PROJECTION = 6151;

	private final MainActivity activity;
	/**
	 * The socket of the share in progress; a worker thread keeps serving only while this still
	 * holds its own socket.
	 */
	private volatile ServerSocket server;
	/**
	 * Set once by close(); it stops dialogs and ends the worker loop.
	 */
	private volatile boolean closed;

	public DiagnosticUi(MainActivity activity) { this.activity = activity; }

	private void message(String title, String body) {
		// Skips the dialog after close() or while the activity is finishing, so nothing is shown
		// over a window that is going away.
		if (closed || activity.isFinishing()) return;
		new AlertDialog.Builder(activity).setTitle(title).setMessage(body)
			.setPositiveButton("Loka", null).show();
	}

	public void menu() {
		// Read once when the menu opens, so the button label and its click action agree even if
		// the service changes state in the meantime.
		boolean running = AudioDiagnosticService.running;
		new AlertDialog.Builder(activity).setTitle("Tímabundin hljóðgreining")
			.setMessage(AudioDiagnosticService.state)
			.setPositiveButton(running ? "Stöðva mælingu" : "Hefja mælingu", new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface d, int w) {
					if (running) {
						activity.stopService(new Intent(activity, AudioDiagnosticService.class));
						message("Hljóðgreining", "Stöðva mælingu. Skýrslan er aðgengileg undir Prófanir.");
					} else {
						new AlertDialog.Builder(activity).setTitle("Hefja tímabundna mælingu?")
							.setMessage("Mælir aðeins spilunarhljóð appsins og skráir lög, styrk og jöfnun. Tekur ekki upp hljóðnema, mynd eða lög. Stöðvast eftir mest 30 mínútur. Ný mæling kemur í stað fyrri skýrslu. Android biður um leyfi.")
							.setPositiveButton("Hefja", new DialogInterface.OnClickListener() {
								@Override public void onClick(DialogInterface d, int w) { begin(); }
							})
							.setNegativeButton("Hætta við", null).show();
					}
				}
			})
			.setNeutralButton("Sækja skýrslu", new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface d, int w) { share(false); }
			})
			.setNegativeButton("Loka", null).show();
	}

	private void begin() {
		// createConfigForDefaultDisplay exists only from API 34, so on older versions this returns
		// with no message.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return;
		// Without the permission it asks and returns; a grant brings permissionResult back here,
		// and this time the check passes and the consent screen opens.
		if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, AUDIO_PERMISSION);
			return;
		}
		try {
			MediaProjectionManager mpm = (MediaProjectionManager)activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
			activity.startActivityForResult(mpm.createScreenCaptureIntent(
				MediaProjectionConfig.createConfigForDefaultDisplay()), PROJECTION);
		} catch (Exception e) {
			message("Hljóðgreining", "Boxið gat ekki opnað leyfisgluggann. " + e.getClass().getSimpleName());
		}
	}

	public void permissionResult(int requestCode, int[] results) {
		if (requestCode != AUDIO_PERMISSION) return;
		// An empty results array, as when the request is cancelled, counts as a denial.
		if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) begin();
		else message("Hljóðgreining", "Leyfi var ekki veitt. Mæling er slökkt.");
	}

	public void activityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != PROJECTION) return;
		// Declining the consent screen gives a non-OK code or no data, so the service is not
		// started.
		if (resultCode != Activity.RESULT_OK || data == null) {
			message("Hljóðgreining", "Mæling var ekki ræst."); return;
		}
		try {
			// The consent Intent goes to the service under the extra name "consent".
			activity.startForegroundService(new Intent(activity, AudioDiagnosticService.class).putExtra("consent", data));
		} catch (Exception e) {
			message("Hljóðgreining", "Ekki tókst að ræsa mælingu. " + e.getClass().getSimpleName());
		}
	}

	private void closeServer() {
		// The field is cleared before the socket is closed. A running loop then sees the field no
		// longer matches its socket and stops when accept fails.
		ServerSocket old = server; server = null;
		if (old != null) try { old.close(); } catch (IOException e) {}
	}


	public void shareDsp() { share(true); }

	private void share(final boolean dsp) {
		new Thread(new Runnable() { public void run() {
			try {
				// The report is read before any earlier server is closed, so if reading throws,
				// the previous share keeps running and only the error dialog appears.
				final byte[] report = dsp ? DspTrial.reportBytes(activity)
					: AudioDiagnosticService.reportBytes(activity);
				closeServer();
				String address = null;
				Enumeration<NetworkInterface> iface = NetworkInterface.getNetworkInterfaces();
				// Uses the first interface that is up and not loopback and has a site-local IPv4
				// address (10/8, 172.16/12 or 192.168/16); it takes that interface's first such
				// address.
				while (iface.hasMoreElements() && address == null) {
					NetworkInterface ni = iface.nextElement();
					if (!ni.isUp() || ni.isLoopback()) continue;
					Enumeration<InetAddress> addrs = ni.getInetAddresses();
					while (addrs.hasMoreElements()) {
						InetAddress a = addrs.nextElement();
						if (a instanceof Inet4Address && a.isSiteLocalAddress()) { address = a.getHostAddress(); break; }
					}
				}
				if (address == null) throw new IOException("Ekkert staðarnetsfang fannst");
				// Port 0 lets the system pick a free port. The backlog is 2, and the socket
				// listens only on the chosen address.
				ServerSocket socketServer = new ServerSocket(0, 2, InetAddress.getByName(address));
				server = socketServer;
				// The one-second timeout makes accept return regularly, so the loop can check
				// closed, replacement and the deadline.
				socketServer.setSoTimeout(1000);

				// Random path token so only the scanned link can fetch the report.
				byte[] tokenBytes = new byte[16];
				new SecureRandom().nextBytes(tokenBytes);
				StringBuilder token = new StringBuilder();
				// Masking gives values from 0 to 255, so each byte becomes two hex digits (byte -1
				// becomes 255, which prints as "ff"). The 16 bytes give a 32-character token.
				for (byte b : tokenBytes) token.append(String.format(Locale.US, "%02x", b & 255));
				final String path = "/" + token + "/obrevik-hljod.jsonl";
				final String url = "http://" + address + ":" + socketServer.getLocalPort() + path;
				final Bitmap qr = ReportQr.bitmap(url);
				activity.runOnUiThread(new Runnable() { public void run() {
					// If the UI closed while the server was being set up, no dialog is shown. The
					// loop below also sees closed and ends.
					if (closed || activity.isFinishing()) return;
					LinearLayout layout = new LinearLayout(activity);
					layout.setPadding(activity.dp(16), activity.dp(8), activity.dp(16), activity.dp(8));
					ImageView image = new ImageView(activity);
					image.setImageBitmap(qr); image.setContentDescription("QR-kóði fyrir greiningarskýrslu");
					layout.addView(image, new LinearLayout.LayoutParams(activity.dp(260), activity.dp(260)));
					TextView note = new TextView(activity);
					note.setTextSize(18); note.setPadding(activity.dp(20), activity.dp(8), 0, 0);
					note.setText("Skannaðu QR-kóðann með myndavél símans.\n\nSíminn þarf að vera á sama neti og boxið.\n\nSendu skrána svo í spjallið. Kóðinn gildir í 10 mínútur meðan appið er opið.");
					layout.addView(note, new LinearLayout.LayoutParams(activity.dp(230), ViewGroup.LayoutParams.WRAP_CONTENT));
					new AlertDialog.Builder(activity).setTitle("Sækja skýrslu").setView(layout)
						.setPositiveButton("Loka", null).show();
				}});
				// elapsedRealtime is not affected by wall-clock changes. 10 × 60 × 1000 = 600000
				// ms, the ten minutes stated in the note.
				long deadline = SystemClock.elapsedRealtime() + 10 * 60 * 1000L;
				while (!closed && server == socketServer && SystemClock.elapsedRealtime() < deadline) {
					try {
						Socket connection = socketServer.accept();
						try {
							// Each accepted connection goes to DiagnosticHttp.serve with the
							// expected path and the report, and is closed afterwards. Connections
							// are handled one at a time on this thread.
							DiagnosticHttp.serve(connection, path, report);
						} finally {
							if (connection != null) connection.close();
						}
					} catch (SocketTimeoutException waiting) {
					} catch (IOException failed) {
						// After closeServer or a newer share has replaced the field, an
						// IOException means the socket was closed, so the loop stops. Other I/O
						// errors only skip that client.
						if (server != socketServer) break;
					}
				}
				socketServer.close();
				// The field is cleared only if it still holds this socket, so a newer share's
				// server is not lost.
				if (server == socketServer) server = null;
			} catch (final Exception e) {
				// Failures here (no local address, no report, a bind error) all end up in one
				// dialog that shows the exception message.
				activity.runOnUiThread(new Runnable() { public void run() { message("Skýrsla",
					"Ekki tókst að opna skýrslu. Skýrsla þarf að vera til og boxið þarf að vera á staðarneti.\n" + e.getMessage()); }});
			}
		}}, "ObrevikDiagnosticReport").start();
	}

	/**
	 * closed is set before the socket is closed, so the worker loop ends and no later dialog
	 * opens.
	 */
	public void close() { closed = true; closeServer(); }
}
