/*
 * Checks a JSON release description on the update server, offers a newer build to the user,
 * downloads and verifies the APK, then hands it to the system installer. check() reads latest.json
 * on a worker thread and parses it into a Release. Back on the UI thread it compares that Release
 * with the installed version and may offer download(). download() streams the APK into a temporary
 * file while hashing it, checks its size, digest, package, version and signer, moves it into place
 * and calls install(). The host activity must forward results to activityResult() and call close()
 * when it goes away; workers reach the UI only through ui().
 */
package is.obrevik.mtv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.security.MessageDigest;

import org.json.JSONObject;

public final class AppUpdater {
    /**
     * Request codes for startActivityForResult; activityResult() claims only these two and returns
     * false for any other code so the host can handle it.
     */
    private static final int SOURCES_REQUEST = 4140;
    private static final int INSTALL_REQUEST = 4141;
    private final Activity activity;
    private ProgressDialog progress;
    /**
     * Written on the UI thread by the progress dialog or close() and polled by worker threads
     * between reads, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Once set, no new check or download starts, workers abort at their next poll, and ui() drops
     * anything still queued.
     */
    private volatile boolean closed;
    /**
     * Set only when the settings screen was actually started, so a stray SOURCES_REQUEST result
     * does nothing.
     */
    private boolean waitingForSources;
    /**
     * Blocks a second check or download while one runs; only finishProgress() clears it, so every
     * path that ends a run must reach it.
     */
    private boolean busy;
    /**
     * Release whose APK passed every check and sits at the final location; reset at the start of
     * each download, and install() refuses to run without it.
     */
    private Release ready;
    /**
     * phase, startedAt and connectAttempt are diagnostics written by the worker thread and copied
     * into the error dialog.
     */
    private volatile String phase = "";
    private volatile long startedAt;
    private volatile int connectAttempt;

    public AppUpdater(Activity activity) {
        this.activity = activity;
    }

