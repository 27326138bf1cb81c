package beldetia.marvin.alignment;

/**
 * Interface for objects that can be updated.
 *
 */
public interface Updatable {

    /**
     * Recomputes the state that depends on member positions.
     */
    void update();
}
