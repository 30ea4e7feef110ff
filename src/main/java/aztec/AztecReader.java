package aztec;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.aztec.decoder.Decoder;
import com.google.zxing.aztec.detector.Detector;
import com.google.zxing.common.DecoderResult;

import java.util.List;
import java.util.Map;

/**
 * This implementation can detect and decode Aztec codes in an image.
 */
public final class AztecReader implements Reader {

    /**
     * Locates and decodes an Aztec code in an image.
     *
     * @return the result decoded from the Aztec code
     * @throws NotFoundException   if no Aztec code can be found
     * @throws FormatException     if an Aztec code cannot be decoded
     */
    @Override
    public Result decode(BinaryBitmap image) throws NotFoundException, FormatException {
        return decode(image, null);
    }

    @Override
    public Result decode(BinaryBitmap image, Map<DecodeHintType, ?> hints)
                                                        throws NotFoundException, FormatException {

        ResultPoint[] points = null;
        DecoderResult decoderResult = null;
        
        // One detector serves both attempts below: first with the flag false, then, only if no
        // result was produced, with the flag true.
        Detector detector = new Detector(image.getBlackMatrix());
        NotFoundException notFoundError = null;
        FormatException formatError = null;
        try {
            // Errors are recorded instead of thrown so the second attempt still runs even when
            // this one fails.
            com.google.zxing.aztec.AztecDetectorResult detectorResult = detector.detect(false);
            points = detectorResult.getPoints();
            decoderResult = new Decoder().decode(detectorResult);
        } catch (NotFoundException e) {
            notFoundError = e;
        } catch (FormatException e) {
            formatError = e;
        }
        // Reached only when the first attempt failed, so at most one exception ever leaves this
        // method.
        if (decoderResult == null) {
            try {
                com.google.zxing.aztec.AztecDetectorResult detectorResult = detector.detect(true);
                points = detectorResult.getPoints();
                decoderResult = new Decoder().decode(detectorResult);
            } catch (NotFoundException | FormatException e) {
                // The error of the first (non-mirrored) attempt takes precedence
                if (notFoundError != null) {
                    throw notFoundError;
                }
                if (formatError != null) {
                    throw formatError;
                }
                throw e;
            }
        }
        // points is never null here, because a result exists only after some detection succeeded
        // and assigned it.
        if (hints != null) {
            // The hint value must be a ResultPointCallback or this cast throws ClassCastException.
            ResultPointCallback rpcb = (ResultPointCallback) hints.get(DecodeHintType.NEED_RESULT_POINT_CALLBACK);
            if (rpcb != null) {
                for (ResultPoint point : points) {
                    rpcb.foundPossibleResultPoint(point);
                }
            }
        }
        Result result = new Result(decoderResult.getText(),
                decoderResult.getRawBytes(),
                decoderResult.getNumBits(),
                points,
                BarcodeFormat.AZTEC,
                System.currentTimeMillis());
        // Byte segments and error correction level are attached only when present, so callers must
        // not assume either key exists.
        List<byte[]> byteSegments = decoderResult.getByteSegments();
        if (byteSegments != null) {
            result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
        }
        String ecLevel = decoderResult.getECLevel();
        if (ecLevel != null) {
            result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
        }
        // The identifier is "]z" followed by the value from getSymbologyModifier(); for example, a
        // value of 0 gives "]z0".
        result.putMetadata(ResultMetadataType.SYMBOLOGY_IDENTIFIER, "]z" + decoderResult.getSymbologyModifier());
        return result;
    }

    /**
     * No state is kept between calls, so there is nothing to clear.
     */
    @Override
    public void reset() {
        // do nothing
    }
}
