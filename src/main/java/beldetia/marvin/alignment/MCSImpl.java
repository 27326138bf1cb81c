/*
 * Adapts the MCS search to MCSCalculator. It returns the common structure plus two equally long
 * arrays, where slot k holds the paired atom from each molecule. The pairing is found by inverting
 * the search result through an array sized to the second molecule.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modules.MCS;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Wrapper class around MCS
 */
final class MCSImpl implements MCSCalculator {


    @Override
    public MCSResult match(final Molecule m1, final Molecule m2) {

        MCS mcs = new MCS();

        mcs.setMode(1);
        // The minimum common size is half the smaller atom count, rounded down and capped at 9: 14
        // and 30 atoms give 7, while 40 and 50 give 9.
        mcs.setMinimumCommonSize(Math.min((int) (Math.min(m1.getAtomCount(), m2.getAtomCount()) / 2.),
                9));
        mcs.setMolecules(m1, m2);

        mcs.search();

        List<Integer> indices = new ArrayList<Integer>();

        int[] reverseMap = mcs.getResult();
        int[] indices1 = new int[reverseMap.length];

        int i = 0;
        for (int j = 0; j < reverseMap.length; j++) {
            if (reverseMap[j] != -1) {
                indices.add(j);
                indices1[j] = i++;
            } else
                indices1[j] = -1;
        }

        // indices of the matched atoms
        final int[] arrayIndices = Util.toPrimitiveArray(indices);
        final Molecule mcsMolecule = mcs.getResultAsMolecule();
        if (arrayIndices.length != mcsMolecule.getAtomCount()) {
            throw new IllegalStateException("length mismatch: " + arrayIndices.length + " " + mcsMolecule.getAtomCount());
        }

        // reverse mapping 
        final int[] reverseMapping = new int[m2.getAtomCount()];
        Arrays.fill(reverseMapping, -1);
        // Inverts the result: reverseMap[i] is an atom of m2, so reverseMapping maps each m2 atom
        // back to i; if two entries name the same m2 atom the later one wins, and a slot of
        // indices2 then stays -1 and is rejected below.
        for (i = 0; i < reverseMap.length; i++) {
            if (reverseMap[i] != -1)
                reverseMapping[reverseMap[i]] = i;
        }
        
        // final mapping
        final int[] indices2 = new int[arrayIndices.length];
        Arrays.fill(indices2, -1);
        // Example: result [-1, 3, 0] on a 4-atom m2 gives arrayIndices [1, 2], reverseMapping [2,
        // -1, -1, 1] and indices2 [3, 0].
        for (i = 0; i < reverseMapping.length; i++) {
            if (reverseMapping[i] != -1)
                indices2[indices1[reverseMapping[i]]] = i;
        }

        // check that does it contain the wrong value
        for (i = 0; i < indices2.length; i++) {
            if (indices2[i] == -1)
                throw new IllegalStateException("illegal index value.");
        }

        return new MCSResult() {

            @Override
            public Molecule getMolecule1() {
                return m1;
            }

            @Override
            public Molecule getMolecule2() {
                return m2;
            }

            @Override
            public Molecule getCommonMolecule() {
                return mcsMolecule;
            }

            @Override
            public int[] getIndices1() {
                return arrayIndices;
            }

            @Override
            public int[] getIndices2() {
                return indices2;
            }

            @Override
            public String toString() {
                return "index1: " + Arrays.toString(arrayIndices) + "  index2:" + Arrays.toString(indices2);
            }
        };
    }
}
