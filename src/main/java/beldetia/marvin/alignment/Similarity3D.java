/*
 * Scores and aligns a query molecule against a target in 3D by pairing shape nodes of matching
 * type whose distance ranges agree. Each similarity call first narrows the query nodes to those
 * with type-compatible target nodes and ranks their candidates by histogram Tanimoto. A
 * backtracking search then assigns target nodes, or a joker meaning "unmatched", to each kept
 * query node, pruning with distance-range overlap and triangle-inequality checks. Every accepted
 * assignment is turned into pairwise constraints and fitted, and only the highest-histogram fits
 * are kept. Unless fast mode is on, those survivors are refitted, shape-overlap optimized and
 * compared, and the winner's coordinates are saved for the getters.
 */
package beldetia.marvin.alignment;

import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Computes the 3D similarity between two molecules using a
 * backtracking algorithm.
 */
public class Similarity3D implements Licensable {
    /**
     * Holds the query as molecule 0 and the current target as molecule 1, plus the active
     * constraint list and optimizer function shared by the fitting steps.
     */
    private final AlignmentBase alignmentBase;
    private final QuaternionAlign quaternionAlign;
    private final AlignmentMolecule queryMolecule;
    private AlignmentMolecule targetMolecule;
    private final SelectedQueryNode[] selectedQueryNodes;
    private final NodeColor nodeColors;
    private final DistanceRangeStore queryRangeStore;
    private DistanceRangeStore targetRangeStore;
    /**
     * Indexed by target node; holds the backtracking position that has booked that node, or -1
     * while it is free, so no target node is matched twice.
     */
    private int[] targetAssignment;
    /**
     * Lowest number of non-joker positions an assignment may have; similarity recomputes it for
     * each target and may lower it on retries.
     */
    private int minMatchedNodes = 3;
    /**
     * Scratch outputs for DistanceRange.section, overwritten on every check and not meaningful
     * between calls.
     */
    private final DistanceRange overlapRangeA;
    private final DistanceRange overlapRangeB;
    private final DistanceRange overlapRangeC;
    /**
     * Query nodes kept for the current target, in the order the backtracking positions use them.
     */
    private SelectedQueryNode[] selectedNodes;
    private Backtracking backtracking;
    private static final double NOPROXY_RMSD_LIMIT = 0.2;
    private static final double PROXY_RMSD_LIMIT = 0.7;
    private static final double GRADIENT_LIMIT_FOR_PAIRED = 0.1;
    private static final double GRADIENT_LIMIT_FOR_SHAPE = 1.0;
    private static final boolean USE_ALIGN_IN_BACKTRACK = false;
    private static final boolean USE_PROXIMITY = false;
    private static final boolean SHOW = false;
    private static final boolean OPTIMIZE_TANIMOTO = false;
    private FunctionMoreMols moreMolsFunction;
    private boolean queryRigid = false;
    private boolean fragmentMode = true;
    private boolean includeHydrogens = false;
    /**
     * Best fitted candidate matchings, filled by recordPairResult; only the first pairResultCount
     * entries are valid.
     */
    private PairResult[] pairResults;
    private int pairResultSizeLimit = 4;
    private int pairResultCount = 0;
    /**
     * Index of the stored pair result with the lowest histogram value, which is the one evicted
     * when the store is full.
     */
    private int weakestPairIndex = 0;
    private int stepIndex = 0;
    /**
     * Pair result chosen by the last similarity call, or -1 before any choice; the
     * aligned-structure getters read it.
     */
    private int bestPairResultIndex = -1;
    /**
     * Highest histogram value over all stored pair results, or -1 when none was scored.
     */
    private double bestHistogram = 0;
    private long backtrackTimeMillis = 0;
    private String licenseEnvironment = "";
    private boolean fastMode = false;

