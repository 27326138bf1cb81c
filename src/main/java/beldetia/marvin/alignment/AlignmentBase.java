package beldetia.marvin.alignment;

import beldetia.common.util.MProgressMonitor;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.struc.Molecule;

import com.google.common.base.Throwables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds the molecules, the inter- and intra-molecular constraints and the optimization settings
 * shared by the alignment runs; it is also the license check point for "3D Alignment".
 */
class AlignmentBase implements Licensable {
        /// MoleculeFactory
    AlignmentMoleculeFactory factory;
    /// all inter molecule constraints
    List<AlignmentConstraint> constraints;
    /// put all molecules in
    List<AlignmentMolecule> molecules;
    /// intra molecular constraints
    List<IntraMolDistanceConstraint> intraMolConstraints;
    /// helps visualization
    Visualizer visualizer;    
    /// the optimization function wich uses all the info to compute the gradient
    Function function;
    /// optimization iteration limit
    int stepLimit = -1;
    /// optimization time limit
    int timeLimit = -1;
    /// max Gradient
    double maxGradLimit = 0.0d;

    MProgressMonitor progressMonitor = null;
    
    double convergenceLimit = 1d;
    
    private String licenseEnvironment = "";

    boolean optionFlag = false;

    private static Logger logger = Logger.getLogger(AlignmentBase.class.getName());

    AlignmentBase() {
        constraints = new ArrayList<AlignmentConstraint>();
        intraMolConstraints = new ArrayList<IntraMolDistanceConstraint>();
        molecules = new ArrayList<AlignmentMolecule>();
        factory = new AlignmentMoleculeFactory();
    }

    //                                                       0 1 2 3 4 5 6 7 8 9
    final static private int[] DEFAULT_CONFCOUNTS = {1, 2, 2, 3, 4, 4, 5, 5, 6, 6, 7};

    /**
     * calculates the confence count for the molecules added based on the R bonds
     * @return
     */
    int getConformerCount() {
        int rbondcount = 0;
        for (AlignmentMolecule m : molecules) {
            if (!m.isRigid())
                rbondcount += ((FlexibleMolecule) m).getRotBondCount();
        }
        // Sums rotatable bonds over all flexible molecules and looks up the conformer count,
        // clamping at the last entry: 12 rotatable bonds gives 7, 3 gives 3, and all-rigid input
        // gives 1.
        if (rbondcount >= DEFAULT_CONFCOUNTS.length) {
            return DEFAULT_CONFCOUNTS[DEFAULT_CONFCOUNTS.length - 1];
        } else {
            return DEFAULT_CONFCOUNTS[rbondcount];
        }
    }

    /**
     * used to determine scoring parameters
     * sets color type
     * sets generateDistanceRanges
     * sets shape type
     * sets proximity type
     * sets shape descriptor type
     *
     * @param properties
     */
    public void setProperty(AlignmentProperties properties) {
        factory.setColor(properties.getColor());
        factory.setGenerateDistanceRanges(properties.isDistancerangeSet());
        factory.setNodeType(properties.getNodeType());
        factory.setProximityType(properties.getProximityType());
        factory.setShapeDescriptorPoints(properties.getShapeDescriptorPoints());
        factory.setNotSpecCase(properties.getNotSpec());
    }

    /**
     * get Max Grad Lmit
     * @return
     */
    public double getMaxGradLimit() {
        return maxGradLimit;
    }

    /**
     * gets NodeType
     * @return
     */
    public AlignmentProperties.NodeType getNodeType() {
        return factory.getNodeType();
    }

    /**
     * gets the Color scheme
     * @return
     */
    public NodeColor getNodeColor() {
        return factory.getColor();
    }

    /**
     * DEPRECATED, USE ONLY BCS BACKWARD COMPATIBILITY
     * DOESNT DO ANYTHING
     * @param aromatize
     */
    @Deprecated
    public void setAromatize(boolean aromatize) {
    }

    /**
     * DEPRECATED, USE ONLY BCS BACKWARD COMPATIBILITY
     * DOESNT DO ANYTHING
     * @param dehidrogenize
     */
    @Deprecated
    public void setDehidrogenize(boolean dehidrogenize) {
    }

    /**
     * sets the maximum ring size for Shape descriptor nodes
     * if there are flexible rings in the molecule and the ring size is rss.length bigger then
     * flexiblerings are taken to atomic nodes.
     * @param flexibleRingSize
     */
    public void setFlexibleRingSize(int flexibleRingSize) {
        factory.setFlexibleRingSize(flexibleRingSize);
    }

