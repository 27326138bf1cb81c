/*
 * Dihedral function for one or two molecules. When external constraints exist, it fits the first
 * molecule's coordinates to them with a quaternion fit, once at setup and again after every
 * variable update. If there are no dihedrals, the fit alone gives the result and stopRequested is
 * set.
 */
package beldetia.marvin.alignment;

/**
 * Implements the algorithm when only two molecules have to be superimposed
 */
class DihedralFunctionWithQuatFit extends DihedralFunction {
    QuaternionAlign quaternion;

    public DihedralFunctionWithQuatFit(MoleculeList mlist,
                                       AssignedConstraintList astc,
                                       AssignedConstraintList extc,
                                       boolean cutbt, int twist, int spin) {
        super(mlist, astc, extc, cutbt, twist, spin);
        // Any other molecule count is rejected here, after the base constructor has already run.
        if (mlist.size() == 1 || mlist.size() == 2) {
            quaternion = new QuaternionAlign();
        } else {
            throw new UnsupportedOperationException("Molecules size mismatch");
        }
    }

    @Override
    void initConstraints() {
        super.initConstraints();
        if (externalConstraints.size() > 0) {
            externalValue();
            updateMolecules();
            if (dihedrals.size() == 0) {
                stopRequested = true;
            }
        }
        // readVariables and configure run whether or not external constraints exist.
        readVariables();
        molecules.configure(true, externalConstraints);
    }

    public void externalValue() {
        try {
            quaternion.align(externalConstraints, molecules.get(0).getCoordinates());
        } catch (AlignmentException e) {
            // The checked AlignmentException is rethrown unchecked with the same message, so it
            // can pass through setVariables, which declares no checked exceptions.
            throw new UnsupportedOperationException(e.getMessage());
        }
    }

    @Override
    public boolean setVariables(double var[]) {
        // The dihedral values are applied first, and the fit then reads the resulting coordinates
        // of molecule 0.
        super.setVariables(var);
        if (externalConstraints.size() > 0) {
            externalValue();
            updateMolecules();
            if (dihedrals.size() == 0) {
                stopRequested = true;
            }
        }
        return true;
    }
}
