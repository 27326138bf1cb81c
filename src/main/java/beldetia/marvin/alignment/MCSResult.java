package beldetia.marvin.alignment;

/**
 * One common substructure of two molecules.
 */
interface MCSResult {

    /**
     * Similarity of the two molecules by this mapping, 1 for identical.
     */
    double getSimilarity();

    /**
     * For each atom of the first molecule the mapped atom of the second, -1 if unmapped.
     */
    int[] getAtomMapping();

    /**
     * Number of mapped atoms.
     */
    int getAtomCount();
}