    /**
     * if there are flexible rings in the molecule then the nuber of the rotatable bonds in the ring, if more than this then
     * use atom nodes
     * @param rotatableBondCount
     */
    public void setFlexibleRingRotatableBondCount(int rotatableBondCount) {
        factory.setFlexibleRingRotatableBondCount(rotatableBondCount);
    }

    /**
     * adds this alignment molecule
     * @param m
     */
    void addAlignmentMolecule(AlignmentMolecule m) {
        molecules.add(m);
    }
    /**
     * Adds the molecule into the alignment existing molecule set.
     * flags for align as is and lock node generation
     * @param m
     * @param lockNodeGeneration
     * @param alignAsIs
     * @throws alignmentexception generation molecules can throw this
     */
    void addMolecule(Molecule m, boolean lockNodeGeneration, boolean alignAsIs) throws AlignmentException {
        // The new molecule's id is the list size before the add, so ids match list indexes as long
        // as molecules are only appended here.
        molecules.add(factory.generate(molecules.size(), m, alignAsIs, lockNodeGeneration));
    }

    /**
     * gets the mols
     * @return
     */
    public Collection<AlignmentMolecule> getMolecules() {
        return molecules;
    }

    /**
     * freezes or unfreezes the bonds of the flexible molecules
     * @param frozen
     */
    void freezeBonds(boolean frozen) {
        // Freezing must happen after a function was set, because removeAllMolecules clears it;
        // proximity constraints are switched off together with the frozen bonds.
        if (function == null) throw new IllegalStateException("Function cannot be null here!!");
        for (AlignmentMolecule m : molecules) {
            if (!m.isRigid()) {
                FlexibleMolecule fm = (FlexibleMolecule) m;
                fm.freezeAllBonds(frozen);
                fm.setEnableProximityConstraints(!frozen);
            }
        }
    }

    /**
     * create an intra-molecular distance constraint object
     *
     * @param idP1          point1 id.
     * @param idP2          point2 id.
     * @param targetdistance target distance
     * @param weight         Weigth
     * @param tolerance      tolerance
     * @param type           PotentialType BOWL or QUADRATIC
     * @throws alignmentexception Exceptions
     */
    void addIntraMolDistanceConstraint(int idP1, int idP2, double targetdistance, double weight, double tolerance, PotentialType type) throws AlignmentException {
        if (idP1 == idP2)
            throw new AlignmentException("The two endpoint IDs are equal.");

        // A pair is a duplicate in either order, so (3,5) and (5,3) are the same constraint.
        for (IntraMolDistanceConstraint constraint : this.intraMolConstraints) {
            if ((constraint.getP1ID() == idP1 && constraint.getP2ID() == idP2) || (constraint.getP1ID() == idP2 && constraint.getP2ID() == idP1))
                throw new AlignmentException("Internal distance with this pointID was found. " + idP1 + " " + idP2);
        }
        // A type other than QUADRATIC or BOWL leaves the potential null and the constraint is
        // still added.
        PotentialFunction function = null;
        if (type == PotentialType.QUADRATIC) {
            function = new QuadraticPotential(targetdistance, weight, tolerance);
        }
        if (type == PotentialType.BOWL) {
            // The bowl potential takes half of the target distance, so a target of 4.0 is passed
            // as 2.0.
            function = new InternalBowlPotential(targetdistance / 2, tolerance, weight);
        }
        this.intraMolConstraints.add(new IntraMolDistanceConstraint(idP1, idP2, function));
    }

    /**
     * gets aligned molecules and returns them as fragments
     * @return
     */
    Molecule getAlignedMoleculesAsFragments() {
        // Throws if no molecule was added; the first molecule is cloned so the fuse calls do not
        // change its aligned molecule.
        Molecule m1 = getMoleculeWithAlignedCoordinates(0).cloneMolecule();
        for (int i = 1; i < molecules.size(); i++) {
            m1.fuse(getMoleculeWithAlignedCoordinates(i));
        }
        return m1;
    }

    /**
     * gets aligned coordinates
     * @param i
     * @return
     */
    Molecule getMoleculeWithAlignedCoordinates(int i) {
        return molecules.get(i).getCurrentMolecule();
    }

