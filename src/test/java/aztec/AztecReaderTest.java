/*
 * Tests AztecReader on symbols made by ZXing's AztecWriter and drawn into RGB bitmaps by symbol,
 * which can mirror a symbol or invert its outer module rings. The cases cover a plain decode with
 * its result fields and metadata, a mirrored symbol, result points reported to a callback, a blank
 * image that must give NotFoundException, and a damaged symbol that must give FormatException.
 */
package aztec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.aztec.AztecWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class AztecReaderTest {
    /**
     * Pixels per module side.
     */
    private static final int SCALE = 3;
    /**
     * White margin, in modules, on every side of the symbol.
     */
    private static final int QUIET = 4;

    /** A symbol from ZXing's writer, drawn SCALE pixels a module, mirrored left to right if asked. */
    private static BinaryBitmap symbol(String text, boolean mirrored, int flippedOuterRings) {
        // A requested size of 0 yields one matrix cell per module. An AZTEC_LAYERS value of -2
        // asks for a compact symbol of two layers, and ERROR_CORRECTION 5 is a percentage.
        BitMatrix matrix = new AztecWriter().encode(text, BarcodeFormat.AZTEC, 0, 0,
                Map.of(EncodeHintType.ERROR_CORRECTION, 5, EncodeHintType.AZTEC_LAYERS, -2));
        int n = matrix.getWidth();
        // A compact two-layer symbol is 19 modules wide, which gives an image of (19 + 2 * 4) * 3
        // = 81 pixels a side.
        int size = (n + 2 * QUIET) * SCALE;
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Integer division maps a pixel to its module, and margin pixels go negative. For
                // example, x = 0 gives 0 / 3 - 4 = -4.
                int mx = x / SCALE - QUIET;
                int my = y / SCALE - QUIET;
                boolean inside = mx >= 0 && my >= 0 && mx < n && my < n;
                boolean black = inside && matrix.get(mirrored ? n - 1 - mx : mx, my);
                // ring is the module's distance to the nearest symbol edge, 0 for the outermost
                // ring. Margin pixels get n, so they are never inverted.
                int ring = inside ? Math.min(Math.min(mx, my), Math.min(n - 1 - mx, n - 1 - my)) : n;
                if (ring < flippedOuterRings) black = !black;
                pixels[y * size + x] = black ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(size, size, pixels)));
    }

    @Test
    public void decodesTextBytesPointsAndMetadata() throws Exception {
        Result result = new AztecReader().decode(symbol("Aztec 1234", false, 0));

        assertEquals("Aztec 1234", result.getText());
        assertEquals(BarcodeFormat.AZTEC, result.getBarcodeFormat());
        assertEquals(4, result.getResultPoints().length);
        // The test expects "]z0" as the symbology identifier.
        assertEquals("]z0", result.getResultMetadata().get(ResultMetadataType.SYMBOLOGY_IDENTIFIER));
        assertNotNull(result.getResultMetadata().get(ResultMetadataType.ERROR_CORRECTION_LEVEL));
        assertTrue(result.getRawBytes().length > 0);
    }

    @Test
    public void findsMirroredSymbolOnSecondAttempt() throws Exception {
        assertEquals("mirrored", new AztecReader().decode(symbol("mirrored", true, 0)).getText());
    }

    @Test
    public void resultPointCallbackGetsEveryPoint() throws Exception {
        List<ResultPoint> seen = new ArrayList<>();
        ResultPointCallback callback = seen::add;

        Result result = new AztecReader().decode(symbol("points", false, 0),
                Map.of(DecodeHintType.NEED_RESULT_POINT_CALLBACK, callback));

        // The callback must receive exactly the result's points, in the same order.
        assertArrayEquals(result.getResultPoints(), seen.toArray());
    }

    @Test
    public void imageWithoutSymbolIsNotFound() {
        int[] white = new int[60 * 60];
        Arrays.fill(white, 0xFFFFFFFF);
        BinaryBitmap blank = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(60, 60, white)));

        assertThrows(NotFoundException.class, () -> new AztecReader().decode(blank));
    }

    @Test
    public void damagedDataIsAFormatError() {
        // The two outermost rings lie away from the central finder pattern, so inverting them is
        // expected to leave the symbol findable but undecodable.
        assertThrows(FormatException.class, () -> new AztecReader().decode(symbol("damaged data here", false, 2)));
    }
}
