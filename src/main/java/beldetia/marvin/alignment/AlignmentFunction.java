package beldetia.marvin.alignment;

import beldetia.marvin.calculations.AlignmentPlugin;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.marvin.util.MProgressMonitor;

import java.util.BitSet;
import java.util.Vector;

/**
 * Class to describe the constraint-guided alignment
 */
abstract class AlignmentFunction implements GradientOptimization.FunctionToMinimize {

    /**
     * One entry per collected dihedral, in the same order as the dihedrals vector; index i of
     * variables, gradient and dihedrals refers to the same torsion.
     */
    double[] variables;
    double[] gradient;
    MoleculeList molecules;
    Visualizer visualizer;
    int gradientCount = 0;
    boolean numericGradient = false;
    boolean matchRequired;
    boolean matchCheck;
    private boolean cancelled = false;
    int maxSteps;
    long startTime;
    double elapsedTime;
    private int maxTime;
    AssignedConstraintList internalConstraints;
    AssignedConstraintList externalConstraints;
    StatusOpt status;
    Vector dihedrals;
    ConstraintList fixedConstraints;
    ConstraintList rangeConstraints;
    boolean stopRequested = false;
    BitSet matchedAtoms;
    private MProgressMonitor progressMonitor;
    int progressValue;
    private int progressBase;


    /**
     * maxGradientCount and maxTime each disable their limit when set to -1, as tested in
     * isCancelled.
     */
    AlignmentFunction(MoleculeList molecules, AssignedConstraintList internalConstraints,
                      AssignedConstraintList externalConstraints, boolean matchCheck, int maxGradientCount, int maxTime) {
        this.molecules = molecules;
        this.matchCheck = matchCheck;
        this.maxSteps = maxGradientCount;
        this.maxTime = maxTime;
        this.internalConstraints = internalConstraints;
        this.externalConstraints = externalConstraints;
        this.status = new StatusOpt();
        // collect the indices referenced by the constraints
        matchedAtoms = new BitSet();
        // Only indices named by some constraint end up in matchedAtoms, so unconstrained molecules
        // contribute no dihedrals or fixed and range constraints.
        for (InternalLikeConstraint constraint : (Iterable<InternalLikeConstraint>) internalConstraints) {
            matchedAtoms.set(constraint.getIndex());
        }
        for (ExternalLikeConstraint constraint : (Iterable<ExternalLikeConstraint>) externalConstraints) {
            matchedAtoms.set(constraint.getIndex());
            if (constraint instanceof ExternalMolecularConstraint) {
                // A molecular constraint links two molecules, so the second one's index is marked
                // as well.
                matchedAtoms.set(((ExternalMolecularConstraint) constraint).getMolId2());
            }
        }
    }

    /**
     * implementation for fitting the two molecules. Briefly, variables are set
     * checking for LinearBondAngleExceptions.
     *
     * @param var The variables to be used
     * @return true, if setting variables was successful
     */
    public boolean setVariables(double[] var) {
        // Every dihedral is set before the atoms and constraints are refreshed; var must hold at
        // least dihedrals.size() entries.
        for (int i = 0; i < dihedrals.size(); i++) {
            Dihedral proper = (Dihedral) dihedrals.get(i);
            try {
                proper.setAngle(var[i]);
            } catch (MolGeom.LinearBondAngleException ex) {
                System.err.println(proper);
                status.setStatus(StatusOpt.BUG);
                // A linear bond angle aborts the whole optimization with status BUG instead of
                // returning false.
                throw new UnsupportedOperationException(ex.getMessage());
            }
        }
        updateMolecules();
        return true;
    }

