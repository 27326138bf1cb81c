package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

/**
 * Result of aligning two molecules.
 */
public interface AlignmentResult {

    Molecule getMolecule1Aligned();

    Molecule getMolecule2Aligned();

    /**
     * Both aligned molecules fused into one.
     */
    Molecule toMolecule();
}
