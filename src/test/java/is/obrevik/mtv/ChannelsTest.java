/*
 * Tests the channel and list catalogues: the Icelandic playlist saved in icelandic_playlist and
 * reused by the next activity, the Christmas and After Dark channels, lists.json adding lists,
 * hiding own channels and placing ads, the shuffle bag, the rejection of invalid saved data, and a
 * lists sync that keeps what is saved.
 */
package is.obrevik.mtv;

import android.view.View;

import java.io.FileOutputStream;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ChannelsTest extends AppTestBase {
    @Test public void icelandicPlaysTheSyncedPlaylistWhichTheNextStartKeeps() throws Exception {
        start();
        polls(1);
        click("Íslenskt");
        assertEquals("Íslenskt", app.heading.getText().toString());
        // The Icelandic channel opens on the first of 11 pages.
        assertEquals("1 / 11", app.pageText.getText().toString());
        polls(1);
        assertTrue(status(), status().startsWith("Íslenskt — Obrevik mtv\nÍslenskt lag "));
        assertEquals(130, new JSONArray(prefs("icelandic_playlist").getString("videos", "[]")).length());
        // An empty youtube.json leaves the saved preferences as the only source of the 130 videos
        // for the next activity.
        write("youtube.json", "{}");
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(130, new JSONArray(next.icelandicCatalog()).length());
    }

    @Test public void christmasAndAfterDarkPlayTheirChannels() throws Exception {
        start();
        polls(1);
        click("Jólin");
        assertEquals(12, app.grid.getChildCount());
        polls(1);
        assertTrue(status(), status().startsWith("🎅 Jólin — Obrevik mtv\nJólalag "));
        click("Rásir / playlistar");
        click("Hafið after Dark");
        assertEquals("Hafið after Dark", app.heading.getText().toString());
        assertEquals(9, app.grid.getChildCount());
        polls(1);
        assertTrue(status(), status().startsWith("Hafið after Dark\nAfter Dark lag "));
    }

    @Test public void listsAddChannelsHideOwnAndPlayAdsBetweenSongs() throws Exception {
        // adsDefault turns ads on, hideOwn removes the Icelandic button, and the second list is
        // marked as ads.
        write("lists.json", "{\"format\":1,\"adsDefault\":true,\"hideOwn\":[\"iceland\"],\"lists\":[{\"name\":\"Listi A\",\"ids\":"
            + "[\"listiA00001\",\"listiA00002\",\"listiA00003\"]},{\"name\":\"Ads\",\"ads\":true,\"ids\":[\"auglys00001\"]}]}");
        start();
        polls(1);
        assertEquals(View.GONE, app.icelandButton.getVisibility());
        assertEquals("Auglýsingar: á", app.adsButton.getText().toString());
        String menu = is.obrevik.mtv.stubs.Start.screen(app);
        assertFalse(menu.contains("[Íslenskt — Obrevik mtv]"));
        click("Listi A");
        polls(1);
        // With ads on, the list's second entry is an ad.
        assertEquals("[false,true,false]", eval("allPlaylists.__obrevik_list_0.map(function(e){return !!e.ad;})"));
        click("Auglýsingar: á");
        // Switching ads off stores the choice and leaves two entries without an ad.
        assertTrue(prefs("thverhaus_lists").contains("ads"));
        assertEquals("[false,false]", eval("allPlaylists.__obrevik_list_0.map(function(e){return !!e.ad;})"));
    }

    @Test public void shuffleBagPlaysEveryIdOnceBeforeAnyRepeats() throws Exception {
        start();
        String drawn = eval("(function(){var b=new ObrevikBag(['a','b','c','d','e']),o=[];for(var i=0;i<15;i++)o.push(b.next());return o;})()");
        JSONArray ids = new JSONArray(drawn);
        for (int round = 0; round < 3; round++) {
            java.util.Set<String> seen = new java.util.HashSet<>();
            // Each block of five draws must hold five distinct ids.
            for (int i = 0; i < 5; i++) seen.add(ids.getString(round * 5 + i));
            assertEquals(drawn, 5, seen.size());
        }
    }

    @Test public void invalidSavedCatalogueAndListsAreIgnored() throws Exception {
        // Saved catalogues and a list with the id "no" are set up before start; the asserts below
        // show that none of them is used.
        prefs("icelandic_playlist").edit().putString("playlist", "PLAFQxTkgK0Pg").putString("videos", "[{\"id\":\"short\"}]").commit();
        prefs("christmas_playlist").edit().putString("playlist", "PLother00000").putString("videos", "[{\"id\":\"jolaLg00009\"}]").commit();
        write("lists.json", "{\"format\":1,\"lists\":[{\"name\":\"Bad\",\"ids\":[\"no\"]}]}");
        write("youtube.json", "{}");
        start();
        // A lists file with format 2 replaces the one read at start.
        try (FileOutputStream out = new FileOutputStream(app.listsFile())) { out.write("{\"format\":2,\"lists\":[]}".getBytes()); }
        // Clearing the cached JSON makes each catalogue method read again.
        app.catalogJson = null; app.christmasJson = null; app.listsJson = null;
        // The Icelandic channel falls back to 4 videos, Christmas begins with jolaLg00001, the
        // lists read as null, and ads are off.
        assertEquals(4, new JSONArray(app.icelandicCatalog()).length());
        assertEquals("jolaLg00001", new JSONArray(app.christmasCatalog()).getJSONObject(0).getString("id"));
        assertEquals("null", app.listsCatalog());
        assertEquals("Auglýsingar: af", app.adsButton.getText().toString());
    }

    @Test public void notModifiedKeepsTheSavedLists() throws Exception {
        start();
        long saved = prefs("thverhaus_lists").getLong("updated", 0);
        String tag = prefs("thverhaus_lists").getString("etag", null);
        assertTrue(saved > 0 && tag != null);
        // The pause lets a rewrite of updated show a different time.
        Thread.sleep(5);
        app.syncLists();
        polls(1);
        // The second sync leaves updated unchanged and the saved lists in place.
        assertEquals(saved, prefs("thverhaus_lists").getLong("updated", 0));
        assertTrue(app.listsCatalog().contains("Listi A"));
    }
}
