package is.obrevik.mtv;

import is.obrevik.mtv.stubs.StubServers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules that the jobs rest on, on a plain JVM. */
public class RulesTest {
    static void refused(String url, boolean apk) {
        try { UpdatePolicy.trustedUrl(url, apk); fail(url); } catch (Exception expected) {}
    }

    @Test public void updateAddressesMustBeTheOriginsExactPaths() throws Exception {
        assertEquals("/mtv/latest.json", UpdatePolicy.trustedUrl("https://updates.example/mtv/latest.json?t=1", false).getPath());
        UpdatePolicy.trustedUrl("https://updates.example/mtv/releases/obrevik-mtv-0.28.apk", true);
        refused("https://updates.example/mtv/latest.json", true);
        refused("https://updates.example/mtv/releases/a.apk", false);
        refused("http://updates.example/mtv/latest.json", false);
        refused("https://updates.example:443/mtv/latest.json", false);
        refused("https://user@updates.example/mtv/latest.json", false);
        refused("https://updates.example/mtv/latest.json#x", false);
        refused("https://evil.example/mtv/latest.json", false);
        refused("https://updates.example/mtv/releases/../releases/a.apk", true);
        refused("https://updates.example/mtv/releases/a%2Eapk", true);
    }

    @Test public void updateMetadataAndDigests() throws Exception {
        String sha = "AB" + "0".repeat(62), url = "https://updates.example/mtv/releases/a.apk";
        UpdatePolicy.validate(28, 23, UpdatePolicy.MAX_APK_BYTES, sha, url);
        int[][] bad = {{0, 23, 1}, {28, 22, 1}, {28, 23, 0}};
        for (int[] b : bad) try { UpdatePolicy.validate(b[0], b[1], b[2], sha, url); fail(); } catch (IllegalArgumentException expected) {}
        try { UpdatePolicy.validate(28, 23, UpdatePolicy.MAX_APK_BYTES + 1, sha, url); fail(); } catch (IllegalArgumentException expected) {}
        try { UpdatePolicy.validate(28, 23, 1, "ab", url); fail(); } catch (IllegalArgumentException expected) {}
        byte[] digest = new byte[32]; digest[0] = (byte) 0xab;
        assertTrue(UpdatePolicy.digestMatches(sha, digest));
        assertFalse(UpdatePolicy.digestMatches(sha.substring(2), digest));
        assertFalse(UpdatePolicy.digestMatches(null, digest));
    }

    @Test public void failureDetailAndRetry() {
        Exception chain = new IOException("a\r\n\tb", new RuntimeException(new IllegalStateException("x".repeat(300), new Error(new Error()))));
        String[] lines = UpdateFailure.detail(chain).split("\n");
        assertEquals(4, lines.length);
        assertEquals("IOException: a b", lines[0]);
        assertEquals("IllegalStateException: " + "x".repeat(220), lines[2]);
        assertEquals("Error: java.lang.Error", lines[3]);
        assertTrue(UpdateFailure.retryable(new SocketTimeoutException()) && UpdateFailure.retryable(new ConnectException()));
        assertFalse(UpdateFailure.retryable(new IOException(new ConnectException())));
    }

    @Test public void playlistCommandPrintsTheWholePlaylistOverItsPages() throws Exception {
        StubServers.start(new File("stubs/sample"), new File(System.getProperty("stubs.dir"), "obrevik-mtv-0.28.apk"));
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try { PlaylistSync.main(new String[]{"PLAFQxTkgK0Pg"}); } finally { System.setOut(out); }
        JSONArray playlist = new JSONArray(printed.toString("UTF-8"));
        assertEquals(130, playlist.length());
        JSONObject last = playlist.getJSONObject(129);
        assertEquals("islLag00130 Íslenskt lag 130 Íslenskt lag 130 Íslenskir listamenn https://www.youtube.com/watch?v=islLag00130", last.getString("id") + " "
            + last.getString("label") + " " + last.getString("song") + " " + last.getString("uploader") + " " + last.getString("source"));
        for (String id : new String[]{"PL-short", "PLAFQxTkgK0Pg&x=1", "PLunknown0000"})
            try { PlaylistSync.fetch(id); fail(id); } catch (IOException expected) {}
    }

