/*
 * Renders a string as a 640×640 QR code bitmap: ZXing encodes it with a 4-module quiet zone and
 * level M error correction, then each matrix cell becomes one opaque black or white ARGB pixel.
 */
package is.obrevik.mtv;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

public final class ReportQr {
    private ReportQr() {}

    public static Bitmap bitmap(String payload) throws Exception {
        Map<EncodeHintType,Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.MARGIN, 4);
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
        BitMatrix matrix = new MultiFormatWriter().encode(
                payload, BarcodeFormat.QR_CODE, 640, 640, hints);
        // Pixels are row-major with index y*640+x, matching the layout createBitmap expects when
        // the stride equals the width.
        int[] pixels = new int[640 * 640];
        for (int y = 0; y < 640; y++) {
            int row = y * 640;
            for (int x = 0; x < 640; x++) pixels[row + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
        }
        return Bitmap.createBitmap(pixels, 640, 640, Bitmap.Config.ARGB_8888);
    }
}
