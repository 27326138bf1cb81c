package beldetia.marvin.alignment;

/**
 * Settings for force field based molecular alignment.
 */

public final class MMPAlignmentProperties {
    
    private final AlignmentProperties.FlexibilityMode flexibilityMode;
    private final AlignmentAccuracyMode accuracyMode;
    private final double mcsSimilarityLimit;
    
    private final boolean strict;
    
    /** Creates a new instance of MMPAlignmentProperties */
    public MMPAlignmentProperties() {
        this(AlignmentProperties.FlexibilityMode.KEEP_FIRST_RIGID_SECOND_FLEXIBLE_EXTRA, 
                AlignmentAccuracyMode.ACCURATE, 0.30);
    }
    
    /**
     * Constructs new instance with provided AlignmentProperties
     * @param flexibilityMode flexibility of the molecule1
     * @param accuracyMode accuracy of the alignment calculation
     * @param mcsSimilarityLimit limit where MCS search should be stopped.
     */
    public MMPAlignmentProperties(AlignmentProperties.FlexibilityMode flexibilityMode, 
            AlignmentAccuracyMode accuracyMode, double mcsSimilarityLimit) {
        this.flexibilityMode = flexibilityMode;
        this.accuracyMode = accuracyMode;
        this.mcsSimilarityLimit = mcsSimilarityLimit;
        this.strict = false;
    }
    
    public MMPAlignmentProperties(AlignmentProperties.FlexibilityMode flexibilityMode, 
            AlignmentAccuracyMode accuracyMode, double mcsSimilarityLimit, boolean strict) {
        this.flexibilityMode = flexibilityMode;
        this.accuracyMode = accuracyMode;
        this.mcsSimilarityLimit = mcsSimilarityLimit;
        this.strict = strict;
    }
    
    /**
     * Unlike the default constructor, this one uses an MCS similarity limit of 0.50.
     */
    @Deprecated
    public MMPAlignmentProperties(AlignmentProperties.FlexibilityMode mode, AlignmentAccuracyMode accuracyMode) {
        this(mode, accuracyMode, 0.50);
    }

    /** @return accuracyMode */
    public AlignmentAccuracyMode getAccuracyMode() {
        return accuracyMode;
    }

    /** @return flexibilityMode */
    public AlignmentProperties.FlexibilityMode getFlexibilityMode() {
        return flexibilityMode;
    }

    /** @return mcsSimilarityLimit */
    public double getMcsSimilarityLimit() {
        return mcsSimilarityLimit;
    }
    
    /** @return is in strict mode */
    boolean isStrict() {
        return strict;
    }
}
