package beldetia.marvin.alignment;

/**
 * A constraint that can tell whether it holds in the current geometry.
 */
interface Matchable {

    /**
     * The answer depends on the current geometry and can change whenever nodes move.
     */
    boolean isMatch();
}
