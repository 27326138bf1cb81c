package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

import java.util.BitSet;

/**
 * Class to represent a molecule (implementation for automatic mapping)
 */
class AlignmentMoleculeAutoMap extends AlignmentMolecule {
    DistanceRangeSet distanceRanges;
    // indicates mapped status of atoms
    BitSet mappedAtoms = new BitSet();


    AlignmentMoleculeAutoMap(int ord, Molecule mol, int var, int consVar, boolean calculateHydrogens) {
        super(ord, mol, var, consVar, calculateHydrogens);
    }

    DistanceRangeSet getDistanceRanges() {
        return distanceRanges;
    }

    void setDistanceRanges(DistanceRangeSet distanceRanges) {
        this.distanceRanges = distanceRanges;
    }

    public void setMapped(int atomIndex, boolean b) {
        mappedAtoms.set(atomIndex, b);
    }

    boolean isMapped(int atomIndex) {
        return mappedAtoms.get(atomIndex);
    }

    public void clearMapping() {
        mappedAtoms.clear();
    }
}
