/*
 * Adapts the MCES search to MCSCalculator. It searches the two molecules, keeps the common
 * structure as a molecule, and turns the search's two atom mappings into a pair of equally long
 * index arrays with one slot per common atom.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modules.MCES;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Wrapper class around MCES
 */
final class MCESImpl implements MCSCalculator {

    @Override
    public MCSResult match(final Molecule m1, final Molecule m2) {

        MCES mcs = new MCES();

        mcs.setKeepLargestComponent(true);
        mcs.setMolecules(m1, m2);

        mcs.search();

        List<Integer> indices = new ArrayList<Integer>();

        // reverseMap has one entry per atom, -1 where unmatched; indices1 gives each matched atom
        // its rank among the matched ones, so [-1, 4, 2] yields indices [1, 2] and indices1 [-1,
        // 0, 1].
        int[] reverseMap = mcs.getAtomReverseMapping();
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
        final Molecule mcsMolecule = mcs.getAsMolecule();
        if (arrayIndices.length != mcsMolecule.getAtomCount()) {
            throw new IllegalStateException("length mismatch: " + arrayIndices.length + " " + mcsMolecule.getAtomCount());
        }

        // atom mapping, unmapped atoms are -1
        final int[] atomMapping = mcs.getAtomMapping();

        // final mapping
        final int[] indices2 = new int[arrayIndices.length];
        Arrays.fill(indices2, -1);
        // For each atom i whose mapping points at a matched atom, i is stored in that atom's rank
        // slot, so indices2[k] pairs with arrayIndices[k].
        for (i = 0; i < atomMapping.length; i++) {
            if (atomMapping[i] != -1)
                indices2[indices1[atomMapping[i]]] = i;
        }

        // check that does it contain the wrong value
        for (i = 0; i < indices2.length; i++) {
            if (indices2[i] == -1)
                throw new IllegalStateException("illegal index value.");
        }

        // getIndices1 returns the atoms taken from the atom mapping and getIndices2 the ranked
        // reverse-map atoms, the reverse of the order in which they are built.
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
                return indices2;
            }

            @Override
            public int[] getIndices2() {
                return arrayIndices;
            }

            @Override
            public String toString() {
                return "index1: " + Arrays.toString(indices2) + "  index2:" + Arrays.toString(arrayIndices);
            }
        };
    }
}