    /**
     * method for creating the list of constraints. Separately for one or more
     * molecules.
     */
    void initConstraints() {
        // With a single molecule its own lists are shared directly, so later changes to them reach
        // that molecule too.
        if (molecules.size() == 1) {
            fixedConstraints = molecules.get(0).getFixedConstraints();
            rangeConstraints = molecules.get(0).getRangeConstraints();
        } else if (molecules.size() > 1) {
            fixedConstraints = new ConstraintList();
            rangeConstraints = new ConstraintList();
            for (AlignmentMolecule mol : (Iterable<AlignmentMolecule>) molecules) {
                if (!mol.isFixed() &&
                        matchedAtoms.get(mol.getIndex())) {
                    fixedConstraints.addAll(mol.getFixedConstraints());
                    rangeConstraints.addAll(mol.getRangeConstraints());
                }
            }
        } else {
            // An empty molecule list is rejected.
            throw new UnsupportedOperationException();
        }

        // collecting all free dihedrals belonging to matched atoms for use as independent variables during optimization
        dihedrals = new Vector();
        // Fixed molecules and fixed dihedrals are skipped, so they never move during optimization.
        for (AlignmentMolecule mol : (Iterable<AlignmentMolecule>) molecules) {
            if (!mol.isFixed() &&
                    matchedAtoms.get(mol.getIndex())) {
                for (Dihedral d : (Vector<Dihedral>) mol.getDihedrals()) {
                    if (!d.isFixed()) {
                        dihedrals.add(d);
                    }
                }
            }
        }
    }

    /**
     * Requires variables to be allocated with at least dihedrals.size() entries before the call.
     */
    void readVariables() {
        for (int i = 0; i < dihedrals.size(); i++) {
            Dihedral proper = (Dihedral) dihedrals.get(i);
            try {
                variables[i] = proper.getAngle();
            } catch (MolGeom.LinearBondAngleException ex) {
                status.setStatus(StatusOpt.BUG);
                throw new UnsupportedOperationException(ex.getMessage());
            }
        }
    }

    /**
     * @return function value of the external constraints
     */
    private double externalValue() {
        return (externalConstraints.total());
    }

    /**
     * @return function value of the internal constraints
     */
    private double internalValue() {
        return internalConstraints.total() + fixedConstraints.total() +
                rangeConstraints.total();
    }

    /**
     * method for numerically computing the function's gradient
     *
     * @return the value of the numerical gradient
     */
    double[] computeNumericalGradient() {
        return numericalGradient(new double[variables.length]);

    }

    /**
     * @param gradient The variable to store the gradient value
     * @return the double[]
     */
    double[] numericalGradient(double[] gradient) {
        // Central difference with step h: for example e1 = 2.00002 and e2 = 1.99998 give (0.00004)
        // / 0.00002 = 2.0.
        double h = 0.00001;
        for (int i = 0; i < dihedrals.size(); i++) {
            double orig = variables[i];
            variables[i] += h;
            setVariables(variables);
            double e1 = getFunctionValue();

            // Subtracting 2h moves from orig + h to orig - h.
            variables[i] -= 2 * h;
            setVariables(variables);
            double e2 = getFunctionValue();

            // restore variables and molecule
            variables[i] = orig;
            // Restoring after each coordinate keeps the molecule geometry equal to the unperturbed
            // variables once the loop ends.
            setVariables(variables);
            // central difference
            gradient[i] = (e1 - e2) / (2 * h);
        }
        return gradient;
    }

    /**
     * Hessian matrix of the variables; currently all zeros
     *
     * @return the double[][]
     */
    private double[][] createHessian() {
        return new double[variables.length][variables.length];
    }

    /**
     * method for returning the value of function
     *
     * @return the double
     */
    public double getFunctionValue() {
        return (externalValue() + internalValue());
    }

    /**
     * method for reading in the function's gradient
     *
     * @return the function's gradient
     */
    public double[] getFunctionGradient() {
        // Counted on every call; isCancelled compares this count against maxSteps.
        gradientCount++;
        if (this.visualizer != null) {
            visualizer.refresh();
        }
        if (numericGradient) {
            // Each numerical gradient costs three geometry updates per dihedral.
            gradient = numericalGradient(gradient);
        } else {
            // Analytic path reads the derivative each dihedral has accumulated from the last
            // update.
            for (int i = 0; i < dihedrals.size(); i++) {
                gradient[i] = ((Dihedral) dihedrals.get(i)).getGradient();
            }
        }
        return gradient;
    }

    AssignedConstraintList getExternalConstraints() {
        return externalConstraints;
    }