    @Test public void playlistOverFiveThousandVideosIsRefusedWhole() throws Exception {
        JSONArray videos = new JSONArray();
        for (int i = 0; i < 5101; i++) videos.put(new JSONObject().put("id", String.format("big%08d", i)).put("title", "Lag " + i));
        File dir = java.nio.file.Files.createTempDirectory("stubs").toFile();
        java.nio.file.Files.write(new File(dir, "youtube.json").toPath(),
            new JSONObject().put("playlists", new JSONObject().put("PLbig0000000", videos)).toString().getBytes("UTF-8"));
        StubServers.start(dir, new File(System.getProperty("stubs.dir"), "obrevik-mtv-0.28.apk"));
        try { PlaylistSync.fetch("PLbig0000000"); fail(); }
        catch (IOException expected) { assertEquals("Incomplete or repeating playlist pagination", expected.getMessage()); }
    }

    @Test public void playlistPagesInBothLayouts() throws Exception {
        String video = "{\"lockupViewModel\":{\"contentType\":\"LOCKUP_CONTENT_TYPE_VIDEO\",\"contentId\":\"abcdefghijk\","
            + "\"metadata\":{\"lockupMetadataViewModel\":{\"title\":{\"content\":\"Lag\"}}}}}";
        String html = "<script>window[\"ytInitialData\"] = {\"contents\":{\"singleColumnBrowseResultsRenderer\":{\"tabs\":[{\"tabRenderer\":{\"content\":"
            + "{\"sectionListRenderer\":{\"contents\":[[" + video + ",{\"playlistVideoRenderer\":{\"videoId\":\"bad\"}},"
            + "{\"continuationCommand\":{\"token\":\"T1\"}}]]}}}}]}}};</script>";
        PlaylistSync.Page page = PlaylistSync.firstPage(html);
        assertEquals("[abcdefghijk]", page.videos.keySet().toString());
        assertEquals("Lag", page.videos.get("abcdefghijk").getString("label"));
        assertEquals("T1", page.continuation);
        try { PlaylistSync.firstPage(html.replace("abcdefghijk", "abc")); fail(); } catch (IOException expected) {}
        try { PlaylistSync.firstPage("<html></html>"); fail(); } catch (IOException expected) {}
        PlaylistSync.Page next = PlaylistSync.nextPage(new JSONObject("{\"onResponseReceivedEndpoints\":[{\"playlistVideoRenderer\":"
            + "{\"videoId\":\"abcdefghijk\",\"title\":{\"runs\":[{\"text\":\"A\"},{\"text\":\"B\"}]}}}]}"));
        assertEquals("AB", next.videos.get("abcdefghijk").getString("label"));
        assertNull(next.continuation);
        try { PlaylistSync.nextPage(new JSONObject("{\"onResponseReceivedActions\":[]}")); fail(); } catch (IOException expected) {}
        try { PlaylistSync.nextPage(new JSONObject("{}")); fail(); } catch (IOException expected) {}
    }

    @Test public void listsDocumentRules() {
        assertTrue(MainActivity.validLists("{\"format\":1,\"lists\":[]}") != null);
        assertTrue(MainActivity.validLists("{\"format\":1,\"lists\":[{\"ids\":[\"abcdefghijk\"]}]}") != null);
        assertNull(MainActivity.validLists("{\"format\":2,\"lists\":[]}"));
        assertNull(MainActivity.validLists("{\"format\":1,\"lists\":[{\"ids\":[\"abcdefghijk\",\"abc\"]}]}"));
        assertNull(MainActivity.validLists("{\"format\":1,\"lists\":[{}]}"));
        assertNull(MainActivity.validLists("{\"format\":1}"));
        assertNull(MainActivity.validLists("not json"));
    }
}
