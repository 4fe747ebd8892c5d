package is.obrevik.mtv;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import is.obrevik.mtv.stubs.Start;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class JobsTest extends AppTestBase {
    String playing() { return eval("player.getVideoData().title"); }

    @Test public void channelMenuPagesTwelveAtATime() throws Exception {
        StringBuilder channels = new StringBuilder();
        for (int i = 1; i <= 12; i++) channels.append(i > 1 ? "," : "").append("\"c").append(i).append("\":{\"name\":\"Rás ").append(i)
            .append("\",\"videos\":[{\"id\":\"pag80s0000").append(i % 6 + 1).append("\",\"title\":\"Lag\"}]}");
        write("page.json", "{\"channels\":{" + channels + "}}");
        start();
        polls(1);
        assertEquals("1 / 2", app.pageText.getText().toString());
        assertEquals(12, app.grid.getChildCount());
        click("Næsta síða");
        assertEquals("2 / 2", app.pageText.getText().toString());
        assertEquals(4, app.grid.getChildCount());
        click("Næsta síða");
        assertEquals("2 / 2", app.pageText.getText().toString());
        click("Fyrri síða");
        assertEquals("1 / 2", app.pageText.getText().toString());
    }

    @Test public void yearsOfTheTimeMachinePlayOnClick() throws Exception {
        start();
        polls(1);
        click("Velja ár");
        assertEquals(2, app.grid.getChildCount());
        click("1991");
        polls(1);
        assertEquals("Árið 1991\n90s lag 1", status());
    }

    @Test public void savedListSavesPlaysAllAndOne() throws Exception {
        start();
        polls(1);
        click("Næsta");
        click("Minn listi");
        click("Vista núverandi lag");
        assertTrue(Start.screen(app).contains("[80s lag 2]"));
        eval("loadChannel('rewind90')");
        click("Vista núverandi lag");
        click("Spila allan listann");
        polls(1);
        assertEquals("Minn listi\n80s lag 2", status());
        click("90s lag 1");
        assertEquals("\"90s lag 1\"", playing());
    }

    @Test public void transportKeysAndFullscreen() throws Exception {
        start();
        polls(1);
        click("Næsta");
        assertEquals("\"80s lag 2\"", playing());
        click("Fyrra");
        assertEquals("\"80s lag 1\"", playing());
        click("Spila / hlé");
        assertEquals("2", eval("player.getPlayerState()"));
        Start.key(app, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals("1", eval("player.getPlayerState()"));
        Start.key(app, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("\"80s lag 2\"", playing());
        click("Fullur skjár");
        assertEquals(View.GONE, app.toolbar.getVisibility());
        Start.key(app, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("\"80s lag 3\"", playing());
        Start.key(app, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("2", eval("player.getPlayerState()"));
        Start.key(app, KeyEvent.KEYCODE_BACK);
        assertEquals(View.VISIBLE, app.toolbar.getVisibility());
        Start.key(app, KeyEvent.KEYCODE_BACK);
        assertTrue(app.isFinishing());
    }

    @Test public void currentVersionGetsNoUpdate() throws Exception {
        write("update.json", "{\"versionCode\":27,\"versionName\":\"0.27\",\"minSdk\":23,\"notes\":\"\"}");
        start();
        click("Uppfæra app");
        polls(1);
        assertEquals("Engin uppfærsla", dialogTitle());
        assertEquals("Þú ert með nýjustu útgáfuna: 0.27", dialogMessage());
    }

    @Test public void newerReleaseIsDownloadedCheckedAndHandedToTheInstaller() throws Exception {
        start();
        click("Uppfæra app");
        polls(1);
        assertEquals("Obrevik mtv 0.28", dialogTitle());
        click("Uppfæra");
        ProgressDialog progress = (ProgressDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        polls(1);
        assertEquals(100, progress.getProgress());
        Intent install = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("content://is.obrevik.mtv.updates/latest.apk", install.getDataString());
        assertEquals(new File(System.getProperty("stubs.apk")).length(), UpdateApkProvider.file(app).length());
    }

    @Test public void otherSignerWrongDigestOrUntrustedAddressEndsInTheErrorDialog() throws Exception {
        start();
        File copy = new File(dir, "obrevik-mtv-0.28.apk");
        Files.copy(new File(System.getProperty("stubs.apk")).toPath(), copy.toPath());
        System.setProperty("stubs.apk", System.getProperty("stubs.dir") + "/other-signer/obrevik-mtv-0.28.apk");
        click("Uppfæra app");
        polls(1);
        click("Uppfæra");
        polls(1);
        assertTrue(dialogMessage(), dialogMessage().contains("Update signer mismatch"));
        click("Loka");
        System.setProperty("stubs.apk", copy.getPath());
        click("Uppfæra app");
        polls(1);
        byte[] changed = Files.readAllBytes(copy.toPath()); changed[changed.length - 1] ^= 1;
        Files.write(copy.toPath(), changed);
        click("Uppfæra");
        polls(1);
        assertEquals("Uppfærsla — villugreining 0.17", dialogTitle());
        assertTrue(dialogMessage(), dialogMessage().contains("Ekki tókst að sækja uppfærsluna.") && dialogMessage().contains("APK checksum mismatch"));
        File renamed = new File(dir, "obrevik mtv.apk");
        Files.move(copy.toPath(), renamed.toPath());
        System.setProperty("stubs.apk", renamed.getPath());
        click("Loka");
        click("Uppfæra app");
        polls(1);
        assertTrue(dialogMessage(), dialogMessage().contains("Ekki tókst að athuga uppfærslu.") && dialogMessage().contains("URISyntaxException"));
    }

    @Test public void redirectsAreFollowedOnlyToTrustedAddressesAndAtMostThree() throws Exception {
        start();
        String apk = "/mtv/releases/obrevik-mtv-0.28.apk";
        String[][] cases = {
            {"{\"" + apk + "\":\"obrevik-mtv-0.28.apk?mirror=1\"}", null},
            {"{\"" + apk + "\":\"https://evil.example" + apk + "\"}", "Untrusted update address"},
            {"{\"" + apk + "\":\"" + apk + "?1\",\"" + apk + "?1\":\"" + apk + "?2\",\"" + apk + "?2\":\"" + apk + "?3\",\"" + apk + "?3\":\"" + apk + "?4\"}",
                "HTTP 302 at updates.example" + apk}};
        for (String[] c : cases) {
            write("redirects.json", c[0]);
            click("Uppfæra app");
            polls(1);
            click("Uppfæra");
            polls(1);
            if (c[1] == null) assertEquals(Intent.ACTION_INSTALL_PACKAGE, shadowOf(app).getNextStartedActivityForResult().intent.getAction());
            else { assertTrue(dialogMessage(), dialogMessage().contains(c[1])); click("Loka"); }
        }
    }
}