    AssignedConstraintList getInternalConstraints() {
        return internalConstraints;
    }

    ConstraintList getFixedConstraints() {
        return fixedConstraints;
    }

    ConstraintList getRangeConstraints() {
        return rangeConstraints;
    }

    Vector getDihedrals() {
        return dihedrals;
    }

    public void print(String fName) {
    }

    int getGradientCount() {
        return gradientCount;
    }

    void setGradientCount(int value) {
        gradientCount = value;
    }

    void setStartTime(int value) {
        startTime = value;
    }

    double getElapsedTime() {
        return elapsedTime;
    }

    void setVisualizer(Visualizer mv) {
        visualizer = mv;
    }

    public void print() {
    }

    public double[] getVariables() {
        return variables;
    }

    void updateMolecules() {
        molecules.updateAtoms();
        internalConstraints.updateAll();
        externalConstraints.updateAll();
    }

    /**
     * Builds an antisymmetric matrix from the pairwise differences of the input
     * entries.
     *
     * @param hh The double[][]
     * @return the double[][]
     */
    static double[][] antisymmetric(double[][] hh) {
        // For hh[0][1] = 3 and hh[1][0] = 1, out[0][1] is 2 and out[1][0] is -2.
        double[][] out = new double[hh.length][hh.length];

        for (int i = 0; i < hh.length; i++) {
            for (int j = 0; j < hh[i].length; j++) {
                double v = (hh[i][j] - hh[j][i]);
                out[i][j] = v;
                out[j][i] = -v;
            }
        }
        return out;
    }

    void checkMatch() {
        // Status starts as matched and is cleared on the first unmatched constraint.
        status.setStatus(StatusOpt.MATCH);
        for (AssignedConstraint c : (Iterable<AssignedConstraint>) internalConstraints) {
            if (!c.isMatched()) {
                status.cleanMatch();
                return;
            }
        }
        for (AssignedConstraint c : (Iterable<AssignedConstraint>) externalConstraints) {
            if (!c.isMatched()) {
                status.cleanMatch();
                return;
            }
        }
    }

    StatusOpt getStatus() {
        return status;
    }

    /**
     * Also advances progress, so every call counts as one step; progress is capped at progressBase
     * + STEP_DEFAULT.
     */
    public boolean isCancelled() {
        if (progressMonitor != null) {
            progressValue++;
            if (progressValue > progressBase + AlignmentPlugin.STEP_DEFAULT) {
                progressValue = progressBase + AlignmentPlugin.STEP_DEFAULT;
            }
            this.progressMonitor.setProgressValue(progressValue);
            if (this.progressMonitor.isCanceled()) {
                cancelled = true;
                stopRequested = true;
                return cancelled;
            }
        }
        // Early stop when all constraints match and the range and fixed constraints are satisfied.
        if (matchCheck) {
            checkMatch();
            if (status.isMatch() &&
                    rangeConstraints.isSatisfied() &&
                    fixedConstraints.isSatisfied()) {
                cancelled = true;
                return true;
            }
        }

        // step limit reached
        if ((gradientCount > -1) && (gradientCount == maxSteps)) {
            status.setStatus(StatusOpt.STEPCOUNT_LIMIT_REACHED);
            cancelled = true;
            return true;
        }

        // time limit reached
        elapsedTime = System.currentTimeMillis() - startTime;
        if ((maxTime > -1) && (elapsedTime > maxTime)) {
            status.setStatus(StatusOpt.RUNTIME_LIMIT_REACHED);
            cancelled = true;
            return true;
        }

        // Without any limit reached, the result follows an external stop request.
        cancelled = stopRequested;
        return cancelled;
    }

    /**
     * Clears both cancel flags and resyncs atoms and constraints for another run.
     */
    void reset() {
        cancelled = false;
        stopRequested = false;
        updateMolecules();
    }

    boolean wasCancelled() {
        return cancelled;
    }

    void setNumericGradient(boolean value) {
        this.numericGradient = value;
    }

    public void setProgressMonitor(MProgressMonitor value, int progressBase) {
        progressMonitor = value;
        this.progressBase = progressBase;
        progressValue = progressBase;
    }
}