    /**
     * Throws LicenseException when the feature is not licensed in the configured environment;
     * similarity calls it first.
     */
    private void checkLicense3() throws LicenseException {
        LicenseHandler.getInstance().checkLicense("3D Alignment",
                                                  this.licenseEnvironment);
    }

    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("3D Alignment",
                                                  this.licenseEnvironment);
    }

    public void setLicenseEnvironment(String licenseEnvironment) {
        this.licenseEnvironment = licenseEnvironment;
    }

    /**
     * If set to true, the query target structures will NOT be aligned after
     * finding overlapping distance range pairs.
     */
    public void setFastMode(boolean fastMode) {
        this.fastMode = fastMode;
    }
    
    /**
     * How many query-target graph maps are saved which are retried with quaternion align. 
     * The default value is 4.
     */
    public void setPairResultArraySizeLimit(int sizeLimit) {
        // Takes effect on the next similarity call, which sizes the pair-result array from it; a
        // value of zero or less leaves no room for any pair result.
        this.pairResultSizeLimit = sizeLimit;
    }

    /**
     * Pairs a target node index into targetRangeStore's node array with its histogram similarity
     * to the owning query node.
     */
    private static class TargetSimilarity {
        private final int target;
        private double similarity;

        TargetSimilarity(int target) {
            this.target = target;
        }

        public double getSimilarity() {
            return similarity;
        }

        public void setSimilarity(double similarity) {

            this.similarity = similarity;
        }

        public int getTarget() {
            return target;
        }
    }

    /**
     * One query node together with its type-compatible target candidates; for a node with n
     * candidates the search values 0 to n-1 select a candidate and value n is the joker.
     */
    private class SelectedQueryNode {
        /**
         * Counts compatible targets during selectQueryNodes' first pass, then is reset by
         * allocateTargets and reused as the fill index, so after filling it equals targets.length.
         */
        int count = 0;
        int queryIndex;
        private TargetSimilarity[] targets;

        SelectedQueryNode(int queryIndex) {
            this.queryIndex = queryIndex;
        }

        //This is in real graph index!!!
        int getTargetAt(int i) {
            return targets[i].getTarget();
        }

        void resetCount() {
            count = 0;
        }

        void incrementCount() {
            ++count;
        }

        public int getCount() {
            return count;
        }

        /**
         * Sizes the array to the counted number of candidates, so the same type test must be
         * applied when add is later called.
         */
        void allocateTargets() {
            targets = new TargetSimilarity[count];
            count = 0;
        }

        /**
         * Returns false instead of overflowing when more targets are added than were counted.
         */
        public boolean add(int targetIndex) {
            if (count >= targets.length) {
                return false;
            }
            targets[count++] = new TargetSimilarity(targetIndex);
            return true;
        }

        /**
         * Uses the shared coloring scheme so a target node counts as compatible when it has the
         * same type, or when both nodes are shape-labelled.
         */
        public boolean isTypeEquals(ShapeElementNode targetNode) {
            ShapeElementNode queryNode = getQueryShapeNode();

            return nodeColors.isSameTypeOrBothShapeLabelled(targetNode.getType(),
                                           queryNode.getType());
        }

        ShapeElementNode getQueryShapeNode() {
            return queryRangeStore.getNodes()[queryIndex];
        }

        ShapeElementNode getTargetShapeNode(int i) {
            return targetRangeStore.getNodes()[targets[i].getTarget()];
        }

        /**
         * A joker index scores 0, so unmatched positions add nothing to sumHistogramScores.
         */
        public double getHistogramScore(int jokerIndex) {
            if (isJoker(jokerIndex)) {
                return 0;
            }
            return targets[jokerIndex].getSimilarity();
        }

        /**
         * Each candidate's score sums the Tanimoto of every comparable pair of query and target
         * atomic histograms, so a node with several histograms can score above 1.
         */
        public void calcHistogramScores() {
            AtomicHistogram[] queryHistograms =
                    queryRangeStore.getHistograms(queryIndex);
            for (int t1 = 0; t1 < targets.length; ++t1) {
                double sim = 0;
                AtomicHistogram[] targetHistograms =
                        targetRangeStore.getHistograms(getTargetAt(t1));

                for (AtomicHistogram qh: queryHistograms) {
                    for (AtomicHistogram th: targetHistograms) {
                        if (qh.isComaparable(th, nodeColors)) {
                            sim += qh.tanimoto(th);
                        }
                    }
                }
                targets[t1].setSimilarity(sim);
                Arrays.sort(targets, new HistogramComparator());
            }
        }

        private class HistogramComparator implements
                                               Comparator<TargetSimilarity> {
            /**
             * Orders by descending similarity, so higher-scoring candidates come first.
             */
            public int compare(TargetSimilarity ts1, TargetSimilarity ts2) {
                if (ts1.getSimilarity() < ts2.getSimilarity())
                    return 1;
                if (ts1.getSimilarity() > ts2.getSimilarity())
                    return -1;

                return 0;
            }
        }

        /**
         * Any index at or beyond the number of candidates is the joker value.
         */
        public boolean isJoker(int i) {
            return (targets.length <= i);
        }

        @Override
        public String toString() {
            DecimalFormat df = new DecimalFormat("0.00");
            int qi = queryMolecule.getNodeIndex(getQueryShapeNode(),
                                                includeHydrogens);
            String result = "{ " + qi + " } ";
            for (int i = 0; i < getCount(); ++i) {
                int ti = targetMolecule.getNodeIndex(getTargetShapeNode(i),
                        includeHydrogens);
                String ss = "";
                if (getTargetShapeNode(i) instanceof ShapeElementRingCenter) ss = "R";
                result += ti + ss + "[" + df.format(getHistogramScore(i)) + "]" + " ";
            }
            return result;
        }
    }

    /**
     * Sums the histogram scores of positions 0 to the current position; for example, scores 1.2, a
     * joker and 0.8 give 2.0.
     */
    private double sumHistogramScores() {
        double sum = 0;
        for (int i = 0; i <= backtracking.getPos(); ++i) {
            sum += selectedNodes[i].getHistogramScore(backtracking.getValue(i));
        }
        return sum;
    }

    /**
     * After setting the query molecule additional properties (like proximity
     * enabled nodes) can be set/unset.
     */
    public Similarity3D(AlignmentMolecule queryMolecule) throws AlignmentException {
        // The query's variables and DOF iterator are set up once here; later similarity calls
        // reuse them for every target.
        queryMolecule.initVariables(false);
        queryMolecule.createDofIterator();
        this.alignmentBase = new AlignmentBase();
        alignmentBase.setProperty(AlignmentProperties.PAIRED);
        alignmentBase.addAlignmentMolecule(queryMolecule);
        this.quaternionAlign = new QuaternionAlign();
        this.queryMolecule = queryMolecule;

        this.nodeColors = queryMolecule.getColors();

        // A query without a distance range store cannot be searched, so construction fails with
        // its SMILES in the message.
        this.queryRangeStore = queryMolecule.distanceRangeStore();
        if (queryRangeStore == null) {
            throw new AlignmentException("No distance ranges were generated for query. " + queryMolecule.getMoleculeOrig().toFormat("SMILES"));
        }

        // One selection entry per query node; selectQueryNodes resets and refills these entries
        // for each target.
        this.selectedQueryNodes =
                new SelectedQueryNode[queryRangeStore.getNodes().length];

        overlapRangeA = new DistanceRange(nodeColors);
        overlapRangeB = new DistanceRange(nodeColors);
        overlapRangeC = new DistanceRange(nodeColors);

        for (int i = 0; i < selectedQueryNodes.length; ++i) {
            selectedQueryNodes[i] = new SelectedQueryNode(i);
        }

        // Only flexible queries carry proximity-enabled nodes, and the set is applied again
        // through its own setter.
        if(!queryMolecule.isRigid()) {
            FlexibleMolecule queryFlex = (FlexibleMolecule)queryMolecule;
            // reapply the proximity enabled nodes
            queryFlex.setProximityEnabledNodes(queryFlex.getProximityEnabledNodes());
        }
    }

    /**
     * No effect on a query that is a rigid molecule; otherwise the rigid-path setting is also
     * remembered so fitting and overlap setup do not undo it.
     */
    public void keepQueryRigid(boolean rigid) {
        if(queryMolecule.isRigidMol()) return;
        ((FlexibleMolecule)queryMolecule).setRigidPath(rigid);
        queryRigid = rigid;
    }

    /**
     * Uses two passes over the target nodes: one to count type-compatible targets per query node
     * and drop nodes with none, one to fill exactly sized candidate arrays. If no query node has a
     * compatible target, the result is empty.
     */
    private SelectedQueryNode[] selectQueryNodes() {
        for (SelectedQueryNode qn : selectedQueryNodes) {
            qn.resetCount();
        }
        ShapeElementNode[] targetNodes = targetRangeStore.getNodes();
        for (ShapeElementNode tn : targetNodes) {
            for (SelectedQueryNode qn : selectedQueryNodes) {
                if (qn.isTypeEquals(tn)) {
                    qn.incrementCount();
                }
            }
        }
        SelectedQueryNode[] filteredNode;
        int queryCount = 0;

        for (SelectedQueryNode qn : selectedQueryNodes) {
            if (qn.getCount() > 0) {
                ++queryCount;
            }
        }

        filteredNode = new SelectedQueryNode[queryCount];
        int queryIndex = 0;

        // allocateTargets resets count, so it must run before the filling loop below uses add.
        for (SelectedQueryNode qn : selectedQueryNodes) {
            if (qn.getCount() > 0) {
                filteredNode[queryIndex++] = qn;
                qn.allocateTargets();
            }
        }

        for (SelectedQueryNode qn : filteredNode) {
            for (int j = 0; j < targetNodes.length; ++j) {
                if (qn.isTypeEquals(targetNodes[j]))
                    qn.add(j);
            }
        }

        // Scores are computed only after every kept node holds its full candidate list.
        for (SelectedQueryNode qn : filteredNode) {
            qn.calcHistogramScores();
        }

        return filteredNode;
    }

    /**
     * Brings a molecule back to its starting state (DOF index, coordinates, model) before
     * constraints are rebuilt; flexible molecules also refresh constraints and dihedrals.
     */
    private void prepareMolecule(AlignmentMolecule molecule) {
        molecule.resetDofIndex();
        molecule.crdSafeRefresh();
        molecule.update();
        if(!molecule.isRigid()) {
            FlexibleMolecule flexMolecule = (FlexibleMolecule)molecule;
            flexMolecule.updateConstraints();
            flexMolecule.updateDihedrals();
        }
    }

    /**
     * Turns the current backtracking assignment into one quadratic pair constraint per matched
     * position, linking the query node to its chosen target node with distance limit 1.0 and
     * weight 1.0.
     */
    private void buildConstraints() throws AlignmentException {
        alignmentBase.removeAllConstraints();
        prepareMolecule(queryMolecule);
        prepareMolecule(targetMolecule);

        alignmentBase.resetIntraMolConstraints();

        //iterate through nodes of the histogram drawer not through the jokers
        for (int i = 0; i <= backtracking.getPos(); ++i) {

            // Joker positions have no target node and add no constraint.
            if (selectedNodes[i].targets.length <= backtracking.getValue(i))
                continue;
            //node in target molecule
            ShapeElementNode targetNode = selectedNodes[i].getTargetShapeNode(
                    backtracking.getValue(i));
            //atom in the first molecule
            ShapeElementNode queryNode = selectedNodes[i].getQueryShapeNode();
            double computePairDistanceLimit = 1.0;
            AlignmentConstraint atomsEnergy = new AlignmentConstraint(
                    queryNode, targetNode, computePairDistanceLimit,
                    1.0, PotentialType.QUADRATIC);
            atomsEnergy.setStatus(AlignmentConstraint.ADDED_BY_USER);
            alignmentBase.addConstraint(atomsEnergy);
        }
    }

    /**
     * Same reset as buildConstraints, but installs a stored constraint set so a saved pair result
     * can be refitted later.
     */
    private void applyConstraints(AlignmentConstraint[] constraints) throws AlignmentException {
        alignmentBase.removeAllConstraints();
        prepareMolecule(queryMolecule);
        prepareMolecule(targetMolecule);

        alignmentBase.resetIntraMolConstraints();

        for (AlignmentConstraint cst : constraints) {
            alignmentBase.addConstraint(cst);
        }
    }

    private int fitCount = 0;

    /**
     * Fits the two molecules to the current constraints and reports whether the fit is close
     * enough. Bonds are frozen first, and rigid paths are recomputed from the constraints for
     * molecules that may flex.
     */
    private boolean fitAlignment(boolean proximity) throws AlignmentException {
        if(!queryMolecule.isRigid()) {
            // freeze all bonds
            ((FlexibleMolecule)queryMolecule).freezeAllBonds(true);
        }
        if(!queryMolecule.isRigidMol() && !queryRigid) {
            FlexibleMolecule queryFlex = (FlexibleMolecule)queryMolecule;
            queryFlex.setRigidPath(false);
            queryFlex.updateRigidPath(alignmentBase.constraints);
        }
        if(!targetMolecule.isRigidMol()) {
            FlexibleMolecule targetFlex = (FlexibleMolecule)targetMolecule;
            targetFlex.setRigidPath(false);
            targetFlex.updateRigidPath(alignmentBase.constraints);
        }

        // With both molecules rigid, a closed-form quaternion superposition suffices, followed by
        // an RMSD over the constraint distances.
        if(queryMolecule.isRigid() && targetMolecule.isRigid()) {
            // fast version
            quaternionAlign.align(alignmentBase.constraints, targetMolecule);
            double rmsd = 0;
            for (int i = 0; i < alignmentBase.constraints.size(); i++) {
                rmsd += alignmentBase.constraints.get(i).getDistSQ();
            }
            // For example, two constraints with squared distances 0.01 and 0.03 give sqrt(0.02) ≈
            // 0.141, which passes the 0.2 limit.
            rmsd = Math.sqrt(rmsd / alignmentBase.constraints.size());
            if (rmsd > NOPROXY_RMSD_LIMIT) {
                return false;
            }
        }
        else {
            // Flexible case: the pair is optimized numerically, with a 0.1 gradient limit and 800
            // steps that stay set on alignmentBase for later calls.
            FunctionTwoMolsQuatFit f = new FunctionTwoMolsQuatFit(queryMolecule,
                    targetMolecule, alignmentBase.constraints,
                    alignmentBase.getStepLimit(),
                    alignmentBase.getTimeLimit());
            
            f.setProximity(false);
            f.updateModel();
            f.getVariables();

            alignmentBase.function = f;
            alignmentBase.setConvergenceLimit(GRADIENT_LIMIT_FOR_PAIRED);
            alignmentBase.setStepLimit(800);

            ++fitCount;
            alignmentBase.optimize();
            // The pair fit must reach a weighted RMSD of 0.2 or less before any proximity pass is
            // tried.
            if (alignmentBase.getWeightedRmsd() > NOPROXY_RMSD_LIMIT) {
                return false;
            }

            // An optional second pass turns on proximity terms, with a looser 0.7 limit.
            if (proximity) {
                f.setProximity(true);
                alignmentBase.optimize();
                if (alignmentBase.getWeightedRmsd() > PROXY_RMSD_LIMIT) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Frees every target node booked by the given backtracking position; finding two such bookings
     * breaks the one-target-per-position rule and throws.
     */
    private void releaseTarget(int index) {
        boolean alreadySet = false;
        for (int i = 0; i < targetAssignment.length; ++i) {
            if (targetAssignment[i] == index) {
                targetAssignment[i] = -1;
                if (alreadySet) {
                    throw new UnsupportedOperationException();
                }
                alreadySet = true;
            }
        }

    }

    /**
     * Replaces the optimizer function with a multi-molecule atomic volume-overlap function, with
     * center displacement limited to 2 and gradient limit 1.0. Rigid paths are cleared unless the
     * query was kept rigid.
     */
    private void initOverlapFunction() throws AlignmentException {
        if(!queryMolecule.isRigidMol() && !queryRigid) {
            ((FlexibleMolecule)queryMolecule).setRigidPath(false);
        }
        if(!targetMolecule.isRigidMol()) {
            ((FlexibleMolecule)targetMolecule).setRigidPath(false);
        }
        moreMolsFunction = new FunctionMoreMols(alignmentBase.molecules,
                new ArrayList<>(), alignmentBase.getStepLimit(),
                alignmentBase.getTimeLimit(),
                alignmentBase.getMaxGradLimit());
        moreMolsFunction.setMode(VolumeOverlap.MODE.ATOMIC);
        moreMolsFunction.setCenterDisplacementLimit(2);
        alignmentBase.setConvergenceLimit(GRADIENT_LIMIT_FOR_SHAPE);
        alignmentBase.function = moreMolsFunction;
        moreMolsFunction.resetCounters();
        moreMolsFunction.updateModel();
    }

    /**
     * Drops all pair constraints so only shape overlap drives the optimization. The optimization
     * is repeated while the function reports a center displacement, and the function value is
     * negated so a larger result means more overlap.
     */
    private double computeVolumeOverlap() throws AlignmentException {
        alignmentBase.removeAllConstraints();
        moreMolsFunction.updateModel();
        moreMolsFunction.setMode(VolumeOverlap.MODE.ATOMIC);

        do {
            alignmentBase.optimize();
        } while (moreMolsFunction.isCenterDisplacement());
        return -moreMolsFunction.getFunctionValue();
    }

    /**
     * Switches to full-mode overlap and refreshes ring centers and Gaussian products on both
     * molecules so the overlaps reflect current coordinates.
     */
    private double computeTanimoto() throws AlignmentException {
        moreMolsFunction.setMode(VolumeOverlap.MODE.FULL);
        queryMolecule.updateRingCenters();
        targetMolecule.updateRingCenters();
        NodeSum nodesA = (NodeSum) queryMolecule.nodes;
        NodeSum nodesB = (NodeSum) targetMolecule.nodes;
        nodesA.updateGaussianProducts();
        nodesB.updateGaussianProducts();

        VolumeOverlap fullVo = moreMolsFunction.overlaps[0];
        VolumeOverlap foA = new VolumeOverlap(queryMolecule, queryMolecule);
        VolumeOverlap foB = new VolumeOverlap(targetMolecule, targetMolecule);
        fullVo.update();
        foA.update();
        foB.update();
        double overlap = fullVo.getWeightedOverlap();
        // Shape Tanimoto AB/(AA+BB−AB); for example, AB=6, AA=10 and BB=8 give 6/12 = 0.5.
        return overlap / (foA.getWeightedOverlap() + foB.getWeightedOverlap() -
                          overlap);
    }

    /**
     * Returns the aligned query molecule. A correctly aligned molecule
     * is only returned after <code>similarity(AlignmentMolecule)</code> have
     * returned.
     * @see Similarity3D#similarity(AlignmentMolecule)
     * @return aligned query
     */
    public Molecule getAlignedQuery() {
        // Restores the best result's saved coordinates onto both working molecules before cloning,
        // so later reads of them also see this pose.
        pairResults[bestPairResultIndex].loadCoordinates();
        return queryMolecule.getCurrentMolecule().cloneMolecule();
    }

    /**
     * Returns the aligned target molecule. A correctly aligned molecule
     * is only returned after <code>similarity(AlignmentMolecule)</code> have
     * returned.
     * @see Similarity3D#similarity(AlignmentMolecule)
     * @return aligned target
     */
    public Molecule getAlignedTarget() {
        pairResults[bestPairResultIndex].loadCoordinates();
        return targetMolecule.getCurrentMolecule().cloneMolecule();
    }

    /**
     * Fuses clones of the aligned query and target, optionally with correction atoms and ring
     * centers. When shape is true, scores are stored as properties and atoms are colored: query
     * set 1 blue, target set 2 yellow, and constrained atoms set 3 red.
     */
    private Molecule buildResultMolecule(double overlap, int step,
            double tanimoto, double histogram, boolean shape) {
        Molecule ligand1 = queryMolecule.getCurrentMolecule().cloneMolecule();
        if (includeHydrogens) {
            queryMolecule.addCorrectionAtoms(ligand1);
        }

        if (fragmentMode) {
            queryMolecule.addRingCenterAtoms(ligand1, false);
        }

        Molecule ligand2 = targetMolecule.getCurrentMolecule().cloneMolecule();
        if (includeHydrogens) {
            targetMolecule.addCorrectionAtoms(ligand2);
        }

        if (fragmentMode) {
            targetMolecule.addRingCenterAtoms(ligand2, false);
        }

        ligand1.fuse(ligand2);
        if (shape) {
            ligand1.setProperty("shapeBefore", "" + overlap);
            ligand1.setProperty("tanimoto", "" + tanimoto);
            ligand1.setProperty("step", "" + step);
            ligand1.setProperty("histogram", "" + histogram);
            MDocument md = new MDocument(ligand1);
            md.setAtomSetColorMode(1, 1);
            md.setAtomSetRGB(1, Color.BLUE.getRGB());

            md.setAtomSetColorMode(2, 1);
            md.setAtomSetRGB(2, Color.YELLOW.getRGB());

            md.setAtomSetColorMode(3, 1);
            md.setAtomSetRGB(3, Color.RED.getRGB());

            // Target atoms follow the query atoms in the fused molecule, so these counts give the
            // offset of the target block.
            int ligand1AtomCount = queryMolecule.countAtoms(includeHydrogens,
                    fragmentMode);
            int ligand2AtomCount = targetMolecule.countAtoms(includeHydrogens,
                    fragmentMode);
            for (int i = 0; i < ligand1AtomCount; ++i) {
                ligand1.getAtom(i).setSetSeq(1);
            }
            for (int i = ligand1AtomCount;
                 i < ligand1AtomCount + ligand2AtomCount; ++i) {
                ligand1.getAtom(i).setSetSeq(2);
            }

            for (int i = 0; i < alignmentBase.constraints.size(); i++) {
                AlignmentConstraint cns = alignmentBase.constraints.get(i);
                ShapeElementNode n1 = (ShapeElementNode) cns.getNode1();
                ShapeElementNode n2 = (ShapeElementNode) cns.getNode2();
                // Constraint node order is not fixed, so the nodes are swapped when needed to make
                // n1 the query node (molecule ID 0).
                if (n1.getMolID() != 0) {
                    n1 = (ShapeElementNode) cns.getNode2();
                    n2 = (ShapeElementNode) cns.getNode1();
                }

                int n2i = targetMolecule.getNodeIndex(n2, includeHydrogens);
                int n1i = queryMolecule.getNodeIndex(n1, includeHydrogens);
                MolAtom a1 = ligand1.getAtom(n1i);
                a1.setSetSeq(3);
                a1.setExtraLabel("Q" + n1i);
                // Target atom indices are shifted by the query atom count to address the target
                // copy inside the fused molecule.
                a1 = ligand1.getAtom(ligand1AtomCount + n2i);
                a1.setSetSeq(3);
                a1.setExtraLabel("T" + n2i);
            }
        }
        return ligand1;
    }

    /**
     * Checks the node just placed against every earlier non-joker position: the query distance
     * range between the two query nodes must overlap the target range between their assigned
     * target nodes.
     */
    private boolean checkDistanceRanges() {
        int targetTargetIndex = selectedNodes[backtracking.getPos()].getTargetAt(
                backtracking.getValue());
        int targetQueryIndex = selectedNodes[backtracking.getPos()].queryIndex;
        boolean rangesOverlap = true;
        for (int i = 0; i < backtracking.getPos(); ++i) {
            if (selectedNodes[i].isJoker(backtracking.getValue(i)))
                continue;
            DistanceRange queryRange =
                    queryRangeStore.get(targetQueryIndex,
                                        selectedNodes[i].queryIndex);
            int targetTargetIndexB = selectedNodes[i].
                    getTargetAt(backtracking.getValue(i));

            DistanceRange targetRange = targetRangeStore.get(
                    targetTargetIndex, targetTargetIndexB);
            double rt = queryRange.tanimoto(targetRange);
            boolean sectionFound = DistanceRange.section(queryRange, targetRange,
                                              overlapRangeC);

            // Range Tanimoto and section must agree: zero Tanimoto exactly when no section exists;
            // any disagreement throws with both ranges in the message.
            if ((rt == 0 && sectionFound) || (rt != 0 && !sectionFound)) {
                StringBuilder sb = new StringBuilder(queryRange.toString());
                sb.append("\n").append(targetRange).append(
                        "\nDistance range Tanimoto: ").append(rt).append(
                        "\novelap: ").append(sectionFound);
                throw new IllegalStateException(sb.toString());
            }

            // A single non-overlapping pair is enough to reject the placement.
            if (rt == 0) {
                rangesOverlap = false;
                break;
            }
        }
        return rangesOverlap;
    }

    /**
     * Runs only from the third position on. For each pair of earlier non-joker positions i and k,
     * it intersects the query and target ranges on all three sides of the triangle they form with
     * the new node, then requires the intersected ranges to satisfy the triangle inequality.
     */
    private boolean checkTriangleInequality() {
        if (backtracking.getPos() > 1) {
            int targetTargetIndex = selectedNodes[backtracking.getPos()].
                    getTargetAt(backtracking.
                    getValue());
            int targetQueryIndex = selectedNodes[backtracking.getPos()].
                    queryIndex;
            for (int i = 0; i < backtracking.getPos() - 1; ++i) {
                if (selectedNodes[i].isJoker(backtracking.getValue(i))) {
                    continue;
                }
                DistanceRange queryRangeA =
                        queryRangeStore.get(targetQueryIndex,
                                            selectedNodes[i].queryIndex);
                DistanceRange targetRangeA =
                        targetRangeStore.get(targetTargetIndex,
                        selectedNodes[i].getTargetAt(backtracking.getValue(i)));
                for (int k = i + 1; k < backtracking.getPos(); ++k) {
                    if (selectedNodes[k].isJoker(backtracking.getValue(k))) {
                        continue;
                    }
                    DistanceRange queryRangeB =
                            queryRangeStore.get(targetQueryIndex,
                                                selectedNodes[k].queryIndex);
                    DistanceRange queryRangeC =
                            queryRangeStore.get(selectedNodes[i].queryIndex,
                                                selectedNodes[k].queryIndex);
                    DistanceRange targetRangeB =
                            targetRangeStore.get(targetTargetIndex,
                            selectedNodes[k].getTargetAt(backtracking.getValue(
                            k)));
                    DistanceRange targetRangeC =
                            targetRangeStore.get(
                            selectedNodes[i].getTargetAt(backtracking.getValue(
                            i)),
                            selectedNodes[k].getTargetAt(backtracking.getValue(
                            k)));
                    // checkDistanceRanges has already confirmed each of these sides overlaps, so a
                    // missing section here breaks that invariant and throws.
                    if (DistanceRange.section(queryRangeA, targetRangeA,
                                              overlapRangeA) &&
                        DistanceRange.section(queryRangeB, targetRangeB,
                                              overlapRangeB) &&
                        DistanceRange.section(queryRangeC,
                                              targetRangeC, overlapRangeC)) {
                    } else {
                        throw new UnsupportedOperationException();
                    }

                    if (!DistanceRange.fulfillsTriangleInequality(overlapRangeA,
                            overlapRangeB, overlapRangeC)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * One candidate matching: its histogram sum, the constraints it was fitted with, and the shape
     * scores and coordinates filled in once it is refitted.
     */
    private class PairResult {
        double shapeOverlap;
        double histogramValue;
        double tanimoto;
        AlignmentConstraint[] constraints;
        double[][] savedQueryCoords;
        double[][] savedTargetCoords;

        PairResult(double histogramValue, AlignmentConstraint[] constraints) {
            this.histogramValue = histogramValue;
            this.constraints = constraints;
        }

        @Override
        public String toString() {
            return "h: " + histogramValue + " sh: " + shapeOverlap +
                    " tan: " + tanimoto + " " + constraintsToString(constraints);
        }

        /**
         * Snapshots node coordinates of both molecules so loadCoordinates can restore this pose
         * after other fits have moved them.
         */
        public void saveCoordinates() {
            savedQueryCoords = MolGeom.arrayCopy(queryMolecule.getNodeCrds());
            savedTargetCoords = MolGeom.arrayCopy(targetMolecule.getNodeCrds());
        }

        public void loadCoordinates() {
            queryMolecule.setCrds(savedQueryCoords);
            targetMolecule.setCrds(savedTargetCoords);
        }
    }

    /**
     * Keeps at most pairResultSizeLimit fitted candidate matchings. weakestPairIndex tracks the
     * entry with the lowest histogram value, which is the one to evict, so a new result must
     * beat that entry to enter a full store.
     */
    private void recordPairResult() throws AlignmentException {

        // Scoring happens before any fitting, so a full store rejects a weak candidate without
        // building constraints.
        double histogram = sumHistogramScores();

        if (pairResultCount == pairResultSizeLimit &&
            pairResults[weakestPairIndex].histogramValue >= histogram) {
            return;
        }

        buildConstraints();

        // Candidates whose constraint fit fails the RMSD limits are not stored.
        if(!fitAlignment(false))
            return;
        // snapshot of the current constraint list
        AlignmentConstraint[] constraints2 =
                new AlignmentConstraint[alignmentBase.constraints.size()];
        for (int i = 0; i < alignmentBase.constraints.size(); ++i) {
            constraints2[i] = alignmentBase.constraints.get(i);
        }

        PairResult pr = new PairResult(histogram, constraints2);
        // The first entry is trivially the weakest.
        if (pairResultCount == 0) {
            pairResults[pairResultCount] = pr;
            weakestPairIndex = pairResultCount;
            pairResultCount++;
        } else if (pairResultCount < pairResultSizeLimit) {
            // While the store has room, the weakest index moves only when the new entry is
            // strictly lower.
            pairResults[pairResultCount] = pr;
            if (pairResults[weakestPairIndex].histogramValue >
                pr.histogramValue) {
                weakestPairIndex = pairResultCount;
            }
            pairResultCount++;
        } else {
            // The early return above already guarantees the new entry beats the weakest, so this
            // branch only enforces that invariant.
            if (pairResults[weakestPairIndex].histogramValue >= pr.histogramValue) {
                throw new UnsupportedOperationException();
            }

            // After replacing the weakest entry, all entries are rescanned to find the new lowest
            // histogram.
            pairResults[weakestPairIndex] = pr;
            double lowestHistogram = pairResults[0].histogramValue;
            weakestPairIndex = 0;
            for (int i = 1; i < pairResults.length; ++i) {
                if (lowestHistogram > pairResults[i].histogramValue) {
                    lowestHistogram = pairResults[i].histogramValue;
                    weakestPairIndex = i;
                }
            }
        }


    }

    /**
     * Builds text like [query,target] per constraint using 1-based node indices, after orienting
     * each constraint by molecule ID.
     */
    private String constraintsToString(AlignmentConstraint[] constraints) {
        int counter = 1;
        String result = "";
        for (AlignmentConstraint cnstr : constraints) {
            ShapeElementNode node1 =
                    (ShapeElementNode) cnstr.getNode1();
            ShapeElementNode node2 =
                    (ShapeElementNode) cnstr.getNode2();
            if (node1.getMolID() == 0) {
                node1 = (ShapeElementNode) cnstr.getNode2();
                node2 = (ShapeElementNode) cnstr.getNode1();
            }
            result += "[" + (queryMolecule.getNodeIndex(node2,
                    includeHydrogens) + 1) + "," +
                    (targetMolecule.getNodeIndex(node1,
                    includeHydrogens) + 1) + "]";
        }
        return result;
    }

    /**
     * Builds the search with one position per selected query node; counterMax gives each position
     * its candidate count plus one, so the last value is the joker.
     */
    private void initBacktracking(int[] counterMax) {
   
        backtracking = new Backtracking(counterMax.length, counterMax) {

            // The overrides here clear bookings for the current position before and after
            // advancing, so a stale booking from a rejected value does not block a later one.
            @Override
            protected void processBeforeNext() {
                releaseTarget(getPos());
            }

            @Override
            protected void processAfterNext() {
                releaseTarget(getPos());
            }

            @Override
            protected boolean good() {
                // A joker slot is accepted only while at least minMatchedNodes positions can
                // stay matched, i.e. at most selectedNodes.length - minMatchedNodes jokers. The
                // count is taken over every position's current value, not only over positions up
                // to getPos().
                if (selectedNodes[getPos()].isJoker(getValue())) {
                    int jokers = 0;
                    for (int i = 0; i < selectedNodes.length; ++i) {
                        // A position is a joker when its value equals its candidate count.
                        if (selectedNodes[i].getCount() == getValue(i)) {
                            jokers++;
                        }
                    }

                    if (jokers > selectedNodes.length - minMatchedNodes) {
                        return false;

                    }
                    return true;
                }

                //find real target node position
                int newTargetPos = selectedNodes[getPos()].
                                   getTargetAt(getValue());
                // The booking is made before the geometric checks because they read the new target
                // through the current value; it is not undone here when they fail.
                if (targetAssignment[newTargetPos] == -1) {
                    //position is free

                    //book it
                    targetAssignment[newTargetPos] = getPos();

                    if (checkDistanceRanges()) {
                        if (checkTriangleInequality()) {
                            return true;
                        }
                    }
                }
                return false;
            }
        };
    }

    /**
     * Computes the similarity of the query to the target molecule given in
     * binary form. Unless {@link #setFastMode(boolean)} is set, the query and
     * target structures are aligned for the best found distance range pairs.
     */
    public double similarity(byte[] molecule) throws AlignmentException {
        // Builds an alignment molecule from the binary form and delegates to the main similarity
        // method.
        return similarity(AlignmentMolecule.create(molecule));
    }
    
    /**
     * Fallback when no node matching is possible: the molecules are aligned by shape overlap
     * alone, and a single placeholder result with histogram -1 and no constraints is stored. Its
     * Tanimoto and pose are kept, its shapeOverlap stays 0, and -1 is returned.
     */
    private double singleResultSimilarity() throws AlignmentException {
        initOverlapFunction();
        alignmentBase.optimize();
        bestPairResultIndex = 0;
        pairResults = new PairResult[1];
        pairResults[0] = new PairResult(-1d, new AlignmentConstraint[0]);
        pairResultCount = 1;
        pairResults[0].tanimoto = computeTanimoto();
        pairResults[0].saveCoordinates();
        return -1d;
    }    

    /**
     * A flexible target marked rigid (PairwiseSimilarity3D.setTargetRigidForced) stays rigid.
     */
    private static void initTarget(AlignmentMolecule target) {
        // The forced-rigid flag is captured before initVariables(true) and reapplied after it.
        final boolean forcedRigid = target instanceof FlexibleMolecule && target.getStatus() != null
                && target.isRigidMol();
        target.initVariables(true);
        if (forcedRigid) {
            ((FlexibleMolecule) target).setRigidMol();
        }
        target.createDofIterator();
    }

    /**
     * Returns the histogram sum of the chosen pair result (the best shape overlap, or the best
     * histogram in fast mode), or -1 on the shape-only fallback; the aligned getters then read
     * that result's pose.
     */
    public double similarity(AlignmentMolecule target) throws AlignmentException {
        this.checkLicense3();
        if (alignmentBase.molecules.isEmpty()) {
            throw new AlignmentException("specify query!");
        }

        initTarget(target);

        // Slot 1 of alignmentBase always holds the current target, so a later call replaces the
        // previous one instead of adding another molecule.
        if (alignmentBase.molecules.size() == 1) {
            alignmentBase.addAlignmentMolecule(target);
        }
        else if (alignmentBase.molecules.size() == 2) {
            alignmentBase.molecules.set(1, target);
        }
        else {
            throw new IllegalStateException("Molecule count mismatch");
        }
        
        targetMolecule = alignmentBase.getMolecule(1);
        // Node types are compared through the color scheme, so both molecules must use the same
        // one.
        if(!targetMolecule.getColoringScheme().equals(queryMolecule.getColoringScheme())){
            throw new AlignmentException("Query and target color mismatch!");
        }
        targetMolecule = target;
        if(!targetMolecule.isRigid()) {
            FlexibleMolecule targetFlex = (FlexibleMolecule)targetMolecule;
            // reapply the proximity enabled nodes
            targetFlex.setProximityEnabledNodes(targetFlex.getProximityEnabledNodes());
        }

        // A target without distance ranges goes straight to the shape-only fallback.
        targetRangeStore = target.distanceRangeStore();

        if (targetRangeStore == null) {
            return singleResultSimilarity();
        }

        selectedNodes = selectQueryNodes();
        // All target nodes start free (-1) for the new search.
        targetAssignment = new int[targetRangeStore.getNodes().length];
        for (int i = 0; i < targetRangeStore.getNodes().length; ++i) {
            targetAssignment[i] = -1;
        }
        // minMatchedNodes is the number of selected query nodes that must stay matched (see
        // good()): half of them, rounded up, and never fewer than 2. For example, 7 selected
        // nodes give ceil(3.5) = 4, so at most 3 jokers.
        minMatchedNodes = (int) Math.ceil(selectedNodes.length / 2.0);
        minMatchedNodes = Math.max(minMatchedNodes, 2);

        int[] counterMax = new int[selectedNodes.length];
        for (int i = 0; i < counterMax.length; ++i) {
            counterMax[i] = selectedNodes[i].getCount() + 1;
        }

        // The pair-result store is rebuilt for every target, so results from a previous target
        // never compete.
        pairResults = new PairResult[pairResultSizeLimit];
        pairResultCount = 0;
        weakestPairIndex = 0;
        
        long backtrackTime = System.currentTimeMillis();
        // If the search records no pair result, it is rerun with one more joker allowed each time
        // (minMatchedNodes lowered by one), and it stops once minMatchedNodes reaches 1. A fresh
        // Backtracking is built on every pass because good() reads the current minMatchedNodes.
        do {
            initBacktracking(counterMax);
            boolean ok = backtracking.findFirst();
            if (ok) {
                while (ok) {
                    recordPairResult();
                    ok = backtracking.findNext();
                }
            }
            if (pairResultCount == 0) {
                --minMatchedNodes;
            }
        } while (pairResultCount == 0 && minMatchedNodes > 1);
        // The measured time covers all backtracking passes, including the constraint fits done
        // while recording results.
        backtrackTimeMillis = System.currentTimeMillis() - backtrackTime;
        
        //fallback if no range overlaps
        if (pairResultCount == 0) {
            return singleResultSimilarity();
        }

        // Selection state is reset so results of a previous target cannot be chosen.
        bestPairResultIndex = -1;
        double overlap;
        double maxOverlap = -1d;
        bestHistogram = -1d;
        for (int i = 0; i < pairResultCount; ++i) {
            
            // Full mode: each stored matching is refitted with proximity, freed to translate and
            // rotate, and then shape-optimized; the largest volume overlap wins.
            if (!fastMode) {
            applyConstraints(pairResults[i].constraints);
            fitAlignment(true);
            targetMolecule.setEnableTranslateAndRotate(true);
        
            initOverlapFunction();
            overlap = pairResults[i].shapeOverlap = computeVolumeOverlap();
            // bestHistogram tracks the highest histogram over all results, independent of which
            // result wins on overlap.
            if (bestHistogram == -1d || bestHistogram < pairResults[i].histogramValue) {
                bestHistogram = pairResults[i].histogramValue;
            }
            if (bestPairResultIndex == -1 || maxOverlap < overlap) {
                maxOverlap = overlap;
                bestPairResultIndex = i;
                // The pose is saved before computeTanimoto runs, and Tanimoto is computed only for
                // results that become the best so far.
                pairResults[i].saveCoordinates();
                pairResults[i].tanimoto = computeTanimoto();
                
            }
            }
            else {
                // Fast mode picks by histogram alone and saves the coordinates current at that
                // moment, without refitting.
                if (bestHistogram == -1d || bestHistogram < pairResults[i].histogramValue) {
                    bestHistogram = pairResults[i].histogramValue;
                    bestPairResultIndex = i;
                    pairResults[i].saveCoordinates();
                }
            }
        }

        return pairResults[bestPairResultIndex].histogramValue;
    }

    /**
     * @return overlap of the shapes of the current molecule pair.
     */
    public double getBestVolumeOverlap() {
        // Returns 0 when no pair result exists; in fast mode shapeOverlap is never computed and
        // stays 0.
        if (pairResultCount == 0) {
            return 0;
        }
        return pairResults[bestPairResultIndex].shapeOverlap;
    }

    /**
     * @return tanimoto of the shapes of the current molecule pair.
     */
    public double getBestTanimoto() {
        if (pairResultCount == 0) {
            return 0;
        }
        return pairResults[bestPairResultIndex].tanimoto;
    }

    /**
     * Returns the fragments of the aligned query and target molecules in a
     * single molecule. A correctly aligned molecules
     * are only returned after <code>similarity(AlignmentMolecule)</code> have
     * returned.
     * @return the two molecules as fragments.
     * @see Similarity3D#similarity(AlignmentMolecule)
     */
    public Molecule getAlignedMoleculesAsFragments() throws AlignmentException {
        // Without any result, the original unaligned molecules are fused as they are.
        if (pairResultCount == 0) {
            Molecule fused = queryMolecule.getMoleculeOrig().cloneMolecule();
            fused.fuse(targetMolecule.getMoleculeOrig().cloneMolecule());
            return fused;
        }
        // These flags stay switched off after this call and affect later debug text and result
        // building.
        fragmentMode = false;
        includeHydrogens = false;
        Molecule fragmentParts = null;
        if (bestPairResultIndex != -1) {
            pairResults[bestPairResultIndex].loadCoordinates();
            fragmentParts =
                    buildResultMolecule(pairResults[bestPairResultIndex].shapeOverlap,
                    stepIndex, pairResults[bestPairResultIndex].tanimoto,
                    pairResults[bestPairResultIndex].histogramValue, false);
        } else {
            fragmentParts = alignmentBase.getAlignedMoleculesAsFragments();
        }

        return fragmentParts;
    }
    
    /**
     * Returns the backtracking time in milliseconds.
     * The method to access the Backtracking time. 
     */
    public long getBtTime() {
        return backtrackTimeMillis;
    }
    
    /**
     * Returns the best aligned shape histogram similarity. The method can be called
     * after the call of the {@link Similarity3D#similarity(beldetia.marvin.alignment.AlignmentMolecule)}
     * method.
     * @return the best aligned shape histogram similarity
     */
    public double getBestHistogram() {
        return bestHistogram;
    }
    
    /**
     * Sorts molecules by a numeric property in descending order; the property value must parse as
     * a double.
     */
    private static class MyComp implements Comparator<Molecule> {
        String property;
        MyComp(String property) {
            this.property = property;
        }
        public int compare(Molecule o1, Molecule o2) {
            double vA = Double.parseDouble(o1.getProperty(property));
            double vB = Double.parseDouble(o2.getProperty(property));
            if (vA - vB < 0) {
                return 1;
            }
            if (vA - vB > 0) {
                return -1;
            }
            return 0;
        }
    }
}
