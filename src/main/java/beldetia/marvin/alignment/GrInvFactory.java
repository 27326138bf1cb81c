/*
 * Creates graph-invariant objects for a molecule, using either the molecule's own atom numbers or
 * the given replacement numbers.
 */
package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

public final class GrInvFactory {

    public static GraphInvariants createInvariant(Molecule molecule, int[] atomNumbers) {
        return new GraphInvariantsImpl(molecule, atomNumbers);
    }

    public static GraphInvariants createInvariant(Molecule molecule) {
        return new GraphInvariantsImpl(molecule, null);
    }
}
