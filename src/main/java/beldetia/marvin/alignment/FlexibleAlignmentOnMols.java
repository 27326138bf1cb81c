package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

/**
 * Aligns two or more molecules by minimizing distance constraints between
 * their atoms.
 */
class FlexibleAlignmentOnMols extends FlexibleAlignmentBase implements AlignmentOnMols {

    /**
     * The last call wins, so the scheme ends up as SCHEME_6DF. The QUAT_FIT call has no lasting
     * effect.
     */
    public FlexibleAlignmentOnMols() {
        this.setAlignmentScheme(FlexibleAlignmentBase.SCHEME_QUAT_FIT);
        this.setMatchMode(MATCH_MODE_NONE);
        this.setAlignmentScheme(SCHEME_6DF);
    }

    /**
     * Adds an external constraint between an atom of the first molecule and
     * an atom of the second molecule. The distance is the distance to reach
     * between the two atoms, the tolerance is the allowed deviation of the
     * distance.
     */
    public void addInternalConstraint(int mol1Index,
            int atom1Index, int mol2Index, int atom2Index,
            double distance, double tolerance) throws AlignmentException {
        ExternalMolecularConstraint constraint = createExternalConstraint(mol1Index, atom1Index, mol2Index, atom2Index, distance, tolerance);
        this.externalConstraints.add(constraint);
    }

    /**
     * Checks that at least one molecule exists and that both atom indices are in range. Molecule
     * indices are not checked here. Atom coordinates are captured as they are when the constraint
     * is created.
     */
    public ExternalMolecularConstraint createExternalConstraint(
            int mol1Index, int atom1Index,
            int mol2Index, int atom2Index,
            double distance, double tolerance) throws AlignmentException {
        if (this.molecules.size() == 0) {
            throw new AlignmentException("No molecule is added.");
        }
        double[][] xyz = this.molecules.get(mol1Index).getCoordinates();
        double[][] xyz2 = this.molecules.get(mol2Index).getCoordinates();
        if (atom1Index < 0 || atom1Index >= xyz.length) {
            System.err.println("mol0 " + mol1Index + " at: " + atom1Index + " " + xyz.length);
            throw new AlignmentException("Atom sequence number is not valid for this molecule.");
        }
        if (atom2Index < 0 || atom2Index >= xyz2.length) {
            System.err.println("mol1 " + mol2Index + " at: " + atom2Index + " " + xyz2.length);
            throw new AlignmentException("Atom sequence number is not valid for this molecule.");
        }
        ExternalMolecularConstraint constraint = new ExternalMolecularConstraint(
                mol1Index, mol2Index,
                distance, tolerance,
                constraintMode);
        constraint.setFirstSide(mol1Index, atom1Index, xyz[atom1Index]);
        constraint.setSecondSide(mol2Index, atom2Index, xyz2[atom2Index]);
        return constraint;
    }

    public void addExternalConstraint(ExternalMolecularConstraint constraint) {
        this.externalConstraints.add(constraint);
    }

    /**
     * Adds a molecule. Fails if more than two molecules are added with the
     * quaternion fit scheme.
     *
     * @param mol
     * @param rotatable
     * @throws AlignmentException
     */
    @Override
    public StatusMol addMolecule(Molecule mol, boolean rotatable) throws AlignmentException {
        // The molecule is added before the check. When the check fails, it is taken off the list
        // again before the exception is thrown.
        StatusMol st = super.addMolecule(mol, rotatable);
        if (this.molecules.size() > 2 && this.getAlignmentScheme() == FlexibleAlignmentBase.SCHEME_QUAT_FIT) {
            this.molecules.remove(this.molecules.size() - 1);
            throw new AlignmentException("more than two molecules!!");
        }
        return st;
    }

    public StatusMol matchMolecule(Molecule mol) throws AlignmentException {
        return addMolecule(mol, false);
    }

    /**
     * Removes the molecule at the given position.
     */
    public void removeMolecule(int sequenceNumber) {
        molecules.remove(sequenceNumber);
    }

    /**
     * Returns the number of molecules.
     *
     * @return
     */
    public int getMoleculeCount() {
        return molecules.size();
    }

    @Override
    public void prepare() throws AlignmentException {
        // Refuses to run with fewer than two molecules.
        if (this.molecules.size() < 2) {
            throw new AlignmentException("Two or more molecules are requested to align");
        }
        super.prepare();
    }
}