    /**
     * gets coordinates return double[atomid][x,y,z] do not copy coords
     * @param nodeCrd nodecoords
     * @param molecules: molecule set
     * @return //double[atomid][x,y,z] do not copy coords
     */
    static double[][] getCrd(boolean nodeCrd, ArrayList<AlignmentMolecule> molecules) {
        int i = 0;
        for (AlignmentMolecule m : molecules) {
            if (nodeCrd) {
                // The first pass only sizes the result, counting nodes or atoms per molecule the
                // same way the second pass does.
                i += m.nodes.size();
            } else {
                i += m.getAtomCount();
            }
        }
        double[][] result = new double[i][];

        i = 0;
        for (AlignmentMolecule m : molecules) {
            int atc = m.getAtomCount();
            if (nodeCrd) atc = m.nodes.size();

            for (int j = 0; j < atc; j++) {
                // Atom mode still reads from the node list, so it relies on each molecule having
                // at least as many nodes as atoms; the rows are the node arrays themselves, not
                // copies.
                result[i++] = m.nodes.get(j).getCrd();
            }
        }
        return result;
    }

    /**
     * add point map
     * @param molId: molecule ide
     * @param atomSeqNo: atom sequence
     * @param pointId: theoritical
     * @throws alignmentexception when cannot map
     */
    void addPointMap(int molId, int atomSeqNo, int pointId) throws AlignmentException {
        if (molecules.size() <= molId) throw new AlignmentException("First define molecule, than add map.");
        AlignmentMolecule m = molecules.get(molId);
        if (!(atomSeqNo >= 0 && atomSeqNo < m.getNodeCount())) {
            throw new AlignmentException("Atom sequence number is not valid for this molecule.");
        }
        boolean mapped = false;

        // Every intra-molecular constraint gets a chance to map, so one point id can be mapped on
        // several constraints; failure only when none accepted it.
        for (IntraMolDistanceConstraint constraint : intraMolConstraints) {
            if (constraint.tryToMap((ShapeElementAtomic) m.getNode(atomSeqNo), pointId)) {
                mapped = true;
            }
        }
        if (!mapped) throw new AlignmentException("This pointID was not found ");

    }

    /**
     * removes all molecules
     */
    void removeAllMolecules() {
        // Intra-molecular constraints are reset, not cleared, so they can be mapped again on the
        // next molecule set; the function is dropped because it referred to the removed molecules.
        molecules.clear();
        constraints.clear();
        resetIntraMolConstraints();
        function = null;
    }

    /**
     * Removes the given constraint from the alignment.
     * @param constraint to remove
     * @return true if a 1 constraint was removed, false oterwise
     */
    boolean removeConstraint(Constraint constraint) {
        // At most one match is expected over both lists together; a second equal entry is an
        // inconsistent state and throws.
        boolean found = false;
        if (constraint instanceof AlignmentConstraint) {
            for (int i = 0; i < constraints.size(); i++) {
                AlignmentConstraint existing = constraints.get(i);
                if (existing.equals(constraint)) {
                    if (found) {
                        System.err.println(existing);
                        System.err.println(constraint);
                        throw new IllegalStateException("bug");
                    }
                    // After removal the loop continues from the next index, which skips the
                    // element that moved into slot i; the duplicate check may therefore miss an
                    // adjacent copy.
                    constraints.remove(i);
                    found = true;
                }
            }
        }
        if (constraint instanceof MolecularConstraint) {
            for (int i = 0; i < intraMolConstraints.size(); i++) {
                if (intraMolConstraints.get(i).equals(constraint)) {
                    if (found) throw new IllegalStateException("bug");
                    intraMolConstraints.remove(i);
                    found = true;
                }
            }
        }
        return found;
    }

    /**
     * gets the molecule coordinates
     * @param id
     * @return
     */
    double[][] getMoleculeCoordinates(int id) {
        for (AlignmentMolecule m : molecules) {
            if (m.getMolID() == id) {
                return m.getMolCrd();
            }
        }
        return null;
    }

    /**
     * gets the weighted rmsd
     * @return
     */
    double getWeightedRmsd() {
        // Weighted mean of squared deviations over both constraint lists, then the root: distances
        // squared 1 and 4 with weights 1 and 3 give sqrt(13/4) about 1.80. With no constraints or
        // zero total weight the division yields NaN or infinity.
        double result = 0;
        double weight = 0;
        for (AlignmentConstraint constraint : constraints) {
            result += constraint.getDistSQ() * constraint.getWeight();
            weight += constraint.getWeight();
        }
        for (IntraMolDistanceConstraint constraint : intraMolConstraints) {
            double weight2 = constraint.potential.getWeight();
            result += constraint.getMSDComponent() * weight2;
            weight += weight2;
        }
        result /= weight;
        return Math.sqrt(result);
    }

