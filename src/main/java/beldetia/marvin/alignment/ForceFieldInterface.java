package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

/**
 * Force field terms used during flexible alignment: dihedral energies for rotatable bonds and
 * long range energies for atom pairs. Atoms are given by their indices in the molecule passed to
 * init.
 */
interface ForceFieldInterface {

    /**
     * Call this before anything else. It can be called again with another molecule, and later
     * indices then refer to that one.
     */
    void init(Molecule mol);

    /**
     * Optimizes the molecule and returns the new coordinates.
     */
    double[][] optimize();

    void setCoordinates(double[][] coord);

    /**
     * Energy of the torsion around the bond between the two atoms.
     */
    double dihedralEnergy(int index1, int index2);

    /**
     * Derivative of dihedralEnergy by the torsion angle.
     */
    double dihedralGradient(int index1, int index2);

    double longRangeEnergy(int index1, int index2);

    /**
     * Derivative of longRangeEnergy by the distance of the two atoms.
     */
    double longRangeGradient(int index1, int index2);
}
