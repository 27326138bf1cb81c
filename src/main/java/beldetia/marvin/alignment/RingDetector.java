package beldetia.marvin.alignment;

/**
 * Ring queries on a molecule.
 */
interface RingDetector {

    boolean isRingBond(int bondIndex);

    /**
     * Atom indices of each aromatic ring.
     */
    int[][] aromaticRings();

    /**
     * Atom indices of each aliphatic ring.
     */
    int[][] aliphaticRings();
}
