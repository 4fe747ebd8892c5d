/*
 * Guards update downloads. trustedUrl admits only https URLs on ORIGIN's host with the default
 * port, no user info or fragment, an already-normalized form, and either the metadata path or a
 * release APK path. validate checks the metadata ranges before the APK address, and digestMatches
 * compares an expected hex digest with raw digest bytes.
 */
package is.obrevik.mtv;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

/** Checks update addresses, metadata and digests. */
public final class UpdatePolicy {
    public static final String ORIGIN = "https://updates.example";
    /**
     * 32 MiB, that is 33,554,432 bytes, the largest declared APK size accepted.
     */
    public static final long MAX_APK_BYTES = 32L * 1024L * 1024L;

    private UpdatePolicy() {}

    public static URI trustedUrl(String raw, boolean requireApkPath) throws Exception {
        URI uri = new URI(raw), origin = new URI(ORIGIN);
        String path = uri.getRawPath();
        // Comparing with normalize() rejects "." and ".." segments, so /mtv/releases/../x.apk
        // fails.
        if (!"https".equals(uri.getScheme()) || !origin.getHost().equals(uri.getHost())
                || uri.getPort() != -1 || uri.getRawUserInfo() != null || uri.getRawFragment() != null
                || path == null || !uri.normalize().equals(uri)
                || (requireApkPath && !path.matches("/mtv/releases/[A-Za-z0-9._-]+\\.apk"))
                || (!requireApkPath && !"/mtv/latest.json".equals(path))) {
            throw new IllegalArgumentException("Untrusted update address");
        }
        return uri;
    }

    public static void validate(int versionCode, int minSdk, long bytes, String sha256, String apkUrl) throws Exception {
        // minSdk must be at least 23 and sha256 exactly 64 hex digits in either case.
        if (versionCode < 1 || minSdk < 23 || bytes < 1 || bytes > MAX_APK_BYTES
                || sha256 == null || !sha256.matches("[a-fA-F0-9]{64}")) {
            throw new IllegalArgumentException("Invalid update metadata");
        }
        trustedUrl(apkUrl, true);
    }

    public static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) out.append(String.format(Locale.US, "%02x", value & 255));
        return out.toString();
    }

    /**
     * A null expected value gives false; it is lowercased because hex emits lowercase, so "AB..."
     * matches bytes whose hex is "ab...".
     */
    public static boolean digestMatches(String expected, byte[] actual) {
        return expected != null && MessageDigest.isEqual(
                expected.toLowerCase(Locale.US).getBytes(StandardCharsets.US_ASCII),
                hex(actual).getBytes(StandardCharsets.US_ASCII));
    }
}
