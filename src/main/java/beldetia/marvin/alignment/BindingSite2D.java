/*
 * Builds a complex by fusing a copy of the first molecule with the second, sets up MMFF94 on it
 * and optionally optimizes the geometry. It then prints the long-range energy of every cross pair
 * of atoms to standard error and returns the complex.
 */
package beldetia.marvin.alignment;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.mm.mmff94.MMFF94;
import beldetia.struc.Molecule;

public class BindingSite2D {

    private final Molecule molecule1;
    private final Molecule molecule2;
    private final MMFF94 forceField = new MMFF94();

    public BindingSite2D(Molecule molecule1, Molecule molecule2) {
        this.molecule1 = molecule1.cloneMolecule();
        this.molecule2 = molecule2.cloneMolecule();
    }

    public Molecule calculate(boolean optimize) {

        Molecule complexMol = molecule1.cloneMolecule();
        int atomCount1 = molecule1.getAtomCount();
        Hydrogenize.convertImplicitHToExplicit(complexMol);
        // Counted after adding explicit hydrogens, so indices below atomCount1 are the first
        // molecule's atoms, and the loop below treats indices from atomCount1 up to atomCount2 as
        // the second molecule's.
        atomCount1 = complexMol.getAtomCount();
        complexMol.fuse(molecule2);
        Hydrogenize.convertImplicitHToExplicit(complexMol);
        int atomCount2 = complexMol.getAtomCount();
        forceField.init(complexMol);
        if(optimize){
            try {
                // A failure of the 1e-6 optimization is rethrown unchecked; on success the
                // returned complex carries the optimized coordinates.
                forceField.optimize(0.000001);
            } catch (GradientOptimization.GradientOptimizationException e) {
                throw new IllegalStateException(e);
            }
            complexMol = forceField.getMoleculeWithLastUsedCoordinates();
        }
        for (int i=0; i<atomCount1; i++) {
            for (int j=atomCount1; j<atomCount2; j++) {

                double distanceEnergy = forceField.getLongRange_E(i,j);
                System.err.println(i+" "+j+" "+distanceEnergy);

            }
        }

        return complexMol;

    }

}