    /**
     * noitifies the constraints to compute the matchings
     */
    void countMatchableConstraints() {
        // The counts are only computed locally and are not stored or returned.
        int less = 0, all = 0;
        for (AlignmentConstraint constraint : constraints) {
            if (constraint instanceof Matchable) {
                Matchable m = (Matchable) constraint;
                all++;
                if (!m.isMatch()) less++;
            }
        }
    }

    /**
     * adds Aligment constraint
     * @param molId1
     * @param atomSeqNo1
     * @param molId2
     * @param atomSeqNo2
     * @param weight
     * @param tolerance
     * @param type
     * @param matchType status matchtype ->NONE for extras
     * @throws alignmentexception
     */
    void addAlignmentConstraint(int molId1, int atomSeqNo1, int molId2, int atomSeqNo2, double weight, double tolerance, PotentialType type, int matchType) throws AlignmentException {
        if (molId1 == molId2) {
            throw new AlignmentException("MolIDs cannot be the same.");
        }
        // Ids are checked as list indexes, which matches the ids assigned by addMolecule.
        if (molecules.size() <= molId1) throw new AlignmentException("No molecule is added. MolID: " + molId1);
        if (molecules.size() <= molId2) throw new AlignmentException("No molecule is added. MolID: " + molId2);
        if (!(atomSeqNo1 >= 0 && atomSeqNo1 < molecules.get(molId1).getNodeCount())) {
            throw new AlignmentException("Atom sequence number is not valid for this molecule.");
        }
        if (!(atomSeqNo2 >= 0 && atomSeqNo2 < molecules.get(molId2).getNodeCount())) {
            throw new AlignmentException("Atom sequence number is not valid for this molecule.");
        }
        ShapeElementNode point1 = (ShapeElementNode) molecules.get(molId1).getNode(atomSeqNo1);
        ShapeElementNode point2 = (ShapeElementNode) molecules.get(molId2).getNode(atomSeqNo2);
        AlignmentConstraint constraint = new AlignmentConstraint(point1, point2, weight, tolerance, type);
        // The status decides whether the constraint takes part: DISABLED_GAUSS gives it zero
        // energy and gradient.
        constraint.setStatus(matchType);
        constraints.add(constraint);

    }

    /**
     * adds a constraint
     * @param constraint
     */
    void addConstraint(AlignmentConstraint constraint) {
        constraints.add(constraint);

    }

    /**
     * adds internal distance constraints
     * @throws alignmentexception
     */
    void addIntraMolConstraintsToMolecules() throws AlignmentException {

        for (IntraMolDistanceConstraint constraint : intraMolConstraints) {
            // Every intra-molecular constraint must be mapped by addPointMap before this step,
            // otherwise it throws; rigid molecules ignore them.
            if (constraint.isAssigned()) {
                AlignmentMolecule m = molecules.get(constraint.getMolID());
                if (m.isRigid()) continue;
                ((FlexibleMolecule) m).addIntraMolConstr(constraint);
            } else {
                throw new AlignmentException("MolecularConstraint was not mapped ");
            }
        }
    }

