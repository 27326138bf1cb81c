// Stand-in for outside code that can't be had: the error of reading a molecule from text.
package beldetia.formats;

/** Thrown when text cannot be read as a molecule. */
public class MolFormatException extends Exception {
    private static final long serialVersionUID = 1L;

    public MolFormatException(String message) {
        super(message);
    }

    public MolFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
