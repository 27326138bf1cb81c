/*
 * Keeps the alignment of FlexibleAlignmentOnMols but creates AlignmentMoleculeAutoMap molecules,
 * so each molecule can carry a DistanceRangeSet. Each setter looks up the molecule by index and
 * builds a set from its structure, either from explicit pairs and transitions or from an
 * AtomColors factory. It then replaces the molecule's ranges with that set.
 */
package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

class FlexibleAlignmentForMapper extends FlexibleAlignmentOnMols {

    @Override
    AlignmentMoleculeAutoMap createAlignmentMolecule(Molecule mol, boolean rotatable) {
        // As in the base class, a false keepMapping overwrites mappingLimit with -1 for this
        // molecule and every later one.
        if (!keepMapping) {
            this.mappingLimit = -1;
        }
        return new AlignmentMoleculeAutoMap(molecules.size(),
                mol, mappingLimit, atomLimit, rotatable);
    }

    void removeLastConstraint() {
        // Removes the most recently added entry, and only from the external list.
        externalConstraints.removeAt(externalConstraints.size() - 1);
    }

    @Override
    public AlignmentMoleculeAutoMap getMolecule(int index) {
        // The cast holds for molecules created through the override above.
        return (AlignmentMoleculeAutoMap) this.molecules.get(index);
    }

    public void setDistanceRanges(int molIndex, DistanceRangeSet drs) {
        getMolecule(molIndex).setDistanceRanges(drs);
    }

    public void setDistanceRangesFromBounds(int molIndex,
            int[] pairs, int[] transitions, boolean eitherIsAccepted) throws AlignmentException {
        AlignmentMoleculeAutoMap moli = getMolecule(molIndex);
        DistanceRangeSet drs = new DistanceRangeSet(moli.getStructure(),
                pairs, transitions, eitherIsAccepted);
        moli.setDistanceRanges(drs);
    }
    public void setAtomColors(int molIndex, boolean shallow) throws AlignmentException{
        AlignmentMoleculeAutoMap moli = getMolecule(molIndex);
        DistanceRangeSet drs = AtomColors.createHeteroAtomSet(moli.getStructure(),shallow);
        moli.setDistanceRanges(drs);
    }
    public void setDefaultAtomColors(int molIndex) throws AlignmentException{
        AlignmentMoleculeAutoMap moli = getMolecule(molIndex);
        DistanceRangeSet drs = AtomColors.createMaxDistanceSet(moli.getStructure());
        moli.setDistanceRanges(drs);
    }
    public void setAtomColorsWithFlags(int molIndex, int number, boolean polar, boolean acceptor, boolean donor) throws AlignmentException{
        AlignmentMoleculeAutoMap moli = getMolecule(molIndex);
        DistanceRangeSet drs = AtomColors.createDreidingSet(moli.getStructure(), number, polar, acceptor, donor);
        moli.setDistanceRanges(drs);
    }
    public void setAtomColorsByIndex(int molIndex, int number, boolean polar) throws AlignmentException{
        AlignmentMoleculeAutoMap moli = getMolecule(molIndex);
        DistanceRangeSet drs = AtomColors.createSampledSet(moli.getStructure(), number, polar);
        moli.setDistanceRanges(drs);
    }
}
