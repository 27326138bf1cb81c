package beldetia.marvin.alignment;

/**
 * Checked exception for every failure of an alignment: bad input, missing constraints, or an
 * optimization or force field error passed on as the cause.
 */
@SuppressWarnings("serial")
public class AlignmentException extends Exception {

    public AlignmentException() {
        super();
    }

    public AlignmentException(String message) {
        super(message);
    }

    /**
     * Wraps a failure from an underlying calculation; the message is taken from the cause.
     */
    public AlignmentException(Throwable cause) {
        // The message becomes the cause's toString, so it holds the cause's class name as well as
        // its message.
        super(cause);
    }
}
