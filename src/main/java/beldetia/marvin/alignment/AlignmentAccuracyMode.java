package beldetia.marvin.alignment;

import beldetia.marvin.alignment.VolumeOverlap.MODE;

/**
 * Defines the accuracy algorithm of {@link Alignment} in addition to fast mode.
 */
public enum AlignmentAccuracyMode{
    /**
     * NORMAL and FAST both use ATOMIC overlap; the enum constant itself decides which refinement
     * stages align runs.
     */
    NORMAL(MODE.ATOMIC), ACCURATE(MODE.FULL), FAST(MODE.ATOMIC);
    
    private MODE mode;
    
    private AlignmentAccuracyMode(MODE mode) {
        this.mode = mode;
    }
    
    public MODE getMode() {
        return mode;
    }
}