    /**
     * just to check the license
     * @throws licenseexception
     */
    final void checkLicense2() throws LicenseException {
        LicenseHandler.getInstance().checkLicense("3D Alignment", licenseEnvironment);
    }

    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("3D Alignment", licenseEnvironment);
    }

    public void setLicenseEnvironment(String licenseEnvironment) {
        this.licenseEnvironment = licenseEnvironment;
    }

    /**
     * optimization
     */
    void optimize() throws AlignmentException {
        // A cancelled run skips the optimization and leaves the status unfilled.
        if (progressMonitor != null && progressMonitor.isCanceled()) return;
        // The function must be set before optimize is called; initialize runs before the
        // visualizer sees the molecules.
        function.initialize();

        if (this.visualizer != null) {
            this.function.setVisualizer(this.visualizer);
            this.visualizer.init(molecules, constraints);
        }

        // With no variables the optimizer is not run, but the status is still filled.
        if (this.function.variables.length > 0) {
            try {
                GradientOptimization gr = new GradientOptimization(this.function);
                gr.setGradientRMSLimit(convergenceLimit);
                // Caps each step component at pi/2, a quarter turn for angle variables.
                gr.setMaxStepComponent(Math.PI / 2);
                this.function.setGr(gr);
                gr.run();
                // Non-convergence after a cancel is not reported; outside debug mode it only marks
                // the status and logs.
                if (!this.function.isCancelled() && !gr.isOptimizationConverged()) {
                    this.function.getStatusOpt().setConverged(false);
                    if (Alignment.debug)
                        throw new AssertionError("Optimization was not converged.");
                    else {
                        if (logger.isLoggable(Level.INFO)) {
                            logger.log(Level.INFO, "Optimization was not converged.");
                        }
                    }
                }
            } catch (Exception e) {
                // Outside debug mode an optimizer failure is logged and swallowed, so callers see
                // the run as finished and must read the status.
                if (Alignment.debug) throw new AssertionError(e);
                if (logger.isLoggable(Level.INFO)) {
                    logger.log(Level.INFO, Throwables.getStackTraceAsString(e));
                }
            }
        }
        this.function.fillStatus();

    }

    /**
     * reset intra mol constraints
     */
    void resetIntraMolConstraints() {
        // Constraints are reset and detached from the molecules but kept in the list, unlike
        // removeAllConstraints which drops them.
        ListIterator<IntraMolDistanceConstraint> iter = intraMolConstraints.listIterator();
        while (iter.hasNext()) {
            IntraMolDistanceConstraint c = iter.next();
            c.reset();
        }
        for (AlignmentMolecule m : molecules) {
            if (m.isRigid()) continue;
            ((FlexibleMolecule) m).removeAllIntraMolConstr();
        }
    }


    /**
     * update molecule state
     */
    void updateMoleculeState() {
        for (AlignmentMolecule m : molecules) {
            m.update();
        }
    }

    /**
     * remove all constraints
     */
    void removeAllConstraints() {
        intraMolConstraints.clear();
        constraints.clear();
        for (AlignmentMolecule m : molecules) {
            if (m.isRigid()) continue;
            ((FlexibleMolecule) m).removeAllIntraMolConstr();
        }
    }

    /**
     * sets visualizer
     * @param visualizer
     */
    void setVisualizer(Visualizer visualizer) {
        this.visualizer = visualizer;
    }

    /**
     * gets status 2
     * @return
     */
    Status getStatus2() {
        return this.function.getStatusOpt();
    }

    /**
     * gets molecule 2
     * @param mid
     * @return
     */
    AlignmentMolecule getMolecule(int mid) {
        return molecules.get(mid);
    }

    /**
     * gets step limit
     * @return
     */
    public int getStepLimit() {
        return stepLimit;
    }
    /**
     * set step limit
     * @param stepLimit
     */
    public void setStepLimit(int stepLimit) {
        this.stepLimit = stepLimit;
    }
    /**
     * gets TimeLimit
     * @return
     */
    public int getTimeLimit() {
        return timeLimit;
    }

    /**
     * sets the nodetype
     * @param nodeType
     */
    public void setNodeType(AlignmentProperties.NodeType nodeType) {
        this.factory.setNodeType(nodeType);
    }

    /**
     * sets time limit
     * @param timeLimit
     */
    public void setTimeLimit(int timeLimit) {
        this.timeLimit = timeLimit;
    }

    /**
     * randomizes dihedral
     */
    void randomizeDihedrals() {
        // A fresh unseeded Random per call, so repeated runs give different starting dihedrals.
        Random r = new Random();
        for (AlignmentMolecule m : molecules) {
            if (m.isRigid()) continue;
            FlexibleMolecule fm = (FlexibleMolecule) m;
            fm.randomizeDihedrals(r);
        }
        if (visualizer != null) {
            this.visualizer.showSteps();
        }
    }

    /**
     * gets the MoleculeStatus for moleculefactory
     * @param molidx
     * @return
     */
    StatusMol getMoleculeStatus(int molidx) {
        return this.molecules.get(molidx).getStatus();
    }

    /**
     * set PorgressMonitor
     * @param progressMonitor
     */
    public void setProgressMonitor(MProgressMonitor progressMonitor) {
        this.progressMonitor = progressMonitor;
    }

    /**
     * sets the progress to its maximum
     */
    void setProgressComplete() {
        // Moves progress straight to its maximum, for example on an early finish.
        if (progressMonitor != null)
            progressMonitor.setProgressValue(progressMonitor.getMaximum());
    }
    /**
     * sets convergence limit
     * @param convergenceLimit
     */
    void setConvergenceLimit(double convergenceLimit) {
        this.convergenceLimit = convergenceLimit;
    }
    /**
     * sets proximity
     * @param proximity
     */
    public void setProximity(AlignmentProperties.ProximityPotentialType proximity) {
        factory.setProximityType(proximity);
    }
}
