/*
 * Aligns molecules by optimizing an alignment function built from a molecule list and two
 * constraint lists, internal and external. Energy, per-molecule status, step count, time and mean
 * constraint score are recorded in a StatusOpt. prepare must run once per setup: it hands the
 * constraints to the molecule list and calls runAlignment, after which findNext repeats the search
 * with constraints applied again. runAlignment rebuilds the alignment function for the selected
 * scheme each time, so the status object is replaced on every run. addMolecule, clearConstraints
 * and unmapConstraints set firstRun back to true, which allows prepare again.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.Molecule;
import com.google.common.base.Throwables;

import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

class FlexibleAlignmentBase {
    public static final double DEFAULT_GRADIENT_LIMIT = 1e-3;
    public static final double DEFAULT_CONVERGENCE_TOLERANCE = 1e-5;
    public static final double DEFAULT_DISTANCE_TOLERANCE = 1e-2;
    public static final double DEFAULT_ANGLE_TOLERANCE = 1e-2;
    public static final int LEVEL_NONE = 0;
    public static final int LEVEL_LOW = 1;
    public static final int LEVEL_MEDIUM = 2;
    public static final int LEVEL_HIGH = 3;
    public static final int SCHEME_DIHEDRAL = 1;
    public static final int SCHEME_QUAT_FIT = 2;
    public static final int SCHEME_6DF = 3;
    public static final int SCHEME_RESERVED = 4;
    public static final int STATUS_NO_MATCH = 8;
    public static final int MATCH_MODE_NONE = 0;
    public static final int MATCH_MODE_FIRST = 1;
    public static final int SEARCH_NONE = 0;
    public static final int SEARCH_SHALLOW = 1;
    public static final int SEARCH_MEDIUM = 2;
    public static final int SEARCH_DEEP = 3;
    public static final int SEARCH_FULL = 4;
    boolean keepMapping = false;
    /**
     * Passed as the ring mapping limit to each new AlignmentMolecule. createAlignmentMolecule
     * overwrites it with -1 whenever keepMapping is false, and the -1 remains after keepMapping is
     * turned on again until setMappingLimits sets a new value.
     */
    int mappingLimit = 4;
    int atomLimit = 8;
    private long startTime;
    private boolean forceRecalc = false;
    /**
     * Compared with the SEARCH_* constants in optimize and with MATCH_MODE_NONE in runAlignment.
     */
    private int matchMode = SEARCH_MEDIUM;
    private int alignmentScheme = SCHEME_QUAT_FIT;
    /**
     * True until prepare completes; prepare refuses to run when it is false, and findNext refuses
     * to run when it is true.
     */
    boolean firstRun = true;
    /**
     * Stays -1 unless set, and is passed unchanged to every alignment function constructor,
     * together with secondMolIndex.
     */
    private int firstMolIndex = -1;
    private int secondMolIndex = -1;
    private boolean rotateRings = true;
    Visualizer visualizer = null;
    MoleculeList molecules;
    AssignedConstraintList internalConstraints;
    AssignedConstraintList externalConstraints;
    AlignmentFunction alignmentFunction;
    Vector history;
    StatusOpt status;
    private int maxOptimizationRounds = 4;
    private DihedralFunctionWithQuatFit quatFunction;
    private DihedralFunctionWith6DF sixDofFunction;
    int constraintMode = 0;
    double gradientRmsLimit = DEFAULT_GRADIENT_LIMIT;
    int startAtom = 0;
    MProgressMonitor progressMonitor;
    /**
     * Progress value of the last alignment function, handed to the next one so that a progress
     * monitor keeps counting across runs instead of restarting.
     */
    private int lastStepCount;

    /**
     * The constraint lists exist once this constructor returns, so subclass field initializers
     * that wrap them, which run afterwards, find them non-null.
     */
    public FlexibleAlignmentBase() {
        this.molecules = new MoleculeList();
        this.internalConstraints = new AssignedConstraintList();
        this.externalConstraints = new AssignedConstraintList();
    }

    /**
     * Schemes 1, 2 and 3 each pick a function type, and any other value throws. The quaternion-fit
     * and six-degree-of-freedom instances are also kept in typed fields, because runAlignment
     * casts to the quaternion type and optimize hands the optimizer to the 6DF one.
     */
    void updateAlignmentFunction() {
        if (this.alignmentScheme == SCHEME_DIHEDRAL) {
            this.alignmentFunction = new DihedralFunction(
                    this.molecules, this.internalConstraints, this.externalConstraints,
                    this.rotateRings, this.firstMolIndex, this.secondMolIndex);
        } else if (this.alignmentScheme == SCHEME_QUAT_FIT) {
            this.quatFunction = new DihedralFunctionWithQuatFit(
                    this.molecules, this.internalConstraints, this.externalConstraints,
                    this.rotateRings, this.firstMolIndex, this.secondMolIndex);
            this.alignmentFunction = this.quatFunction;
        } else if (this.alignmentScheme == SCHEME_6DF) {
            this.sixDofFunction = new DihedralFunctionWith6DF(
                    this.molecules, this.internalConstraints, this.externalConstraints,
                    this.rotateRings, this.firstMolIndex, this.secondMolIndex);
            this.alignmentFunction = this.sixDofFunction;
        } else {
            throw new UnsupportedOperationException("invalid alignmentScheme");
        }
        // The new function resumes the monitor from lastStepCount rather than from zero.
        if (progressMonitor != null) {
            this.alignmentFunction.setProgressMonitor(progressMonitor, lastStepCount);
        }
        // The status comes from the fresh function, so results of an earlier run are no longer
        // reachable through getStatus.
        this.status = this.alignmentFunction.getStatus();
    }

    public void setRotateRings(boolean rotate) {
        this.rotateRings = rotate;
    }

    void setVisualizer(Visualizer visualizer) {
        this.visualizer = visualizer;
    }

    public void prepare() throws AlignmentException {
        // With both lists empty, a NO_MATCH status is stored before throwing, so getStatus can
        // report the failure.
        if (this.internalConstraints.size() == 0 && this.externalConstraints.size() == 0){
            this.status = new StatusOpt();
            this.status.setStatus(STATUS_NO_MATCH);
            throw new NoConstraintException();
        }
        if (!this.internalConstraints.allSatisfied()
                || !this.externalConstraints.allSatisfied()) {
            throw new AlignmentException("Not all constraints are mapped. ");
        }
        if (!this.firstRun) {
            throw new AlignmentException(
                    "findFirst can only be applied once, then use findNext.");
        }
        // Only the internal list's assignments are cleared; the external list keeps its flags.
        this.internalConstraints.setAllAssigned(false);
        // optimize measures elapsed time from this point.
        this.startTime = System.currentTimeMillis();
        this.molecules.addConstraints(this.matchMode, this.startAtom, this.internalConstraints, this.externalConstraints);
        // firstRun is cleared only after runAlignment, so this first run skips prepareAll unless
        // forceRecalc is set.
        this.runAlignment();
        this.firstRun = false;
    }

    /**
     * Must follow a completed prepare. molsRotatable is passed to applyWithFlag when the
     * constraints are applied again.
     */
    void findNext(boolean molsRotatable) throws AlignmentException {
        if (this.firstRun) {
            throw new AlignmentException(
                    "findFirst can only be applied once, use findNext.");
        }
        this.startTime = System.currentTimeMillis();
        // The status here is the one left by the previous run; it is reset and marked NO_MATCH
        // without any optimization taking place.
        if (this.countConstraints() == 0) {
            this.status.resetForFindNext();
            this.status.setStatus(STATUS_NO_MATCH);
            return;
        }
        this.molecules.applyWithFlag(this.matchMode, molsRotatable, this.internalConstraints,
                this.externalConstraints);
        this.runAlignment();
    }

    public void setMatchMode(int matchMode) {
        this.matchMode = matchMode;
    }

    public void setAlignmentScheme(int alignmentScheme) {
        this.alignmentScheme = alignmentScheme;
    }

    public int getMatchMode() {
        return this.matchMode;
    }

    public int getAlignmentScheme() {
        return this.alignmentScheme;
    }

    public int getFirstMolIndex() {
        return this.firstMolIndex;
    }

    public void setFirstMolIndex(int firstMolIndex) {
        this.firstMolIndex = firstMolIndex;
    }

    public int getSecondMolIndex() {
        return this.secondMolIndex;
    }

    public void setSecondMolIndex(int secondMolIndex) {
        this.secondMolIndex = secondMolIndex;
    }

    public void addAtomMapping(int arrayIndex, int atomIndex1, int atomIndex2) {
        this.molecules.mapPair(arrayIndex, atomIndex1, atomIndex2);
    }

    public void setForceRecalc(boolean recalc) {
        this.forceRecalc = recalc;
    }

    /**
     * Returns true, which asks optimize for another round, only under three conditions: there are
     * dihedrals, the largest gradient component from JLinAlg.VectMaxComponent is within the
     * optimizer's stop limit, and just one gradient was evaluated, so the optimizer stopped where
     * it started. The molecules are then re-prepared and the function reset before that round.
     */
    private boolean checkGradientConverged(GradientOptimization go) {
        if (alignmentFunction.getDihedrals().size() > 0
                && JLinAlg.VectMaxComponent(alignmentFunction.getFunctionGradient(), true) <= go.getStopAtGradientMax()
                && alignmentFunction.getGradientCount() == 1) {
            molecules.prepareAll();
            alignmentFunction.reset();
            return true;
        }
        return false;
    }

    /**
     * Asks for another round with a numeric gradient only when the run was neither cancelled nor
     * converged and a molecule has a triple bond. Otherwise it records OPTIMIZATION_NOT_CONVERGED
     * and requests no retry.
     */
    private boolean retryOptimization(GradientOptimization go) throws GradientOptimization.GradientOptimizationException {
        if (!this.alignmentFunction.wasCancelled() && !go.isOptimizationConverged()) {
            if (molecules.hasTripleBond()) {
                // retry with a numeric gradient
                alignmentFunction.setNumericGradient(true);
                return true;
            }
            status.setStatus(StatusOpt.OPTIMIZATION_NOT_CONVERGED);
            System.err.println(status);
        }
        return false;
    }
    private void runAlignment() {
        // The order matters: the function must exist before initConstraints, and the step count is
        // zeroed on the new status before optimize adds to it.
        this.updateAlignmentFunction();
        this.alignmentFunction.initConstraints();
        this.status.setStepCount(0);
        this.status.setConstraintCount(this.internalConstraints.size()
                + this.externalConstraints.size());
        if (this.visualizer != null) {
            this.alignmentFunction.setVisualizer(this.visualizer);
            this.visualizer.init(this.molecules,
                    this.internalConstraints, this.externalConstraints);
        }
        boolean doPrepare = false;
        // On the first run the molecules keep their state unless forceRecalc is set; every later
        // run calls prepareAll.
        if (!this.firstRun || this.forceRecalc) {
            doPrepare = true;
            this.molecules.prepareAll();
            if (this.visualizer != null) {
                this.visualizer.refresh();
            }
        }
        // Atoms and both constraint lists are updated after any prepareAll, so the match check and
        // the optimization below work on its result.
        this.molecules.updateAtoms();
        this.internalConstraints.updateAll();
        this.externalConstraints.updateAll();
        // After a re-preparation, with a match mode other than MATCH_MODE_NONE and molecules not
        // all mapped, optimization runs without checking the current match. Otherwise the current
        // geometry is checked first and optimized only when it does not match.
        if (doPrepare && this.matchMode != FlexibleAlignmentBase.MATCH_MODE_NONE && !this.molecules.allMapped()) {
            this.optimize();
        } else {
            this.alignmentFunction.checkMatch();
            if (!this.status.isMatch()) {
                if (this.alignmentFunction.getDihedrals().size() > 0) {
                    this.optimize();
                } else if (this.alignmentFunction.getExternalConstraints().size() > 0) {
                    // With no dihedrals but with external constraints, the quaternion-fit scheme
                    // evaluates externalValue directly instead of running the optimizer. The cast
                    // holds because updateAlignmentFunction built that type for this scheme.
                    if (this.alignmentScheme == SCHEME_QUAT_FIT) {
                        ((DihedralFunctionWithQuatFit) this.alignmentFunction).externalValue();
                        if (this.visualizer != null) {
                            this.visualizer.refresh();
                        }
                    } else {
                        this.optimize();
                    }
                }
            }
        }
        // Energy, per-molecule statuses and score are recorded on every path, including a match
        // found without any optimization.
        this.status.setEnergy(this.alignmentFunction.getFunctionValue());
        for (AlignmentMolecule molecule : (Iterable<AlignmentMolecule>) this.molecules) {
            this.status.addStMol(molecule.getStatusMol());
        }
        this.updateScore();
        // Kept for the next updateAlignmentFunction call, which passes it to the progress monitor.
        this.lastStepCount = this.alignmentFunction.progressValue;
    }

    void setMoleculeRotatable(int molIndex, boolean rotatable) {
        // Sets the flag on every dihedral of the molecule at molIndex.
        for (Dihedral dih : (Vector<Dihedral>) this.molecules.get(molIndex).getDihedralList()) {
            dih.setRotatable(rotatable);
        }
    }

    void clearMolecules() {
        this.molecules.clearAlignments();
    }

    /**
     * Sweeps variable 1 from -π+2π/100 up to π in 100 steps. At each step it prints the value, the
     * function value, the analytic and numerical gradient components and their difference. It then
     * ends the JVM through System.exit, also after a logged exception.
     */
    private void scanRotation() {
        try {
            System.err.println("rotateby");
            int iMaxIndex = 100;
            double dLeft = -Math.PI;
            double dstep = 2 * Math.PI / iMaxIndex;
            int dihIndex = 1;
            Dihedral dih = (Dihedral) this.alignmentFunction.dihedrals.get(dihIndex);
            System.err.println("Cycle start");
            for (int i = 0; i < iMaxIndex; i++) {
                dLeft += dstep;
                this.alignmentFunction.variables[dihIndex] = dLeft;
                this.alignmentFunction.setVariables(this.alignmentFunction.variables);
                System.err.println(this.alignmentFunction.variables[dihIndex] + " "
                        + this.alignmentFunction.getFunctionValue() + " "
                        + this.alignmentFunction.getFunctionGradient()[dihIndex] + " "
                        + this.alignmentFunction.computeNumericalGradient()[dihIndex] + " "
                        + (this.alignmentFunction.getFunctionGradient()[dihIndex]
                        - this.alignmentFunction.computeNumericalGradient()[dihIndex]));
            }
        } catch (Exception ex) {
            Logger.getLogger(FlexibleAlignmentBase.class.getName()).
                    log(Level.SEVERE, null, ex);
        }
        System.exit(0);
    }

    /**
     * The outer loop runs one optimization pass followed by a match check. In SEARCH_DEEP, or in
     * SEARCH_MEDIUM after a match, applyPairs may change the pairing and force another pass. The
     * inner loop repeats the optimizer at most maxOptimizationRounds times (4) while a retry is
     * requested, the optimizer stopped at its start, or any molecule changed. Example: with no
     * retry and no change after round 1, only one run happens; if molecules keep changing, it
     * stops after round 4.
     */
    void optimize() {
        boolean reapply;
        do {
            reapply = false;
            this.alignmentFunction.setGradientCount(0);
            this.alignmentFunction.reset();
            this.alignmentFunction.initConstraints();
            GradientOptimization go = new GradientOptimization(this.alignmentFunction);
            go.setGradientRMSLimit(this.gradientRmsLimit);// optimization stops when the gradient RMS drops below this limit
            // The six-degree-of-freedom function is given the optimizer it runs under.
            if (this.alignmentScheme == SCHEME_6DF) {
                this.sixDofFunction.setOptimization(go);
            }
            try {
                int round = 0;
                // The loop condition short-circuits left to right: when retryOptimization requests
                // a numeric retry, checkGradientConverged and anyChanged are not called for that
                // round.
                do {
                    round++;
                    go.run();
                    // Each round adds the function's gradient count to the status step count, so
                    // the total covers all rounds and passes of this run.
                    this.status.
                            setStepCount(this.status.getStepCount() + this.alignmentFunction.
                                    getGradientCount());
                } while ((this.retryOptimization(go) || this.checkGradientConverged(go)
                        || this.molecules.anyChanged())
                         && round < this.maxOptimizationRounds);
                if (round > 0) {
                    // The numeric gradient, which retryOptimization may have switched on, is
                    // switched off again so that the next pass does not inherit it.
                    this.alignmentFunction.setNumericGradient(false);
                    this.molecules.refreshAll();
                }

            } catch (GradientOptimization.GradientOptimizationException e) {
                // An optimizer failure is marked as BUG. The match check below still runs.
                this.status.setStatus(StatusOpt.BUG);
                this.status.setStacktrace(Throwables.getStackTraceAsString(e));
            }
            this.alignmentFunction.checkMatch();
            if (this.matchMode == SEARCH_DEEP
                    || (this.matchMode == SEARCH_MEDIUM && this.status.isMatch())) {
                reapply = this.molecules.applyPairs(this.internalConstraints, this.externalConstraints,
                        this.matchMode);
                if (reapply) {
                    this.alignmentFunction.initConstraints();
                }
            }
        } while (reapply);
        // Elapsed time since prepare or findNext set startTime, covering all passes.
        this.status.setTime((int) (System.currentTimeMillis() - this.startTime));
    }

    /**
     * Mean score over both constraint lists. With no constraints, count stays 0 and the double
     * division yields NaN.
     */
    public void updateScore() {
        double sum = 0;
        int count = 0;
        for (InternalLikeConstraint c : (Iterable<InternalLikeConstraint>) this.internalConstraints) {
            sum += c.getScore();
            count++;
        }
        for (ExternalLikeConstraint c : (Iterable<ExternalLikeConstraint>) this.externalConstraints) {
            sum += c.getScore();
            count++;
        }
        this.status.setScore(sum / count);
    }

    /**
     * Counts by iteration over the same elements that updateScore averages.
     */
    public int countConstraints() {
        int sum = 0;
        for (InternalLikeConstraint c : (Iterable<InternalLikeConstraint>) this.internalConstraints) {
            sum++;
        }
        for (ExternalLikeConstraint c : (Iterable<ExternalLikeConstraint>) this.externalConstraints) {
            sum++;
        }
        return sum;
    }

    /**
     * The status object is kept, so getStatus still returns the last result.
     */
    public void resetAlignment() {
        this.molecules.clear();
        this.alignmentFunction = null;
    }

    /**
     * Removes every constraint and resets the molecules so that prepare can run again.
     */
    public void clearConstraints() {
        this.internalConstraints.clear();
        this.externalConstraints.clear();
        this.resetState();
    }

    /**
     * Keeps the constraints but updates them and resets the molecules, which allows prepare again.
     */
    public void unmapConstraints() {
        this.internalConstraints.updateAll();
        this.externalConstraints.updateAll();
        this.resetState();
    }

    /**
     * Resets the molecules' options, initialization and maps; setting firstRun lets prepare run
     * once more.
     */
    void resetState() {
        this.molecules.resetOptions();
        this.molecules.initAll();
        this.molecules.resetMaps();
        this.firstRun = true;
    }

    public AlignmentMolecule getMolecule(int index) {
        return this.molecules.get(index);
    }

    /**
     * Returns the status of the last minimization.
     */
    public StatusOpt getStatus() {
        return this.status;
    }

    public void setKeepMapping(boolean keep) {
        this.keepMapping = keep;
    }

    /**
     * The ringLimit argument is stored as mappingLimit.
     */
    void setMappingLimits(int ringLimit, int atomLimit) {
        this.mappingLimit = ringLimit;
        this.atomLimit = atomLimit;
    }

    public StatusMol getStatusMol(int index) {
        return molecules.get(index).getStatusMol();
    }

    public void findNextAll() throws AlignmentException {
        this.findNext(true);
    }

    /**
     * The new molecule's index is the current list size, which equals its position once
     * addMolecule appends it.
     */
    AlignmentMolecule createAlignmentMolecule(Molecule mol, boolean rotatable) {
        if (!keepMapping) {
            this.mappingLimit = -1;
        }
        return new AlignmentMolecule(molecules.size(), mol, mappingLimit, atomLimit,
                rotatable);
    }

    /**
     * A molecule whose status reports an error is not added, and its status text becomes the
     * exception message. Adding a molecule resets firstRun, so prepare is required again.
     */
    StatusMol addMolecule(Molecule mol, boolean rotatable) throws AlignmentException {
        AlignmentMolecule moli = createAlignmentMolecule(mol, rotatable);
        if (moli.getStatusMol().isError()) {
            throw new AlignmentException(moli.getStatusMol().toString());
        }
        molecules.add(moli);
        this.firstRun = true;
        return moli.getStatusMol();
    }

    /**
     * @return the constraintMode
     */
    public int getConstraintMode() {
        return constraintMode;
    }

    /**
     * @param constraintMode the constraintMode to set
     */
    public void setConstraintMode(int constraintMode) {
        this.constraintMode = constraintMode;
    }

    /**
     * @return the gradientRmsLimit
     */
    public double getGradientRmsLimit() {
        return gradientRmsLimit;
    }

    /**
     * @param gradientRmsLimit the gradientRmsLimit to set
     */
    public void setGradientRmsLimit(double gradientRmsLimit) {
        this.gradientRmsLimit = gradientRmsLimit;
    }

    /**
     * @return the startAtom
     */
    public int getStartAtom() {
        return startAtom;
    }

    /**
     * @param startAtom the startAtom to set
     */
    public void setStartAtom(int startAtom) {
        this.startAtom = startAtom;
    }

    /**
     * Applied to the alignment function at the next runAlignment, not to the current one.
     */
    public void setProgressMonitor(MProgressMonitor pm) {
        progressMonitor = pm;
    }

    public void setLastStepCount(int lastStepCount) {
        this.lastStepCount = lastStepCount;
    }
}
