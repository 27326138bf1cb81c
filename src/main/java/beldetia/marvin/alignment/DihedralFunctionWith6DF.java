/*
 * Adds six variables for each matched molecule to the dihedral variables, and each six-variable
 * block is owned by a TransRot that shares this object's variables and gradient arrays. The
 * dihedrals fill the first slots and the TransRot blocks follow in molecule order. Setting
 * variables, the analytic gradient and the numerical gradient each run the base class and then
 * every TransRot, so both parts of the shared arrays get filled.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.linalg.GradientOptimization;

/**
 * Applies 6DF fitting on all molecules
 */
class DihedralFunctionWith6DF extends AlignmentFunction {
    TransRot[] transRots;
    /**
     * When true, the first matched molecule gets no six-variable block. It only takes effect if
     * set before initConstraints runs.
     */
    boolean skipFirst = false;

    public DihedralFunctionWith6DF(MoleculeList mlist,
                                   AssignedConstraintList astc,
                                   AssignedConstraintList extc, boolean matchCheck,
                                   int maxGradientCount, int maxTime) {
        super(mlist, astc, extc, matchCheck, maxGradientCount, maxTime);
    }

    @Override
    void initConstraints() {
        super.initConstraints();
        int ms = matchedAtoms.cardinality();
        if (skipFirst) {
            ms = ms - 1;
        }
        // For example, 4 dihedrals and 3 matched molecules give 4 + 18 = 22 variables, or 4 + 12 =
        // 16 with skipFirst.
        variables = new double[dihedrals.size() + 6 * ms];
        gradient = new double[variables.length];
        transRots = new TransRot[ms];
        // itr is the start offset of the next TransRot block and begins right after the dihedral
        // slots.
        int itr = dihedrals.size();
        int j = 0;
        boolean fst = true;
        for (int i = 0; i < molecules.size(); i++) {
            // With skipFirst, the first matched molecule is skipped, so no TransRot covers it.
            if (skipFirst && matchedAtoms.get(i) && fst) {
                fst = false;
                continue;
            }
            if (matchedAtoms.get(i)) {
                transRots[j++] = new TransRot(molecules.get(i), variables, gradient, externalConstraints, itr);
                itr += 6;
            }
        }
        molecules.configure(false, externalConstraints);
        readVariables();
    }

    @Override
    public boolean setVariables(double var[]) {
        // Each TransRot takes its own slice of var first, and the base class then applies the
        // dihedral part.
        for (TransRot transRot : transRots) {
            transRot.setVariables(var);
        }
        super.setVariables(var);
        return true;
    }

    @Override
    public double[] getFunctionGradient() {
        // The base call fills the dihedral part of the shared gradient, and each TransRot then
        // writes its own block into the same array.
        super.getFunctionGradient();
        for (TransRot transRot : transRots) {
            transRot.getFunctionGradient();
        }
        return gradient;
    }

    @Override
    double[] computeNumericalGradient() {
        // Zeroes the whole shared gradient first, TransRot blocks included, so no slot keeps a
        // value from an earlier call.
        for (int j = 0; j < gradient.length; j++) {
            gradient[j] = 0;
        }
        // Full reset is switched on for every TransRot only during the numerical pass and switched
        // off afterwards. An exception thrown in between would leave it switched on.
        for (TransRot transRot : transRots) {
            transRot.setFullReset(true);
        }
        super.numericalGradient(gradient);
        for (TransRot transRot : transRots) {
            transRot.numericalGradient();
        }
        for (TransRot transRot : transRots) {
            transRot.setFullReset(false);
        }
        return gradient;
    }

    /**
     * Passes the optimizer to the TransRots only. initConstraints must have run first, or
     * transRots is null.
     */
    public void setOptimization(GradientOptimization inp) {
        for (TransRot transRot : transRots) {
            transRot.setOptimization(inp);
        }
    }
}
