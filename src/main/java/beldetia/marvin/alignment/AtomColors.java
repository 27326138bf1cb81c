package beldetia.marvin.alignment;

import beldetia.marvin.modelling.mm.Dreiding;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.ShortestPath;

import java.util.Vector;

/**
 * Class to help manipulation with atom coloring and building distance range
 * sets
 */
public class AtomColors {
    static DistanceRangeSet createHeteroAtomSet(Molecule mol, boolean useIntMatrices) throws AlignmentException {
        int[] heteroAtoms = getArrayOfON(mol);
        int[] colors = colorByAtNo(heteroAtoms, mol);
        return new DistanceRangeSet(mol, heteroAtoms, colors, useIntMatrices);
    }

    static DistanceRangeSet createMaxDistanceSet(Molecule mol) throws AlignmentException {
        int[] maxDist = getMaxDistance(mol);
        int[] colors = colorSame(maxDist);
        return new DistanceRangeSet(mol, maxDist, colors, true);
    }

    static DistanceRangeSet createDreidingSet(Molecule argMol, int argIncrement, boolean addHydrogens, boolean extended,
                                              boolean ringsFound) throws AlignmentException {
        int initialCount = 0;
        if (ringsFound) {
            initialCount = argMol.getAtomCount();
            // Hydrogens are added only for typing; they are removed again below and the lists cut
            // back to the original atoms.
            argMol.hydrogenize(true);
        }
        int[] atomList = getArrayOf(argMol, argIncrement);
        int[] colors = colorByDreidingType(atomList, argMol, extended);
        if (ringsFound && initialCount < argMol.getAtomCount()) {
            argMol.hydrogenize(false);
            // Keeps the entries of the original atoms, which come first as the added hydrogens
            // come after the original atoms.
            int[] keptAtoms = new int[(int) Math.ceil((double) initialCount / argIncrement)];
            int[] keptColors = new int[keptAtoms.length];

            for (int i = 0; i < keptColors.length; i++) {
                keptColors[i] = colors[i];
                keptAtoms[i] = atomList[i];
            }
            colors = keptColors;
            atomList = keptAtoms;
        }
        return new DistanceRangeSet(argMol, atomList, colors, true);
    }

    static DistanceRangeSet createSampledSet(Molecule mol, int sampleStep, boolean altCol) throws AlignmentException {
        int[] atomList = getArrayOf(mol, sampleStep);
        int[] colors = colorByAtNo(atomList, mol);
        return new DistanceRangeSet(mol, atomList, colors, true);
    }

    /**
     * @param mol The Molecule
     * @return the int[]
     */
    public static int[] getArrayOfON(Molecule mol) {
        Vector v = new Vector(mol.getAtomCount());
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom at = mol.getAtom(i);
            // Keeps only nitrogen (7) and oxygen (8) atoms.
            if ((at.getAtno() == 7) || (at.getAtno() == 8)) {
                v.add(new Integer(i));
            }
        }
        int[] result = new int[v.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((Integer) v.get(i)).intValue();
        }
        return result;
    }

    /**
     * @param mol The Molecule
     * @param increment The increment int
     * @return the int[]
     */
    public static int[] getArrayOf(Molecule mol, int increment) {
        // Size is ceil(atomCount / increment); with 10 atoms and increment 3 it holds 0, 3, 6, 9.
        int[] result = new int[(int) Math.ceil(
                (double) mol.getAtomCount() / increment)];
        for (int i = 0; i < result.length; i++) {
            result[i] = -1;
        }
        int index = 0;
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (i % increment == 0) {
                result[index++] = i;
            }
        }
        return result;
    }

    /**
     * Simple color coding based on the atomic numbers
     *
     * @param atomIndices Atom indices to color if necessary
     * @param mol Input molecule
     * @return int[] Atom color IDs
     */
    public static int[] colorByAtNo(int[] atomIndices, Molecule mol) {
        int[] atomColors = new int[atomIndices.length];
        for (int i = 0; i < atomColors.length; i++) {
            atomColors[i] = mol.getAtom(atomIndices[i]).getAtno();
        }
        return atomColors;
    }

    /**
     * Color coding based on the Dreiding type of atoms
     *
     * @param atomIndices The atomIndices. to color if necessary
     * @param mol Input molecule
     * @return int[] Atom color IDs
     */
    public static int[] colorByDreidingType(int[] atomIndices, Molecule mol, boolean extended) {
        Dreiding dtype = new Dreiding(mol, extended);
        int[] atomColors = new int[atomIndices.length];
        for (int i = 0; i < atomColors.length; i++) {
            atomColors[i] = dtype.getDreidingAtomTypeID(atomIndices[i]);
            // in case of UNKNOWN atomtype
            if (atomColors[i] == 999) {
                atomColors[i] += mol.getAtom(atomIndices[i]).getAtno();
            }
        }
        return atomColors;
    }

    /**
     * @param maxList The list to color
     * @return the int[]
     */
    public static int[] colorSame(int[] maxList) {
        int[] atomColors = new int[maxList.length];
        for (int i = 0; i < atomColors.length; i++) {
            atomColors[i] = 1;
        }
        return atomColors;
    }

    /**
     * @param mol The Molecule
     * @return the int[]
     */
    public static int[] getMaxDistance(Molecule mol) {
        // Returns the pair of atoms that lie the greatest number of bonds apart; the first such
        // pair found wins ties.
        ShortestPath sp = new ShortestPath();
        sp.calculate(mol);
        // With fewer than two atoms, both entries stay 0.
        int[] maxDistIndices = new int[2];
        int maxDist = -1;
        for (int i = 0; i < mol.getAtomCount() - 1; i++) {
            for (int j = i + 1; j < mol.getAtomCount(); j++) {
                int dist = sp.minDist(i, j);
                if ((maxDist == -1) || (dist > maxDist)) {
                    maxDist = dist;
                    maxDistIndices[0] = i;
                    maxDistIndices[1] = j;
                }
            }
        }
        return maxDistIndices;
    }
}
