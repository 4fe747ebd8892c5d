package is.obrevik.mtv;

import java.io.IOException;

import org.json.JSONObject;

/** Reads YouTube's loudness figure for one video from its watch page. */
public final class AudioLoudness {
    private AudioLoudness() {}

    /**
     * Gives id, checkedAt (now, in ms), loudnessDb and measured. Where the page has no loudness,
     * loudnessDb is 0 and measured false. An invalid id or page throws.
     */
    public static JSONObject fetch(String id) throws Exception {
        if (!PlaylistSync.valid(id)) throw new IOException("Invalid video ID");
        String html = PlaylistSync.request("https://www.youtube.com/watch?v=" + id, null);
        Object response = PlaylistSync.literal(html, "var ytInitialPlayerResponse = ");
        if (!(response instanceof JSONObject)) throw new IOException("YouTube player response missing");
        JSONObject audio = PlaylistSync.child(PlaylistSync.child((JSONObject) response, "playerConfig"), "audioConfig");
        double db = audio == null ? Double.NaN : audio.optDouble("loudnessDb");
        boolean measured = !Double.isNaN(db) && !Double.isInfinite(db);
        JSONObject out = new JSONObject();
        out.put("id", id); out.put("checkedAt", System.currentTimeMillis());
        out.put("loudnessDb", measured ? db : 0); out.put("measured", measured);
        return out;
    }
}
