package beldetia.marvin.alignment.hit;

/**
 * Thrown if the hit map passed to {@linkplain HitAlignment#align(int[], beldetia.struc.Molecule)} contains
 * wrong index or is inconsistent with the query and the target fragments
 */
public class InconsistentMapException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public InconsistentMapException(String msg) {
        super(msg);
    }
}
