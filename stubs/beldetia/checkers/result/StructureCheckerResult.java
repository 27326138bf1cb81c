// Stand-in for outside code that can't be had: what a structure checker found in a molecule.
package beldetia.checkers.result;

import beldetia.struc.Molecule;

/** The checked molecule and the indices of the atoms found wrong. */
public class StructureCheckerResult {
    private final Molecule molecule;
    private final int[] atoms;

    public StructureCheckerResult(Molecule molecule, int[] atoms) {
        this.molecule = molecule;
        this.atoms = atoms.clone();
    }

    public Molecule getMolecule() {
        return molecule;
    }

    public int[] getAtomIndices() {
        return atoms.clone();
    }
}
