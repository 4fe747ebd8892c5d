/*
 * Scrapes a YouTube playlist into a JSON array of video entries. fetch downloads the playlist
 * HTML, and firstPage uses literal to cut the embedded ytInitialData object out of it, then walk
 * collects videos and a continuation token into a Page. The API key and client version are read
 * from the same HTML to build the context for POST requests to the browse endpoint, and each
 * response goes through nextPage until no token remains. Videos are kept in LinkedHashMaps keyed
 * by video ID, so a repeated ID keeps its first position but takes the newer entry. Structural
 * surprises throw IOException instead of yielding a partial list.
 */
package is.obrevik.mtv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Downloads the public playlist directly from YouTube. */
public final class PlaylistSync {
    /**
     * Default playlist used by the no-argument fetch; URL, built from it, is sent as the Referer
     * on every request.
     */
    public static final String ID = "PLAFQxTkgK0Pg";
    public static final String URL = "https://www.youtube.com/playlist?list=" + ID;
    /**
     * Desktop browser user-agent string sent by request on every call.
     */
    private static final String UA = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/130.0.0.0 Safari/537.36";

    /**
     * Accepts exactly 11 letters, digits, underscores or hyphens, and returns false for null; walk
     * uses it to silently skip renderers whose video ID fails this shape.
     */
    static boolean valid(String id) { return id != null && id.matches("[A-Za-z0-9_-]{11}"); }
    /**
     * Reads display text from a node in one of three shapes: "content" wins over "simpleText", and
     * if both are absent or empty the "text" fields of the "runs" array are joined. A null node or
     * none of these gives "", so callers never get null. Example:
     * {"runs":[{"text":"A"},{"text":"B"}]} yields "AB", and a run that is not an object adds
     * nothing.
     */
    static String text(JSONObject o) {
        if (o == null) return "";
        String s = o.optString("content", o.optString("simpleText", ""));
        if (s.length() > 0) return s;
        JSONArray runs = o.optJSONArray("runs"); StringBuilder b = new StringBuilder();
        if (runs != null) for (int i = 0; i < runs.length(); i++)
            b.append(runs.optJSONObject(i)==null?"":runs.optJSONObject(i).optString("text"));
        return b.toString();
    }
    /**
     * Null-propagating lookup, so nested chains such as child(child(child(...))) give null at the
     * first missing level instead of throwing.
     */
    static JSONObject child(JSONObject o, String key) { return o==null?null:o.optJSONObject(key); }
    /**
     * The label falls back to a fixed word when the title is empty, while song keeps the raw
     * title; artist is always empty and source is the watch URL for the ID.
     */
    static JSONObject entry(String id, String title, String author) throws JSONException {
        JSONObject e = new JSONObject(); e.put("id", id); e.put("label", title.length() > 0 ? title : "Myndband");
        e.put("artist", ""); e.put("song", title); e.put("uploader", author);
        e.put("source", "https://www.youtube.com/watch?v=" + id); return e;
    }
    /**
     * Result of one walk: videos in discovery order, and continuation holding the last token seen,
     * or null if there was none.
     */
    public static final class Page {
        public final LinkedHashMap<String,JSONObject> videos = new LinkedHashMap<>();
        public String continuation;
    }
    /** Collects video entries and the last continuation token; unknown nodes are searched recursively. */
    public static void walk(Object node, Page page) throws JSONException {
        // Arrays are visited in order, so video order follows document order; values that are
        // neither arrays nor objects are ignored.
        if (node instanceof JSONArray) {
            JSONArray a = (JSONArray) node;
            for (int i = 0; i < a.length(); i++) walk(a.get(i), page);
        } else if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            JSONObject pv = o.optJSONObject("playlistVideoRenderer");
            // A playlistVideoRenderer is treated as a leaf: once its ID and texts are taken,
            // nothing inside it is searched, including any token.
            if (pv != null) {
                String id = pv.optString("videoId");
                if (valid(id)) page.videos.put(id, entry(id, text(pv.optJSONObject("title")),
                        text(pv.optJSONObject("shortBylineText"))));
                return;
            }
            JSONObject lockup = o.optJSONObject("lockupViewModel");
            // Only lockups whose contentType is the video constant become entries, but every
            // lockup returns without recursion; the title comes from
            // metadata.lockupMetadataViewModel.title and the uploader stays empty.
            if (lockup != null && "LOCKUP_CONTENT_TYPE_VIDEO".equals(lockup.optString("contentType"))) {
                String id = lockup.optString("contentId");
                if (valid(id)) {
                    JSONObject md = child(child(child(lockup, "metadata"), "lockupMetadataViewModel"), "title");
                    page.videos.put(id, entry(id, text(md), ""));
                }
                return;
            }
            JSONObject token = o.optJSONObject("continuationCommand");
            // Each token found overwrites the earlier one, so the last continuationCommand visited
            // wins, and the object's own keys are still searched afterwards.
            if (token != null && token.has("token")) page.continuation = token.getString("token");
            Iterator<String> it = o.keys(); while (it.hasNext()) walk(o.get(it.next()), page);
        }
    }
    /**
     * Finds the first match of marker and parses the single JSON value starting right after it;
     * JSONTokener.nextValue stops at the end of that value, so the rest of the page is ignored.
     * The ytInitialData marker is widened to a regex that also matches the window["ytInitialData"]
     * form with any spacing, while every other marker is matched literally through Pattern.quote.
     */
    public static Object literal(String html, String marker) throws JSONException, IOException {
        String quoted = Pattern.quote(marker);
        Pattern pattern = Pattern.compile(marker.equals("var ytInitialData = ")
                ? "(?:var\\s+ytInitialData\\s*=|window\\[\"ytInitialData\"\\]\\s*=)\\s*" : quoted);
        Matcher match = pattern.matcher(html);
        if (!match.find()) throw new IOException("YouTube page format changed: " + marker);
        return new JSONTokener(html.substring(match.end())).nextValue();
    }
    /**
     * Descends contents, then the two- or single-column browse renderer, then the first tab's
     * tabRenderer.content; if that has a sectionListRenderer, only its first row is walked,
     * otherwise the whole content. Each missing step throws its own IOException, and a walk that
     * finds no video throws too.
     */
    public static Page firstPage(String html) throws Exception {
        // The value after the marker must be a JSON object, or the cast throws ClassCastException.
        JSONObject initial = (JSONObject) literal(html, "var ytInitialData = ");
        JSONObject results = initial.optJSONObject("contents");
        if (results == null) throw new IOException("Playlist not accessible");
        JSONObject browse = child(results, "twoColumnBrowseResultsRenderer");
        if (browse == null) browse = child(results, "singleColumnBrowseResultsRenderer");
        if (browse == null) throw new IOException("Unknown playlist layout");
        JSONArray tabs = browse.optJSONArray("tabs");
        if (tabs==null||tabs.length()==0) throw new IOException("Playlist tab missing");
        JSONObject content = child(child(tabs.getJSONObject(0), "tabRenderer"), "content");
        Object node = content; if (node == null) throw new IOException("Playlist content missing");
        JSONObject list = content.optJSONObject("sectionListRenderer");
        if (list != null) { JSONArray c = list.optJSONArray("contents"); if (c==null||c.length()==0)
            throw new IOException("Playlist rows missing"); node = c.get(0); }
        Page page = new Page(); walk(node, page);
        if (page.videos.isEmpty()) throw new IOException("No playlist videos parsed");
        return page;
    }
    /**
     * Continuation items sit under onResponseReceivedActions or, failing that,
     * onResponseReceivedEndpoints; the whole subtree is walked for videos and the next token. A
     * response without videos throws, which aborts fetch rather than returning fewer items.
     */
    public static Page nextPage(JSONObject response) throws Exception {
        Page page = new Page(); Object actions = response.opt("onResponseReceivedActions");
        if (actions==null) actions = response.opt("onResponseReceivedEndpoints");
        if (actions==null) throw new IOException("Unknown playlist continuation response");
        walk(actions, page); if (page.videos.isEmpty())
            throw new IOException("Empty continuation; retain previous catalogue"); return page;
    }
    /**
     * Sends a GET when postJson is null, otherwise a POST of the JSON as UTF-8. Any status but 200
     * throws; the body is gunzipped when the response says gzip, read in 16 KiB chunks and
     * returned as UTF-8, and finally disconnects even on failure.
     */
    static String request(String address, String postJson) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
        try {
            c.setConnectTimeout(12000); c.setReadTimeout(15000); c.setRequestProperty("User-Agent", UA);
            c.setRequestProperty("Accept-Language", "en-US,en;q=0.9"); c.setRequestProperty("Accept-Encoding", "gzip");
            c.setRequestProperty("Referer", URL);
            if (postJson != null) { c.setRequestMethod("POST"); c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json"); OutputStream o = c.getOutputStream();
                o.write(postJson.getBytes("UTF-8")); o.close(); }
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("YouTube HTTP " + c.getResponseCode());
            InputStream in = c.getInputStream();
            if ("gzip".equalsIgnoreCase(c.getContentEncoding())) in = new GZIPInputStream(in);
            ByteArrayOutputStream b=new ByteArrayOutputStream(); byte[] d=new byte[16384];
            // The size is checked after each chunk, so the buffer can pass 10,000,000 bytes by at
            // most one chunk before the throw.
            int n; while((n=in.read(d))!=-1){b.write(d,0,n); if(b.size()>10000000)throw new IOException("Oversized playlist page");}
            in.close(); return b.toString("UTF-8");
        } finally { c.disconnect(); }
    }
    public static JSONArray fetch() throws Exception { return fetch(ID); }
    /** Fetches the first page, then follows continuation tokens until none remain. */
    public static JSONArray fetch(String playlistId) throws Exception {
        // Only 10 to 128 URL-safe characters pass, so the ID can go into the query string without
        // encoding.
        if (playlistId == null || !playlistId.matches("[A-Za-z0-9_-]{10,128}"))
            throw new IOException("Invalid playlist ID");
        String html = request("https://www.youtube.com/playlist?list=" + playlistId, null);
        Page first = firstPage(html);
        // Later pages extend this copy, keeping the first page's order in front.
        LinkedHashMap<String,JSONObject> videos = new LinkedHashMap<>(first.videos);
        String token = first.continuation; Set<String> seenTokens = new HashSet<>();
        // Both values must be JSON strings after their markers, or the casts fail; they are read
        // before the loop even when there is no token.
        String key = (String) literal(html, "\"INNERTUBE_API_KEY\":");
        String version = (String) literal(html, "\"INNERTUBE_CLIENT_VERSION\":");
        JSONObject client = new JSONObject(); client.put("clientName", "WEB");
        client.put("clientVersion", version); client.put("hl", "en"); client.put("gl", "IS");
        JSONObject context = new JSONObject().put("client", client); int pages = 0;
        while (token != null && token.length() > 0) {
            // Aborts the whole fetch on a 61st continuation request, a token seen before, or more
            // than 5000 videos collected; the count is taken before this page is added, so the
            // result can pass 5000 by one page.
            if (++pages>60 || !seenTokens.add(token) || videos.size()>5000)
                throw new IOException("Incomplete or repeating playlist pagination");
            String body = new JSONObject().put("context", context).put("continuation", token).toString();
            Page next = nextPage(new JSONObject(request("https://www.youtube.com/youtubei/v1/browse?key="
                    + URLEncoder.encode(key, "UTF-8"), body)));
            videos.putAll(next.videos); token = next.continuation;
        }
        // Entries come out in map order: first page first, each later page's new IDs after.
        JSONArray out = new JSONArray(); for (JSONObject v : videos.values()) out.put(v);
        if (out.length()==0) throw new IOException("Empty playlist"); return out;
    }
    /**
     * Prints the playlist for args[0], or for the default ID, as one JSON line.
     */
    public static void main(String[] args) throws Exception {
        JSONArray playlist = args.length > 0 ? fetch(args[0]) : fetch(); System.out.println(playlist.toString());
    }
}
