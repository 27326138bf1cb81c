package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Holds minimum and maximum distance values between any pairs of atoms
 *
 * @see DistanceRange
 */
class DistanceRangeSet implements Serializable {

    /**
     * Second layer of atom index.
     */
    short[] secondIds;

    /**
     * First layer of atom index.
     */
    short[] firstIds;

    /**
     * Minimum distances between atom pairs
     */
    float[] minDistances;

    /**
     * Maximum distances between atom pairs
     */
    float[] maxDistances;


    /**
     * Constructor with type of distance set
     *
     * @param mol          Molecule to calculate min and max distance
     * @param selectforMax if true, distances are not calculated
     * @throws AlignmentException
     */
    public DistanceRangeSet(Molecule mol, int[] ids,
                            int[] conn, boolean selectforMax)
            throws AlignmentException {
        this(mol, ids, conn, null, selectforMax);
    }

    /**
     * Constructor
     *
     * @param mol
     * @param cut         boolean, whether to skip the distance calculation
     * @param vis         visualizer passed to the distance calculation, may be null
     * @param firstAtoms  Flat list of mapped first atom indices
     * @param secondAtoms Flat list of mapped second atom indices
     */
    DistanceRangeSet(Molecule mol, int[] firstAtoms, int[] secondAtoms,
                     Visualizer vis, boolean cut) throws AlignmentException {
        // Indices are narrowed to short, so they must fit in a short.
        this.firstIds = new short[firstAtoms.length];
        this.secondIds = new short[firstAtoms.length];
        for (int i = 0; i < firstIds.length; i++) {
            this.firstIds[i] = (short) firstAtoms[i];
            this.secondIds[i] = (short) secondAtoms[i];
        }
        if (!cut) {
            StatusMol stat;
            MinMaxDistance mmd = new MinMaxDistance();
            // Number of unordered pairs is n(n-1)/2, for example 5 atoms give 10 entries.
            int maxsize = firstAtoms.length
                    * (firstAtoms.length - 1);
            minDistances = new float[maxsize / 2];
            maxDistances = new float[maxsize / 2];
            mmd.setMolecule(mol);
            stat = mmd.getMoleculeStatus(0);
            // A molecule setup error is thrown like the errors of the distance calculations.
            if (!stat.isError()) {
                for (int i = 0; i < firstAtoms.length - 1; i++) {
                    for (int j = i + 1; j < firstAtoms.length; j++) {
                        mmd.resetMap();
                        mmd.setVisualizer(vis);
                        short atom1 = firstIds[i];
                        short atom2 = firstIds[j];
                        mmd.setAtom1(atom1);
                        mmd.setAtom2(atom2);
                        double min = mmd.calcMinDist();
                        if (mmd.getMoleculeStatus(0).isError()) {
                            throw new AlignmentException(
                                    mmd.getMoleculeStatus(0).toString());
                        }
                        double max = mmd.calcMaxDist();
                        if (mmd.getMoleculeStatus(0).isError()) {
                            throw new AlignmentException(
                                    mmd.getMoleculeStatus(0).toString());
                        }

                        // Swapped so that min <= max always holds in the stored values.
                        if (min > max) {
                            double f = min;
                            min = max;
                            max = f;
                        }

                        setMin(i, j, (float) min);
                        setMax(i, j, (float) max);

                    }
                }

            } else {
                throw new AlignmentException(stat.toString());
            }
        }
    }

    /**
     * a1 and a2 are positions in the id arrays, not atom numbers; equal positions throw in
     * pairIndex.
     */
    public DistanceRange getRange(int a1, int a2, double minFactor) {
        DistanceRange dr = new DistanceRange(minFactor);
        dr.setFirstAtom(secondIds[a1]);
        dr.setSecondAtom(secondIds[a2]);
        int rs = pairIndex(a1, a2);
        dr.setFirstIndex(a1);
        dr.setSecondIndex(a2);
        if (maxDistances != null) {
            dr.setMax(maxDistances[rs]);
            dr.setMin(minDistances[rs]);
        } else {
            dr.setMax((float) -1.0);
            dr.setMin((float) -1.0);
        }
        return dr;
    }

    /**
     * Sets the shortest distance between two atom
     *
     * @param first  Atom index
     * @param second Another atom index
     * @param value  Distance between the two atom
     */
    private void setMin(int first, int second, float value) {
        minDistances[pairIndex(first, second)] = value;
    }

    /**
     * Sets the highest distance between two atom
     *
     * @param first  Atom index
     * @param second Another atom index
     * @param value  Distance between the two atom
     */
    private void setMax(int first, int second, float value) {
        maxDistances[pairIndex(first, second)] = value;
    }

    public double getMin(int first, int second) {
        return minDistances[pairIndex(first, second)];
    }

    public double getMax(int first, int second) {
        return maxDistances[pairIndex(first, second)];
    }

    /**
     * Get min/max matrix index of an atom pair
     *
     * @param a1 atom index
     * @param a2 another atom index
     * @return index of the corresponding value.
     */
    private int pairIndex(int a1, int a2) {
        int offset;
        // Pair order is ignored. The offset skips the complete rows of all smaller first indices:
        // with n = 4, the pair (1,3) gives offset 3 and index 3 + 1 = 4.
        int m = Math.min(a1, a2);
        int M = Math.max(a1, a2);
        if (m == M) {
            throw new UnsupportedOperationException(
                    "[BUG]");
        }

        int k;
        offset = 0;
        for (k = 0; k < m; k++) {
            offset += firstIds.length - k - 1;
        }
        return offset + (M - 1 - m);
    }

    public short[] getFirstIds() {
        return firstIds;
    }

    public short[] getSecondIds() {
        return secondIds;
    }

    @Override
    public String toString() {
        String out = "";
        // Returns null when there are no pairs; throws when the distances were never computed.
        if (minDistances.length == 0) {
            return null;
        }
        double[][] f = new double[minDistances.length][2];
        for (int i = 0; i < f.length; i++) {
            f[i][0] = minDistances[i];
            f[i][1] = maxDistances[i];
        }
        Arrays.sort(f, new MaxDistanceComparator());

        for (int i = 0; i < f.length; i++) {
            out = out + f[i][0] + "\t" + f[i][1] + "\n";
        }
        return out;
    }

    public int size() {
        return firstIds.length;
    }

    /**
     * Orders rows by their max distance in ascending order; min values are ignored.
     */
    private static class MaxDistanceComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            int returnValue = 0;
            double d1[] = (double[]) o1;
            double d2[] = (double[]) o2;
            if (d1[1] - d2[1] > 0) {
                returnValue = 1;
            } else if (d1[1] - d2[1] < 0) {
                {
                    returnValue = -1;
                }
            }
            return returnValue;
        }
    }
}
