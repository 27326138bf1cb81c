/*
 * Combines several alignment molecules into a single objective for gradient optimization, namely
 * the flexible molecules' own function values plus the explicit constraint energies plus the
 * weighted volume overlap of every molecule pair. The constructor lays out one shared variable
 * vector in which each molecule owns consecutive slots. setVariables pushes those slots into the
 * molecules, rebuilds the model through updateModel and recenters molecules on outer optimizer
 * steps, while getFunctionGradient accumulates every contribution into one array. initialize is
 * meant to run before minimizing, and isCancelled adds center-displacement and small-step stops to
 * the base limits.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.linalg.internals.ChangeCorrector;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

class  FunctionMoreMols extends Function {

    /**
     * Molecules in the order their variable slots are laid out; the overlap pairs follow the same
     * order.
     */
    List<AlignmentMolecule> molecules;

    List<AlignmentConstraint> constraints;

    /**
     * One overlap per unordered molecule pair, built only when the first molecule's nodes are a
     * NodeSum; otherwise it stays null and every overlap step is skipped.
     */
    VolumeOverlap[] overlaps;

    /**
     * Holds the movable molecules' variable values captured on an outer optimizer step, so that
     * inner steps can reapply them.
     */
    private double[] coordinateBuffer;

    private GradientOptimization optimization;

    /**
     * Set when recentering moves a molecule farther than centerDisplacementLimit; isCancelled then
     * stops the run, and only initialize clears it.
     */
    private boolean centerDisplaced = false;

    private double centerDisplacementLimit = 2;

    private final boolean enabledFlag = false;

    /**
     * Consecutive setVariables calls in which every degree of freedom moved only a small step;
     * isCancelled compares it with smallStepCountLimit.
     */
    private int smallStepCount = 0;

    /**
     * -1 turns off small-step counting, and it also lets recentering run on every outer step,
     * because stepCount never drops below 0.
     */
    private int smallStepCountLimit = -1;

    FunctionMoreMols(List<AlignmentMolecule> mols, List<AlignmentConstraint> consts, final int stLimit,
                     final int tLimit, final double gradientLimit) throws AlignmentException {
        super(stLimit, tLimit, gradientLimit);
        for (AlignmentMolecule mol : mols) {
            status.addStatusMol( mol.getStatus());
        }
        molecules = mols;
        constraints = consts;
        if (mols.get(0).nodes instanceof NodeSum) {
            // There are n(n-1)/2 pairs, filled as (0,1), (0,2), ..., (1,2), ...; for 4 molecules
            // that gives 6 overlaps.
            overlaps = new VolumeOverlap[(mols.size() * (mols.size() - 1)) / 2];
            int p = 0;
            for (int i = 0; i < mols.size() - 1; i++) {
                for (int j = i + 1; j < mols.size(); j++) {
                    overlaps[p++] = new VolumeOverlap(mols.get(i), mols.get(j));
                }
            }
        }
        // The shared vector's length is the sum of every molecule's variable count, and gradient,
        // variables and coordinateBuffer all share that length.
        int n = 0;
        for (AlignmentMolecule mol : mols) {
            n += mol.getVariableCount();
        }
        gradient = new double[n];
        variables = new double[n];
        coordinateBuffer = new double[n];
        // Slots are assigned consecutively per molecule: translation and then quaternion rotation
        // when the molecule may move, then each dihedral of a flexible molecule; a rigid molecule
        // with movement disabled takes no slots.
        int ptr = 0;
        for (int i = 0; i < mols.size(); i++) {
            AlignmentMolecule mol = mols.get(i);
            if (mol.isEnableTranslateAndRotate()) {
                mol.getTransDof().setPosition(ptr);
                ptr += mol.getTransDof().getLength();
                mol.getQuatDof().setPosition(ptr);
                ptr += mol.getQuatDof().getLength();
            }
            if (mol.isRigid()) {
                //only center and rotate
            } else {
                FlexibleMolecule fmol = (FlexibleMolecule) mol;
                fmol.setOneSideRotationForAllDihedrals(false);
                for (Dihedral dihedral : fmol.getDihedrals()) {
                    dihedral.setPosition(ptr);
                    ptr += dihedral.getLength();
                }
            }
        }
    }

    /**
     * Uses the first overlap's mode to choose the nodes that define each molecule's center:
     * SELECTED keeps only selected ShapeElementNode nodes, ATOMIC only ShapeElementAtomic nodes,
     * and FULL every node. Constraint end nodes are always added. Each movable molecule's center
     * is then recomputed and the molecule recentered on it. Without overlaps, earlier marks are
     * not cleared.
     */
    public void markNodesForCentering() {
        if (overlaps != null) {
            final VolumeOverlap.MODE volumeActionMode = overlaps[0].getMode();
            for (AlignmentMolecule mol : molecules) {
                for (int j = 0; j < mol.nodes.size(); j++) {
                    ShapeElement node = mol.nodes.get(j);
                    node.setCenteringMember( false);
                    if (volumeActionMode == VolumeOverlap.MODE.SELECTED) {
                        if (node instanceof ShapeElementNode) {
                            final ShapeElementNode node2 = (ShapeElementNode) node;
                            if (node2.isSelected()) {
                                node2.setCenteringMember( true);
                            }
                        }
                    } else if (volumeActionMode == VolumeOverlap.MODE.ATOMIC) {
                        if (node instanceof ShapeElementAtomic) {
                            node.setCenteringMember( true);
                        }
                    } else if (volumeActionMode == VolumeOverlap.MODE.FULL) {
                        node.setCenteringMember( true);
                    }
                }
            }
        }
        if (constraints != null) {
            for (int i = 0; i < constraints.size(); i++) {
                AlignmentConstraint cons = constraints.get(i);
                cons.getNode1().setCenteringMember( true);
                cons.getNode2().setCenteringMember( true);
            }
        }
        for (AlignmentMolecule mol : molecules) {
            if (mol.isEnableTranslateAndRotate()) {
                mol.updateCenter();
                mol.recenter();
            }
        }
    }

    @Override
    void setVisualizer(Visualizer vis) {
        super.setVisualizer(vis);
        // Only the first pair's overlap is handed to the visualizer.
        if ((vis != null) && (overlaps != null) && (overlaps[0] != null)) {
            vis.setVol(overlaps[0]);
        }
    }

    public VolumeOverlapGrid getGrid() {
        return null;
    }

    public void disableVolumeForConstraints(Orientation ort) {
        if (!ort.areConstraintsAddable()) {
            return;
        }
        // Exactly one overlap must match the orientation's molecule pair, in either order; finding
        // none or a second match raises IllegalStateException.
        boolean found = false;
        for (int i = 0; i < overlaps.length; i++) {
            if (((overlaps[i].molecule1 == ort.firstMolecule) && (overlaps[i].molecule2 == ort
                    .secondMolecule))
                    || ((overlaps[i].molecule2 == ort.firstMolecule) && (overlaps[i].molecule1 == ort
                    .secondMolecule))) {
                if (found) {
                    throw new IllegalStateException("Has been found");
                }
                found = true;
                overlaps[i].disableConstraints(ort.constraints);
            }
        }
        if (!found) {
            throw new IllegalStateException("Orientation not found");
        }
    }

    @Override
    void initialize() {
        // Centering is marked and applied before super.initialize, so the variables it reads
        // reflect the recentered molecules; the displacement flag and the small-step count start
        // over.
        centerDisplaced = false;
        markNodesForCentering();
        super.initialize();
        for (int i = 0; i < molecules.size(); i++) {
            AlignmentMolecule mol = molecules.get(i);
            if (!mol.isRigid()) {
                ((FlexibleMolecule) mol).resetProximities();
            }
        }
        smallStepCount = 0;
    }

    public void setMode(VolumeOverlap.MODE mode) {
        if (overlaps == null) {
            return;
        }
        for (VolumeOverlap olap : overlaps) {
            olap.setMode( mode);
        }
    }

    /**
     * Sets on the proximity based constraint for all flexible molecules
     *
     * @param b on or off
     */
    public void setProximity(boolean b) {
        for (AlignmentMolecule mol : molecules) {
            if (!mol.isRigid()) {
                ((FlexibleMolecule) mol).setEnableProximityConstraints(b);
            }
        }
    }

    @Override
    public void setGr(GradientOptimization goInp) {
        optimization = goInp;
    }

    @Override
    void updateModel() {
        //constraints first
        FlexibleMolecule.updateConstraints(constraints);
        for (AlignmentMolecule mol : molecules) {
            mol.update();
        }
        // Gaussian products are refreshed only in FULL mode, as read from the first overlap, and
        // before any overlap is updated. AlignmentException is rethrown unchecked because
        // updateModel declares no checked exception.
        if (overlaps != null) {
            if (overlaps[0].getMode() == VolumeOverlap.MODE.FULL) {
                for (AlignmentMolecule mol : molecules) {
                    mol.updateGaussianProducts();
                }
            }
            for (VolumeOverlap overlap : overlaps) {
                try {
                    overlap.update();
                } catch (AlignmentException e) {
                    throw new IllegalStateException( e);
                }
            }
        }
    }

    @Override
    public double getFunctionValue() {
        // The energy is the sum of each flexible molecule's own function value, every explicit
        // constraint energy and the weighted overlap of all pairs; rigid molecules contribute only
        // through constraints and overlap.
        double energyT = 0;
        for (AlignmentMolecule mol : molecules) {
            if (!mol.isRigid()) {
                energyT += ((FlexibleMolecule) mol).functionValue();
            }
        }
        if (constraints != null) {
            for (AlignmentConstraint cons : constraints) {
                energyT += cons.getEnergy();
            }
        }

        try {
            energyT += totalWeightedOverlap();
        } catch (AlignmentException e) {
            throw new IllegalStateException( e);
        }
        return energyT;
    }


    public double[] getFunctionGradient() {
        if (visualizer != null) {
            visualizer.showSteps();
        }
        // Each gradient evaluation counts as one step; the base isCancelled compares this count
        // with the step limit and skips the convergence test until the count exceeds 1.
        stepCount++;
        try {
            // The array is zeroed and then accumulated. Each overlap may return a different array,
            // and that array replaces the field.
            Arrays.fill(gradient, 0.0);
            for (AlignmentMolecule mol : molecules) {
                mol.computeGradient(gradient, constraints);
            }
            if (overlaps != null) {
                if (overlaps.length == 1) {
                    gradient = overlaps[0].gradient( gradient);
                } else {
                    for (VolumeOverlap overlap : overlaps) {
                        gradient = overlap.gradient( gradient);
                    }
                }
            }
        } catch (AlignmentException e) {
            throw new IllegalStateException( e);
        }
        checkGradient();
        return gradient;
    }

    @Override
    public boolean setVariables(double[] r) {
        checkSmallStep();
        // Outside numeric differentiation, an outer step (no inner steps yet) refreshes each
        // movable molecule and stores its values in coordinateBuffer, while inner steps refresh
        // the molecule coordinates and reapply the buffered values.
        if (!inNumericDerivate && optimization != null) {
            if (optimization.getNumberOfInnerSteps() == 0) {
                for (AlignmentMolecule mol : molecules) {
                    if (mol.isEnableTranslateAndRotate()) {
                        mol.crdSafeRefresh();
                        coordinateBuffer = mol.getVariables( coordinateBuffer);
                    }
                }
            } else {
                for (AlignmentMolecule mol : molecules) {
                    if (mol.isEnableTranslateAndRotate()) {
                        mol.crdMolRefresh();
                        mol.setVariableValues( coordinateBuffer);
                    }
                }
            }
        }
        // Molecules read their slots from the variables field, which numericDerivate edits in
        // place before calling here.
        for (AlignmentMolecule mol : molecules) {
            mol.setVariables( variables);
        }
        updateModel();
        // Recentering happens only on outer steps, and only once stepCount exceeds
        // smallStepCountLimit. A rigid molecule that moves more than 0.01 is an error, and any
        // molecule that moves more than centerDisplacementLimit (default 2) sets centerDisplaced.
        if (!inNumericDerivate && optimization != null && optimization.getNumberOfInnerSteps() == 0) {
            if (stepCount > smallStepCountLimit) {
                for (AlignmentMolecule mol : molecules) {
                    final double displacement = mol.recenter();
                    if (mol.isRigid() && displacement > .01) {
                        throw new IllegalStateException("Center displacement for rigid mol!!!!");
                    }
                    if (displacement > centerDisplacementLimit) {
                        centerDisplaced = true;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Casts every molecule's nodes to NodeSum and passes the flag to each.
     */
    public void bigSoft(boolean molbig) {
        for (int i = 0; i < molecules.size(); i++) {
            ((NodeSum) molecules.get(i).nodes).bigSoft(molbig);
        }
    }

    private void checkSmallStep() {
        // A limit of -1 disables small-step counting. A step counts only when every degree of
        // freedom of every molecule reports a small step; any other step starts the count anew.
        if (smallStepCountLimit == -1) {
            return;
        }
        for (AlignmentMolecule mol : molecules) {
            mol.update();
            for (Iterator<DegreeOfFeedom> it = mol.getDofIterator(); it.hasNext(); ) {
                final DegreeOfFeedom dof = it.next();
                if (!dof.isSmallStep( variables)) {
                    mol.update();
                    smallStepCount = 0;
                    return;
                }
            }
            mol.update();
        }
        smallStepCount++;
    }

    /**
     * Each molecule writes its values into its own slots of the shared array, so the returned
     * array holds every molecule's values.
     */
    @Override
    public double[] getVariables() {
        for (AlignmentMolecule mol : molecules) {
            variables = mol.getVariables( variables);
        }
        return variables;
    }

    /**
     * Returns zero when no overlaps were built.
     */
    private double totalWeightedOverlap() throws AlignmentException {
        double overlapT = 0;
        if (overlaps != null) {
            if (overlaps.length == 1) {
                overlapT = overlaps[0].getWeightedOverlap();
            } else {
                for (VolumeOverlap overlap : overlaps) {
                    overlapT += overlap.getWeightedOverlap();
                }
            }
        }
        return overlapT;
    }

    @Override
    public void fillStatus() {
        // The constraint score sums the wish energies of the flexible molecules and the energy of
        // every explicit constraint; the volume score is the same weighted overlap used in the
        // function value.
        double energy_constraintT = 0;
        for (AlignmentMolecule mol : molecules) {
            if (!mol.isRigid()) {
                final List wishes = ((FlexibleMolecule) mol).getWishes();
                if (wishes != null) {
                    for (Object wish : wishes) {
                        energy_constraintT += ((MolecularConstraint) wish).getEnergy();
                    }
                }
                ((FlexibleMolecule) mol).fillWarningInfo();
            }
        }
        if (constraints != null) {
            for (AlignmentConstraint cons : constraints) {
                energy_constraintT += cons.getEnergy();
            }
        }
        status.setConstraintScore( energy_constraintT);
        try {
            status.setVolumeScore(totalWeightedOverlap());
        } catch (AlignmentException e) {
            throw new IllegalStateException( e);
        }
    }

    @Override
    public boolean isCancelled() {
        // These checks return before the base method runs, so on such a stop the progress bar is
        // not advanced and the step count is not stored. Example: with a limit of 5, the run stops
        // when the count reaches 6.
        if (centerDisplaced) {
            return true;
        }
        if ((smallStepCountLimit > -1 && smallStepCount > smallStepCountLimit)) {
            return true;
        }
        return super.isCancelled();
    }

    public boolean isCenterDisplacement() {
        return centerDisplaced;
    }

    public void setCenterDisplacementLimit(double d) {
        centerDisplacementLimit = d;
    }

    @Override
    public ChangeCorrector getChangeCorrector() {
        return new ChangeCorrector() {
            public double[] correct(final double[] changeR) {
                // Each angle change is wrapped so the shorter way round is taken; for example 4.71
                // becomes 4.71 - 6.28 = -1.57.
                for (AlignmentMolecule mol : molecules) {
                    mol.update();
                    for (Iterator<DegreeOfFeedom> it = mol.getDofIterator(); it.hasNext(); ) {
                        DegreeOfFeedom dof = it.next();
                        // angle-type degrees of freedom are wrapped into [-PI, PI]
                        if (dof instanceof Dihedral || dof instanceof EulerRotate) {
                            changeR[dof.getPosition()] = angleDiff(changeR[dof.getPosition()]);
                        }
                    }
                }
                return changeR;
            }
        };
    }

    public void setSmallStepCountLimit(int limit) {
        smallStepCountLimit = limit;
    }

    /**
     * Updates each molecule and then calls crdSafeRefresh, the same refresh that setVariables
     * performs on outer steps.
     */
    void prepareMolecules() throws AlignmentException {
        for (AlignmentMolecule mol : molecules) {
            mol.update();
            mol.crdSafeRefresh();
        }
    }
}