    /**
     * closed and isFinishing are checked when the action runs, not when it is posted, so a result
     * arriving after close() is dropped instead of opening a dialog on a dying activity.
     */
    private void ui(final Runnable action) {
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (!closed && !activity.isFinishing()) action.run();
            }
        });
    }

    /**
     * getLongVersionCode exists from API 28; older releases only have the int versionCode.
     * Returning long lets the int release.code widen for comparison.
     */
    private long version(PackageInfo packageInfo) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? packageInfo.getLongVersionCode()
                : packageInfo.versionCode;
    }

    /**
     * Clears busy even when no dialog is showing, so this is how each run is released.
     */
    private void finishProgress() {
        busy = false;
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }

    private void message(String title, String text) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton("Loka", null)
                .show();
    }

    /**
     * The detail text is built at once on the failing thread, so phase, attempt and elapsed time
     * describe the moment of failure. For example, failing on the second attempt 2300 ms after
     * start shows "Tilraun: 2 · 2300 ms".
     */
    private void error(String text, Exception exception) {
        Log.w("ObrevikUpdate", text, exception);
        final String detail = text + "\n\nSkref: " + phase
                + "\nTilraun: " + connectAttempt
                + " · " + (SystemClock.elapsedRealtime() - startedAt) + " ms"
                + "\nAndroid " + Build.VERSION.SDK_INT + "\n"
                + UpdateFailure.detail(exception);
        ui(new Runnable() {
            @Override public void run() {
                finishProgress();
                message("Uppfærsla — villugreining 0.17", detail);
            }
        });
    }

    /**
     * At most two attempts: a retry happens only when UpdateFailure.retryable accepts the
     * exception and the run is neither closed nor cancelled. Otherwise the error is rethrown, with
     * connectAttempt recording which attempt raised it.
     */
    private HttpURLConnection connect(String address, boolean immutable) throws Exception {
        for (int attempt = 1;; attempt++) {
            connectAttempt = attempt;
            try {
                return connectOnce(address, immutable);
            } catch (Exception exception) {
                if (closed || cancelled || attempt >= 2 || !UpdateFailure.retryable(exception)) {
                    throw exception;
                }
            }
        }
    }

    /**
     * Returns a connection only on HTTP 200, and the caller must disconnect it. Counting the first
     * request plus up to three redirects, at most four requests are made.
     */
    private HttpURLConnection connectOnce(String address, boolean immutable) throws Exception {
        URI url = UpdatePolicy.trustedUrl(address, immutable);
        // Redirects are followed by hand so every target is checked again.
        for (int redirects = 0; redirects <= 3; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) url.toURL().openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Redirects are read from the Location header here instead of being followed by the
            // connection.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("Cache-Control", "no-cache");
            // Asks for unencoded bytes so what is read is exactly what the size and SHA-256 checks
            // expect.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("User-Agent", "ObrevikMtv-Updater");
            int status;
            String location;
            try {
                status = connection.getResponseCode();
                if (status == HttpURLConnection.HTTP_OK) return connection;
                location = connection.getHeaderField("Location");
            } catch (Exception exception) {
                connection.disconnect();
                throw exception;
            }
            connection.disconnect();
            // A non-200 status outside 3xx, a 3xx without Location, or a fourth redirect ends with
            // an error naming the status, host and path.
            if (status < 300 || status >= 400 || location == null || redirects >= 3) {
                throw new IOException("HTTP " + status + " at " + url.getHost() + url.getPath());
            }
            // Location may be relative, so it is resolved against the current URL before going
            // through trustedUrl again.
            url = UpdatePolicy.trustedUrl(url.resolve(location).toString(), immutable);
        }
        throw new IOException("Too many redirects");
    }

    /**
     * Returns silently while busy or closed. The progress dialog cannot be cancelled, so the user
     * waits out the 15 s connect and read timeouts of up to two attempts.
     */
    public void check() {
        if (busy || closed) return;
        busy = true;
        cancelled = false;
        startedAt = SystemClock.elapsedRealtime();
        connectAttempt = 0;
        phase = "Tengjast uppfærsluþjóni";
        progress = ProgressDialog.show(activity, "Uppfærsla",
                "Athuga nýjustu útgáfu…", true, false);
        new Thread(new Runnable() {
            @Override public void run() {
                HttpURLConnection connection = null;
                try {
                    // The millisecond timestamp makes each request URL unique, on top of the
                    // no-cache header.
                    String address = UpdatePolicy.ORIGIN + "/mtv/latest.json?t="
                            + System.currentTimeMillis();
                    connection = connect(address, false);
                    phase = "Lesa útgáfuupplýsingar";
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    try (InputStream stream = connection.getInputStream()) {
                        byte[] buffer = new byte[4096];
                        int count;
                        while ((count = stream.read(buffer)) != -1) {
                            // The limit is checked before writing, so a 65536-byte body is
                            // accepted and one more byte fails; close() also aborts the read here.
                            if (closed || body.size() + count > 65536) {
                                throw new IOException("Metadata too large or cancelled");
                            }
                            body.write(buffer, 0, count);
                        }
                    }
                    phase = "Greina svar þjónsins";
                    String text = body.toString("UTF-8");
                    // A 200 response that is not JSON, such as an HTML page, is reported with its
                    // content type and byte count rather than as a parse error.
                    if (!text.trim().startsWith("{")) {
                        throw new IOException("Expected JSON; HTTP "
                                + HttpURLConnection.HTTP_OK
                                + ", type=" + connection.getContentType()
                                + ", bytes=" + body.size());
                    }
                    // getInt, getString and getLong throw when a field is missing or mistyped,
                    // which ends in the error dialog; notes is the only optional field.
                    JSONObject data = new JSONObject(text);
                    final Release release = new Release();
                    release.code = data.getInt("versionCode");
                    release.name = data.getString("versionName");
                    release.minSdk = data.getInt("minSdk");
                    release.size = data.getLong("sizeBytes");
                    release.url = data.getString("apkUrl");
                    release.sha = data.getString("sha256");
                    release.notes = data.optString("notes", "");
                    phase = "Sannreyna útgáfuupplýsingar";
                    UpdatePolicy.validate(release.code, release.minSdk, release.size,
                            release.sha, release.url);
                    phase = "Lesa uppsetta útgáfu";
                    final PackageInfo installed = activity.getPackageManager()
                            .getPackageInfo(activity.getPackageName(), 0);
                    // Three outcomes: not newer than the installed version, newer but needing a
                    // higher Android level, or an offer whose positive button starts the download.
                    ui(new Runnable() {
                        @Override public void run() {
                            finishProgress();
                            if (release.code <= version(installed)) {
                                message("Engin uppfærsla",
                                        "Þú ert með nýjustu útgáfuna: "
                                                + installed.versionName);
                            } else if (release.minSdk > Build.VERSION.SDK_INT) {
                                message("Uppfærsla",
                                        "Nýja útgáfan styður ekki Android-útgáfuna á þessu boxi. Núverandi app virkar áfram.");
                            } else {
                                new AlertDialog.Builder(activity)
                                        .setTitle("Obrevik mtv " + release.name)
                                        .setMessage("Ný útgáfa er tilbúin.\n\n"
                                                + release.notes
                                                + "\n\nSækja og uppfæra?")
                                        .setNegativeButton("Seinna", null)
                                        .setPositiveButton("Uppfæra",
                                                new DialogInterface.OnClickListener() {
                                                    @Override public void onClick(
                                                            DialogInterface dialog,
                                                            int button) {
                                                        // finishProgress() has already cleared busy, so
                                                        // download() passes its guard.
                                                        download(release);
                                                    }
                                                })
                                        .show();
                            }
                        }
                    });
                } catch (Exception exception) {
                    error("Ekki tókst að athuga uppfærslu."
                                    + " Sendu mynd af villunni hér fyrir neðan.",
                            exception);
                } finally {
                    // Runs for success and failure alike, since connectOnce leaves the 200
                    // connection open.
                    if (connection != null) connection.disconnect();
                }
            }
        }, "ObrevikUpdateCheck").start();
    }

    /**
     * Like check(), returns silently while busy or closed; unlike check(), the progress dialog
     * here can be cancelled.
     */
    private void download(final Release release) {
        if (busy || closed) return;
        busy = true;
        cancelled = false;
        ready = null;
        startedAt = SystemClock.elapsedRealtime();
        connectAttempt = 0;
        phase = "Undirbúa niðurhal";
        progress = new ProgressDialog(activity);
        progress.setTitle("Sæki Obrevik mtv " + release.name);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setMax(100);
        // Back and the cancel button only set the flag; the worker notices at its next chunk and
        // the catch closes the dialog without an error.
        progress.setCancelable(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
                cancelled = true;
            }
        });
        progress.setButton(DialogInterface.BUTTON_NEGATIVE, "Hætta við",
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int button) {
                        cancelled = true;
                    }
                });
        progress.show();
        new Thread(new Runnable() {
            @Override public void run() {
                // The part file sits in the same folder as the final file, so the later rename
                // stays within one directory.
                File file = UpdateApkProvider.file(activity);
                // Downloaded into a temporary file, verified, then moved into place.
                File part = new File(file.getParentFile(), "download.part");
                HttpURLConnection connection = null;
                try {
                    if (!file.getParentFile().isDirectory()
                            && !file.getParentFile().mkdirs()) {
                        throw new IOException("Cannot create update folder");
                    }
                    // Needs twice the advertised size plus 4 MiB: a 20,000,000-byte APK needs
                    // 44,194,304 usable bytes.
                    if (file.getParentFile().getUsableSpace()
                            < release.size * 2L + 4L * 1024L * 1024L) {
                        throw new IOException("Not enough free space");
                    }
                    phase = "Tengjast APK-niðurhali";
                    connection = connect(release.url, true);
                    phase = "Sækja APK";
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    long received = 0L;
                    int lastPercent = -1;
                    try (InputStream input = connection.getInputStream();
                         FileOutputStream output = new FileOutputStream(part)) {
                        byte[] buffer = new byte[16384];
                        int count;
                        while ((count = input.read(buffer)) != -1) {
                            if (closed || cancelled) {
                                throw new InterruptedIOException("Cancelled");
                            }
                            received += count;
                            // Stops as soon as more bytes arrive than advertised or than
                            // MAX_APK_BYTES allows, before writing them.
                            if (received > release.size
                                    || received > UpdatePolicy.MAX_APK_BYTES) {
                                throw new IOException("Unexpected file size");
                            }
                            digest.update(buffer, 0, count);
                            output.write(buffer, 0, count);
                            // Progress uses the advertised size: 5,000,000 of 20,000,000 bytes
                            // gives 25. Only a change is posted, so at most about one hundred UI
                            // updates are made.
                            final int percent = (int) (received * 100 / release.size);
                            if (percent != lastPercent) {
                                lastPercent = percent;
                                ui(new Runnable() {
                                    @Override public void run() {
                                        if (progress != null) progress.setProgress(percent);
                                    }
                                });
                            }
                        }
                        // Forces the data to storage before it is verified and renamed.
                        output.getFD().sync();
                    }
                    // An early end of stream passes the loop but fails the exact length check
                    // here; the digest must match as well.
                    if (received != release.size
                            || !UpdatePolicy.digestMatches(release.sha, digest.digest())) {
                        throw new IOException("APK checksum mismatch");
                    }
                    phase = "Sannreyna APK og undirskrift";
                    verifyPackage(part, release);
                    // A cancel during package verification still discards the part file.
                    if (closed || cancelled) throw new InterruptedIOException("Cancelled");
                    // The old cached copy is removed first, since File.renameTo onto an existing
                    // file is not dependable.
                    if (file.exists() && !file.delete()) {
                        throw new IOException("Cannot replace cached update");
                    }
                    if (!part.renameTo(file)) {
                        throw new IOException("Cannot finish update download");
                    }
                    // ready is set on the UI thread immediately before install(), which reads it
                    // there.
                    ui(new Runnable() {
                        @Override public void run() {
                            finishProgress();
                            ready = release;
                            install();
                        }
                    });
                } catch (Exception exception) {
                    // Any failure removes the part file. A cancel or close only dismisses the
                    // dialog; other errors are shown with diagnostics.
                    part.delete();
                    if (cancelled || closed) {
                        ui(new Runnable() { @Override public void run() { finishProgress(); } });
                    } else {
                        error("Ekki tókst að sækja uppfærsluna."
                                        + " Sendu mynd af villunni hér fyrir neðan.",
                                exception);
                    }
                } finally {
                    if (connection != null) connection.disconnect();
                }
            }
        }, "ObrevikUpdateDownload").start();
    }

    /**
     * The archive must carry this app's package name, exactly the advertised version code and a
     * code above the installed one. It must also have exactly one signer whose certificate bytes
     * equal the installed one. On API 24 and later its minSdkVersion must not exceed the device
     * level.
     */
    private void verifyPackage(File file, Release release) throws Exception {
        PackageManager manager = activity.getPackageManager();
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo installed = manager.getPackageInfo(activity.getPackageName(), flags);
        PackageInfo archive = manager.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        if (archive == null
                || !activity.getPackageName().equals(archive.packageName)
                || version(archive) != release.code
                || version(archive) <= version(installed)) {
            throw new IOException("Unexpected update package");
        }
        Signature[] installedSigners = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? installed.signingInfo.getApkContentsSigners()
                : installed.signatures;
        Signature[] archiveSigners = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? archive.signingInfo.getApkContentsSigners()
                : archive.signatures;
        // More than one signer on either side is rejected outright instead of being compared.
        if (installedSigners == null || archiveSigners == null
                || installedSigners.length != 1 || archiveSigners.length != 1
                || !MessageDigest.isEqual(installedSigners[0].toByteArray(),
                archiveSigners[0].toByteArray())) {
            throw new IOException("Update signer mismatch");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && archive.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT) {
            throw new IOException("Unsupported Android version");
        }
    }

    /**
     * Returns silently when closed, when nothing is verified or when the cached file is gone. On
     * API 26 and later, without install permission, the user is sent to settings and the flow
     * resumes in activityResult(). Otherwise the cached file is hashed again, because time may
     * pass between download and install.
     */
    private void install() {
        if (closed || ready == null || !UpdateApkProvider.file(activity).isFile()) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !activity.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity)
                    .setTitle("Leyfa uppfærslu")
                    .setMessage("Í næsta glugga skaltu leyfa Obrevik mtv að setja inn"
                            + " uppfærslur. Farðu svo til baka til að halda áfram.")
                    .setNegativeButton("Seinna", null)
                    .setPositiveButton("Stillingar", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int button) {
                            try {
                                // Set before starting the settings screen and reset if it cannot
                                // start, so only a real request is answered.
                                waitingForSources = true;
                                activity.startActivityForResult(
                                        new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                                Uri.parse("package:" + activity.getPackageName())),
                                        SOURCES_REQUEST);
                            } catch (Exception exception) {
                                waitingForSources = false;
                                message("Uppfærsla",
                                        "Opnaðu Android-stillingar og leyfðu uppsetningu frá"
                                                + " Obrevik mtv. Ýttu svo aftur á Uppfæra app.");
                            }
                        }
                    })
                    .show();
            return;
        }
        try {
            File file = UpdateApkProvider.file(activity);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = new FileInputStream(file)) {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
            }
            // Any change in length or content since verification stops the install and shows the
            // error dialog.
            if (file.length() != ready.size
                    || !UpdatePolicy.digestMatches(ready.sha, digest.digest())) {
                throw new IOException("Cached APK changed");
            }
            Uri uri = UpdateApkProvider.uri(activity);
            // EXTRA_RETURN_RESULT makes the installer report back, so its outcome arrives as
            // INSTALL_REQUEST in activityResult().
            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .putExtra(Intent.EXTRA_RETURN_RESULT, true);
            // The URI is also placed in ClipData so the read grant from the flag covers it.
            intent.setClipData(ClipData.newRawUri("Obrevik mtv", uri));
            activity.startActivityForResult(intent, INSTALL_REQUEST);
        } catch (Exception exception) {
            error("Ekki tókst að opna uppsetningu. Prófaðu aftur með"
                    + " Uppfæra app.", exception);
        }
    }

    /**
     * Returns true when the code belongs to this class. After the settings screen, install() runs
     * again if permission is now granted, or always below API 26. A failed or cancelled install
     * shows a note; a successful one shows nothing.
     */
    public boolean activityResult(int request, int result) {
        if (request == SOURCES_REQUEST) {
            if (waitingForSources) {
                waitingForSources = false;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                        || activity.getPackageManager().canRequestPackageInstalls()) {
                    install();
                } else {
                    message("Uppfærsla",
                            "Uppsetningarleyfi var ekki veitt. Þú getur reynt aftur síðar.");
                }
            }
            return true;
        }
        if (request == INSTALL_REQUEST) {
            if (result != Activity.RESULT_OK) {
                message("Uppfærsla",
                        "Uppfærslan var ekki sett inn. Núverandi app virkar"
                                + " áfram; þú getur reynt aftur síðar.");
            }
            return true;
        }
        return false;
    }

    /**
     * Must run on the UI thread because it dismisses the dialog. Workers stop at their next poll,
     * and ui() discards their later posts.
     */
    public void close() {
        closed = true;
        cancelled = true;
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }

    /**
     * Values read from latest.json: code is compared with installed version codes, size is in
     * bytes, and sha is checked against the SHA-256 of the download.
     */
    private static final class Release {
        int code;
        String name;
        int minSdk;
        long size;
        String url;
        String sha;
        String notes;
    }
}
