package beldetia.marvin.alignment;

/**
 * Finds common substructures of two molecules.
 */
interface MCSCalculator {

    /**
     * The atom mappings found, best first.
     */
    Iterable<MCSResult> create();
}
