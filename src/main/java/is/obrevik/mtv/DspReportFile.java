/*
 * Appends JSON lines to a DSP report file and reads the whole file back. Both methods hold one
 * class-wide lock, so in this process a read cannot overlap an append made here.
 */
package is.obrevik.mtv;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

// Serializes DSP report file access.
public final class DspReportFile {
  private static final Object LOCK = new Object();
  private DspReportFile() {}
  public static void append(File file, String json) throws IOException {
    synchronized (LOCK) { try (FileOutputStream output = new FileOutputStream(file, true)) {
      // Each call adds one UTF-8 line ending in a newline, so the file holds one JSON record per
      // line.
      output.write((json + "\n").getBytes("UTF-8"));
    } }
  }
  public static byte[] read(File file) throws IOException {
    synchronized (LOCK) { try (InputStream input = new FileInputStream(file);
      ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] block = new byte[8192]; int read;
      while ((read = input.read(block)) != -1) output.write(block, 0, read);
      return output.toByteArray();
    } }
  }
}
