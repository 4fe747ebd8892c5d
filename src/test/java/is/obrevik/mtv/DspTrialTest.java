package is.obrevik.mtv;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.DynamicsProcessing;

import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;

import is.obrevik.mtv.stubs.RhinoWebView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDynamicsProcessing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@Config(shadows = {RhinoWebView.class, DspTrialTest.RefusingEffect.class})
public class DspTrialTest extends AppTestBase {
    /** An effect that the audio system refuses to enable, as many times as asked. */
    @Implements(DynamicsProcessing.class)
    public static class RefusingEffect extends ShadowDynamicsProcessing {
        static int refusals;
        @Implementation @Override protected int native_setEnabled(boolean enabled) {
            if (enabled && refusals > 0) { refusals--; return AudioEffect.ERROR; }
            return super.native_setEnabled(enabled);
        }
    }

    String report() throws Exception { return new String(DspTrial.reportBytes(app), StandardCharsets.UTF_8); }

    @Test public void compressorWaitsRunsOnPlayingTrackAndReports() throws Exception {
        start();
        click("Compressor: slökkt");
        assertEquals("Compressor: bíður eftir lagi", app.compressorButton.getText().toString());
        polls(1);
        assertEquals("Compressor: virkur", app.compressorButton.getText().toString());
        click("Næsta");
        polls(1);
        String report = report();
        assertEquals(report, "start track active track", report.replaceAll("(?m)^\\{\"event\":\"(\\w+)\".*$", "$1").replace('\n', ' ').trim());
        assertTrue(report, report.trim().endsWith("\"videoId\":\"pag80s00002\",\"title\":\"80s lag 2\",\"active\":true}"));
        assertTrue(app.dsp.info().getBoolean("active"));
    }

    @Test public void failedEffectSkipsOnlyThatTrack() throws Exception {
        RefusingEffect.refusals = 1;
        start();
        polls(1);
        click("Compressor: slökkt");
        assertTrue(report().contains("\"event\":\"failure\""));
        polls(2);
        assertTrue(app.dsp.isWaiting());
        click("Næsta");
        polls(1);
        assertTrue(app.dsp.isActive());
    }

    @Test public void stopReleasesTheEffect() throws Exception {
        start();
        polls(1);
        app.dsp.menu();
        click("Hefja");
        DynamicsProcessing effect = app.dsp.effect;
        assertTrue(effect.getEnabled());
        app.dsp.menu();
        click("Stöðva");
        assertFalse(app.dsp.isActive() || app.dsp.isWaiting());
        try { effect.getEnabled(); fail("not released"); } catch (IllegalStateException released) {}
        assertEquals("Compressor: slökkt", app.compressorButton.getText().toString());
        assertTrue(report().contains("\"event\":\"stop\""));
    }

    @Test public void readingWithNoReportFails() throws Exception {
        start();
        try { DspTrial.reportBytes(app); fail(); } catch (FileNotFoundException expected) {}
    }
}
