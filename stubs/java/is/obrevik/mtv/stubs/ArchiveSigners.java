package is.obrevik.mtv.stubs;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.File;
import java.io.InputStream;
import java.security.CodeSigner;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the device's package manager reading an archive's signer, which Robolectric does
 * not do: getPackageArchiveInfo takes what Robolectric parses and, when signing flags are asked,
 * adds the signer read from the file's own JAR signature, verified entry by entry. An unsigned
 * archive, or one whose signed entries were changed, gives null, as on Android.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ArchiveSigners extends ShadowApplicationPackageManager {
    private static final int SIGNING = PackageManager.GET_SIGNATURES | PackageManager.GET_SIGNING_CERTIFICATES;

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(path, flags & ~SIGNING);
        if (info == null || (flags & SIGNING) == 0) return info;
        Signature[] signers = signers(new File(path));
        return signers == null ? null : sign(info, signers);
    }

    /** Gives the package these signers, in both the old field and signingInfo. */
    public static PackageInfo sign(PackageInfo info, Signature[] signers) {
        info.signatures = signers;
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(signers);
        return info;
    }

    /** The certificates that signed every entry outside META-INF, or null when any is unsigned or changed. */
    static Signature[] signers(File file) {
        Set<Signature> found = null;
        try (JarFile jar = new JarFile(file, true)) {
            byte[] buffer = new byte[8192];
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                // The entry's digest is checked as it is read to the end.
                try (InputStream in = jar.getInputStream(entry)) { while (in.read(buffer) != -1) { } }
                CodeSigner[] codeSigners = entry.getCodeSigners();
                if (codeSigners == null) return null;
                Set<Signature> these = new LinkedHashSet<>();
                for (CodeSigner signer : codeSigners) these.add(new Signature(signer.getSignerCertPath().getCertificates().get(0).getEncoded()));
                if (found != null && !found.equals(these)) return null;
                found = these;
            }
        } catch (Exception e) {
            return null;
        }
        return found == null ? null : found.toArray(new Signature[0]);
    }
}
