// Stand-in for outside code that can't be had: thrown when an atom mapping handed to the
// mapped force field cannot be satisfied (wrong indices, elements or geometry).
package beldetia.marvin.modelling.mm;

public class InconsistentMCSException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    InconsistentMCSException(String message) {
        super(message);
    }
}
