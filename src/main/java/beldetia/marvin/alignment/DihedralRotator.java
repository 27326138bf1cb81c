/*
 * Rotates the atoms on the k side of the j–k bond about that bond, either by a given angle or far
 * enough to reach a target dihedral i–j–k–l. The constructor reads the coordinates once and caches
 * them. Each rotation turns the cached array in place and then writes all of it back to the
 * molecule. collectFragment picks the atoms to move with a depth-first walk from k, with j marked
 * visited in advance.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.Molecule;

import java.util.BitSet;

public class DihedralRotator {
    /**
     * Connection table from getCtab. Row a lists the atom indices bonded to atom a, which is how
     * collectNeighbors walks it.
     */
    int [][] neighbors;
    Molecule molecule;
    /**
     * Read once in the constructor, then rotated in place. Every rotation writes it back with
     * putCoordinates.
     */
    double [][] coordinates;
    BitSet visited;
    int fragmentSize = 0;
    /**
     * Sized to the atom count. Only the first fragmentSize entries belong to the most recently
     * collected fragment.
     */
    int [] fragmentAtoms;

    public DihedralRotator(final Molecule molecule) {
        this.molecule = molecule;
        this.neighbors = molecule.getCtab();
        this.coordinates = MolGeom.getCoordniates(molecule);
        this.visited = new BitSet(molecule.getAtomCount());
        this.fragmentAtoms = new int[molecule.getAtomCount()];
    }

    /**
     * Measures the current dihedral and takes its difference from the target in radians, converted
     * to degrees. It then rotates by that difference. If the angle is linear, the stack trace is
     * printed and the molecule comes back unrotated.
     */
    public Molecule rotateTo(final double angleInDegrees,final int i, final int j, final int k,final int l) {
        try {
            final double diff = Math.toDegrees(MolGeom.dihedralDifference(
                    Math.toRadians(angleInDegrees),
                    MolGeom.getDihedral(i,j,k,l, coordinates, false)));
            rotateBy(diff,i,j,k,l);
        } catch (MolGeom.LinearBondAngleException ex) {
            ex.printStackTrace();
        }
        return molecule;
    }

    public Molecule rotateBy(final double angleInDegrees,final int i, final int j, final int k,final int l) {
        // Only j and k are used, as the rotation axis. i and l take no part in the move.
        collectFragment( j, k );
        final int n = fragmentSize;
        // Copies the used prefix, so rigidRotateQ gets an array holding exactly the fragment's
        // atoms.
        final int[] fragmentAtomsNew = new int[n];
        for (int m = 0; m < n; m++) {
            fragmentAtomsNew[m] = fragmentAtoms[m];
        }
        MolGeom.rigidRotateQ(coordinates, fragmentAtomsNew, angleInDegrees, j,k, new double[3]);
        MolGeom.putCoordinates(molecule, coordinates);
        return molecule;
    }

    private void collectNeighbors(final int i) {
        for (int j = 0; j < neighbors[i].length; j++) {
            final int neighbor = neighbors[i][j];
            if (!visited.get(neighbor)) {
                fragmentAtoms[fragmentSize++] = neighbor;
                visited.set(neighbor, true);
                // Recursion depth grows with the length of the connected chain reached from k.
                collectNeighbors(neighbor);
            }
        }
    }
    private void collectFragment(final int j, final int k) {
        fragmentSize = 0;
        visited.clear();
        // Marking j first stops the walk from k from stepping across the bond into j's side.
        visited.set(j); // dont traverse j
        collectNeighbors(k);
    }

}
