package beldetia.marvin.alignment;

/**
 * Thrown when the two molecules share no common substructure of the requested minimum size.
 */
@SuppressWarnings("serial")
public class NoMCSException extends AlignmentException {

    /**
     * @param minSize the minimum common substructure size that was not reached
     */
    public NoMCSException(int minSize) {
        super("No common substructure found with at least " + minSize + " atoms.");
    }
}
