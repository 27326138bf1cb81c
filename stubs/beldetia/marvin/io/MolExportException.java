// Stand-in for outside code that can't be had: the error of writing a molecule.
package beldetia.marvin.io;

/** Thrown when a molecule cannot be written in the asked format. */
public class MolExportException extends Exception {
    private static final long serialVersionUID = 1L;

    public MolExportException(String message) {
        super(message);
    }

    public MolExportException(String message, Throwable cause) {
        super(message, cause);
    }
}
