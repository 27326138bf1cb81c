package beldetia.marvin.alignment;

/**
 * Thrown when an alignment is started with no constraint or atom pair to fit.
 * Callers that search by similarity report it as TooDissimilarException.
 */
@SuppressWarnings("serial")
public class NoConstraintException extends AlignmentException {

    /**
     * The message is fixed and no cause is attached.
     */
    public NoConstraintException() {
        super("No constraints are defined. Cannot align.");
    }
}
