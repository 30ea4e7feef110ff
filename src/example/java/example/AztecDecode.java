/*
 * Reads each image file named in args, turns its ARGB pixels into a luminance bitmap that
 * HybridBinarizer reduces to black and white, and asks AztecReader for a symbol. A decode prints
 * the text with the error correction level and symbology identifier from the result metadata. An
 * unreadable file, an image with no symbol and a symbol that fails to decode each print one line,
 * and the loop moves on.
 */
package example;

import aztec.AztecReader;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.imageio.ImageIO;

/** Decodes the Aztec code in each image file named on the command line and prints what it holds. */
public final class AztecDecode {
    public static void main(String[] args) throws IOException {
        for (String path : args) {
            // An IOException while reading ends the whole run, because main passes it on instead
            // of catching it.
            BufferedImage image = ImageIO.read(new File(path));
            if (image == null) {
                System.out.println(path + ": not an image");
                continue;
            }
            int width = image.getWidth();
            int height = image.getHeight();
            // A scan width equal to the image width packs the rows one after another, so pixel (x,
            // y) sits at index y * width + x, the layout RGBLuminanceSource reads.
            int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
            try {
                Result result = new AztecReader().decode(bitmap);
                Map<ResultMetadataType, Object> metadata = result.getResultMetadata();
                System.out.println(path + ": " + result.getText()
                        + " (error correction " + metadata.get(ResultMetadataType.ERROR_CORRECTION_LEVEL)
                        + ", symbology " + metadata.get(ResultMetadataType.SYMBOLOGY_IDENTIFIER) + ")");
            } catch (NotFoundException e) {
                System.out.println(path + ": no Aztec code found");
            } catch (FormatException e) {
                System.out.println(path + ": an Aztec code that cannot be decoded");
            }
        }
    }
}
