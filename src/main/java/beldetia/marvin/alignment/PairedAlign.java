package beldetia.marvin.alignment;

/**
 * Aligns a fixed pair of molecules.
 *
 * @param <T> the result type
 */
public interface PairedAlign<T extends AlignmentResult> {

    T calculate();
}
