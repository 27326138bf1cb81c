/*
 * Alignment function whose only optimization variables are the dihedrals. After the base setup it
 * sizes the variable and gradient arrays to one slot per dihedral, loads the current values into
 * them and configures the molecules with the flag set to true.
 */
package beldetia.marvin.alignment;

/**
 * Implementation of actual dihedral driver
 */
class DihedralFunction extends AlignmentFunction {

    public DihedralFunction(MoleculeList mlist, AssignedConstraintList astc,
                            AssignedConstraintList extc, boolean matchCheck,
                            int maxGradientCount, int maxTime) {
        super(mlist, astc, extc, matchCheck, maxGradientCount, maxTime);
    }

    @Override
    void initConstraints() {
        super.initConstraints();
        variables = new double[dihedrals.size()];
        gradient = new double[dihedrals.size()];
        readVariables();
        molecules.configure(true, externalConstraints);
    }
}
