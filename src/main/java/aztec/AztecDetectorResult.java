package aztec;

import com.google.zxing.ResultPoint;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DetectorResult;

/**
 * Detector result for an Aztec symbol, carrying whether it is compact and its
 * numbers of data blocks and layers.
 */
public final class AztecDetectorResult extends DetectorResult {

    private final boolean compact;
    private final int datablocks;
    private final int layers;
  
    /**
     * Bits and points go to the superclass; compact, datablocks and nbLayers are stored as given,
     * with no range check.
     */
    public AztecDetectorResult(BitMatrix bits,
                               ResultPoint[] points,
                               boolean compact,
                               int datablocks,
                               int nbLayers) {
      super(bits, points);
      this.compact = compact;
      this.datablocks = datablocks;
      this.layers = nbLayers;
    }
  
    public int getDatablocks() {
        return this.datablocks;
    }
  
    public int getLayers() {
        return this.layers;
    }

    public boolean isCompact() {
        return this.compact;
    }
  }
