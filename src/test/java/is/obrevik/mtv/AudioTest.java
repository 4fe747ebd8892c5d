/*
 * Tests loudness equalisation: the audio_loudness preferences hold a JSON object under metadata
 * keyed by video id, and the page turns each entry's loudnessDb into a player volume. The cases
 * cover fetching for the playing video, the audio dialog and its switch, the test-track channel,
 * reuse of a fresh entry, the wait after a failed fetch, merging saved entries with the seed, and
 * the unmeasured result.
 */
package is.obrevik.mtv;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AudioTest extends AppTestBase {
    JSONObject info() throws Exception { return new JSONObject(eval("window.obrevikAudioInfo()")); }
    /**
     * Reads the stored map, or {} when nothing is saved.
     */
    JSONObject saved() throws Exception { return new JSONObject(prefs("audio_loudness").getString("metadata", "{}")); }

    @Test public void playingVideoGetsLoudnessAndDialogSwitchesEqualisation() throws Exception {
        start();
        polls(1);
        click("Næsta");
        // Two more polls fetch the loudness of the video chosen by Next.
        polls(2);
        JSONObject meta = saved().getJSONObject("pag80s00002");
        assertEquals(3.2, meta.getDouble("loudnessDb"), 0);
        assertTrue(meta.getBoolean("measured"));
        // +3.2 dB gives volume 42.
        assertEquals("42", eval("player.getVolume()"));
        app.audioDialog();
        polls(1);
        assertEquals("Jafna hljóð — Kveikt", dialogTitle());
        // The message is also the assertion text, so a mismatch shows the whole dialog.
        assertTrue(dialogMessage(), dialogMessage().endsWith("Hærra mælt lag · +3.2 dB\nStyrkstilling: 42%"));
        click("Slökkva");
        assertEquals("Jöfnun: SLÖKKT", app.audioButton.getText().toString());
        polls(1);
        // After switching off and one poll, the volume is back to 100.
        assertEquals("100", eval("player.getVolume()"));
    }

    @Test public void testTracksPlayAsTheirOwnChannel() throws Exception {
        start();
        polls(1);
        app.audioDialog();
        polls(1);
        click("Prófanir");
        click("Prófunarlög");
        assertEquals("Hljóðpróf", app.heading.getText().toString());
        // The grid holds three test tracks.
        assertEquals(3, app.grid.getChildCount());
        polls(1);
        assertEquals("Hljóðpróf\nPrófunarlag lágt", status());
        click("Prófunarlag hátt");
        polls(1);
        JSONObject info = info();
        assertEquals("testLag0002", info.getString("id"));
        assertTrue(info.getBoolean("trial"));
        // The louder test track plays at 38 and counts as a trial.
        assertEquals(38, info.getInt("volume"));
    }

    @Test public void freshCachedEntryIsUsedWithoutFetch() throws Exception {
        // A checkedAt of now makes the entry fresh, so its -1.5 is used and stays saved.
        JSONObject cached = new JSONObject().put("id", "pag80s00001").put("checkedAt", System.currentTimeMillis()).put("loudnessDb", -1.5).put("measured", true);
        prefs("audio_loudness").edit().putString("metadata", new JSONObject().put("pag80s00001", cached).toString()).commit();
        start();
        polls(1);
        assertEquals(-1.5, info().getDouble("loudnessDb"), 0);
        assertEquals(-1.5, saved().getJSONObject("pag80s00001").getDouble("loudnessDb"), 0);
    }

    @Test public void failedFetchWaitsFiveMinutes() throws Exception {
        // An empty videos map makes the loudness fetch fail.
        write("youtube.json", "{\"videos\":{}}");
        start();
        polls(1);
        long retry = app.audioFailures.get("pag80s00001");
        // The retry time lies more than 295 s ahead, about five minutes.
        assertTrue(retry - System.currentTimeMillis() > 295000);
        write("youtube.json", "{\"videos\":{\"pag80s00001\":{\"loudnessDb\":-4.5}}}");
        // Two polls (5 s) with a valid input: nothing is fetched before the retry time, so no
        // entry appears and the time is unchanged.
        polls(2);
        assertFalse(saved().has("pag80s00001"));
        assertEquals(retry, (long) app.audioFailures.get("pag80s00001"));
    }

    @Test public void seedMergeKeepsTheLaterCheck() throws Exception {
        // A later checkedAt beats the seed; the older entry, with checkedAt 1, gives way to the
        // seed's value.
        JSONObject newer = new JSONObject().put("id", "testLag0001").put("checkedAt", 1785542400001L).put("loudnessDb", -2).put("measured", true);
        JSONObject older = new JSONObject().put("id", "testLag0002").put("checkedAt", 1).put("loudnessDb", 9).put("measured", true);
        prefs("audio_loudness").edit().putString("metadata", new JSONObject().put("testLag0001", newer).put("testLag0002", older).toString()).commit();
        start();
        JSONObject merged = new JSONObject(app.audioSeed());
        assertEquals(-2, merged.getJSONObject("testLag0001").getDouble("loudnessDb"), 0);
        assertEquals(4, merged.getJSONObject("testLag0002").getDouble("loudnessDb"), 0);
    }

    @Test public void pageWithoutLoudnessGivesUnmeasured() throws Exception {
        start();
        JSONObject meta = AudioLoudness.fetch("testLag0003");
        assertFalse(meta.getBoolean("measured"));
        assertEquals(0, meta.getDouble("loudnessDb"), 0);
        assertEquals("testLag0003", meta.getString("id"));
        // checkedAt is set at fetch time.
        assertTrue(System.currentTimeMillis() - meta.getLong("checkedAt") < 60000);
    }

    @Test public void volumeFollowsLoudnessSwitchAndTestChannel() throws Exception {
        start();
        polls(1);
        eval("window.obrevikAudioMetadata({id:'pag80s00001',checkedAt:1,loudnessDb:-3,measured:true})");
        // A measured -3 dB gives 85, +6 dB gives 30, and an unmeasured entry gives 60.
        assertEquals(85, info().getInt("volume"));
        eval("window.obrevikAudioMetadata({id:'pag80s00001',checkedAt:1,loudnessDb:6,measured:true})");
        assertEquals(30, info().getInt("volume"));
        eval("window.obrevikAudioMetadata({id:'pag80s00001',checkedAt:1,loudnessDb:0,measured:false})");
        assertEquals(60, info().getInt("volume"));
        eval("window.obrevikAudioSetEnabled(false)");
        // Switched off, the volume is 100; the test channel then plays at 60 until switching on
        // brings back 100.
        assertEquals(100, info().getInt("volume"));
        eval("window.obrevikStartAudioTest()");
        assertEquals(60, info().getInt("volume"));
        eval("window.obrevikAudioSetEnabled(true)");
        assertEquals(100, info().getInt("volume"));
    }
}
