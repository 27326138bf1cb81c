/*
 * Supplies alignment constraints from the common substructures of two molecules, matched by atom
 * type. The constructor runs the search and counts how many leading substructures share the first
 * one's size. Each addConstraints call consumes the next substructure until the size drops below
 * that first size or none remain.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modules.MCS;

final class OrientationByMCS extends Orientation {

    MCS mcs;
    int csIndex = 0;
    int stopIndex = -1;
    int minSize = -1;
    int matchCount = 0;

    public OrientationByMCS(AlignmentMolecule mol1, AlignmentMolecule mol2, int minSize) throws NoMCSException, AlignmentException {
        super(mol1, mol2);

        int indices1[] = mol1.getAtomTypes();
        int indices2[] = mol2.getAtomTypes();
        mcs = new MCS();
        mcs.setMolecules(mol1.getMoleculeOrig(), indices1, mol2.getMoleculeOrig(), indices2);
        mcs.setAllCS(true);
        mcs.setMode(3);
        mcs.setDontBreakRingBonds(false);
        mcs.setMinimumCommonSize(minSize);
        if (!mcs.findFirst())
            throw new NoMCSException(minSize);

        // count the common substructures having the size of the first one
        this.minSize = mcs.getCSSize(csIndex);
        // Stops at the first size change, so only the leading run is counted: sizes [8, 8, 7] give
        // matchCount 2; csIndex counts up from 0, so the stopIndex test of -1 never ends the loop.
        while (csIndex != stopIndex) {
            if (csIndex == mcs.getCSCount())
                break;

            if (this.minSize != mcs.getCSSize(csIndex))
                break;

            csIndex++;
        }

        matchCount = csIndex;
        // Rewinds the cursor so addConstraints starts at the first substructure.
        csIndex = 0;


    }

    @Override
    public boolean addConstraints() {

        if (csIndex == stopIndex) {
            return false;
        }

        if (csIndex == mcs.getCSCount())
            return false;

        if (minSize > mcs.getCSSize(csIndex))
            return false;

        // verify match
        int[] match = mcs.getCS(csIndex++);

        // assign M constraints
        int matchedAtoms = 0;
        for (int i = 0; i < match.length; i++) {
            if (match[i] == -1)
                continue;

            // Atoms already assigned on either side are skipped; true is still returned even when
            // this substructure adds no constraint.
            if (!firstMolecule.isAssigned(i) && !secondMolecule.isAssigned(match[i]))
                constraints.add(new AlignmentConstraint((ShapeElementNode) firstMolecule.getNode(i),
                        (ShapeElementNode) secondMolecule.getNode(match[i]), 10, 0.0, PotentialType.QUADRATIC));

            matchedAtoms++;
        }

        return true;
    }

    @Override
    public void reset() {
        csIndex = 0;
    }

    public boolean isComplete() {
        return true;
    }

    @Override
    public int getOrientationCount() {
        return matchCount;
    }
}
