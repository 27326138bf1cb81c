/*
 * Finds the smallest and largest distance two nodes of one molecule can reach by rotating its
 * flexible dihedrals under a MinMaxConstraint. The caller sets the molecule first, then both
 * atoms, then calls calcMinDist or calcMaxDist; setting the molecule resets the constraint nodes,
 * so atoms chosen earlier are lost. Both results are cached, with -1 meaning not yet computed. For
 * a rigid molecule, or two atoms without a flexible path between them, the current distance is
 * both minimum and maximum. Each search installs the constraint as the molecule's only
 * intra-molecular constraint and optimizes with a FunctionMinMax that is rebuilt only after the
 * atoms change.
 */
package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Calculates min and max distance of two {@link ShapeElementNode}-s.
 * It is also possible to define atoms from a molecule. If two atoms at the same molecule
 * then this class tries to calculate all distances along rotatable bonds.
 */
public class MinMaxDistance extends AlignmentBase {

    public static final double WEIGHT = 1d;
    /**
     * -1 marks a value not computed since the last resetMap.
     */
    private double minDist = -1;
    private double maxDist = -1;
    private final MinMaxConstraint constraint;
    private boolean needsUpdate = true;
    /**
     * Null when the molecule is rigid; the optimization paths use it only after
     * updateRigidDistance has handled that case.
     */
    private FlexibleMolecule molecule;
    private boolean constraintAdded = false;
    /**
     * Number of random restarts after the first minimization in calcMinDist.
     */
    private int minDistTryCount = 2;
    private final Random random = new Random();

    public MinMaxDistance() {
        setProperty(AlignmentProperties.PAIRED);
        checkLicense2();
        constraint = new MinMaxConstraint(WEIGHT);
        convergenceLimit = 0.01;
        maxGradLimit = 1e-7;
        stepLimit = 500;
    }

    public void setMolecule(Molecule mol) throws AlignmentException {
        molecules.clear();
        constraintAdded = false;
        addMolecule(mol, true, false);
        molecule = null;
        if (!molecules.get(0).isRigid()) {
            molecule = (FlexibleMolecule) molecules.get(0);
        }
        resetMap();
    }

    void setAlignmentMolecule(AlignmentMolecule molecule) throws AlignmentException {
        molecules.clear();
        constraintAdded = false;
        addAlignmentMolecule(molecule);
        this.molecule = null;
        if (!molecules.get(0).isRigid()) {
            this.molecule = (FlexibleMolecule) molecules.get(0);
        }
        resetMap();
    }

    void setAtom1Node(ShapeElementNode node) {
        constraint.setAtom1(node);
        needsUpdate = true;
    }

    void setAtom2Node(ShapeElementNode node) {
        constraint.setAtom2(node);
        needsUpdate = true;
    }

    public void setAtom1(int n) {
        constraint.setAtom1((ShapeElementNode) molecules.get(0).getNode(n));
        needsUpdate = true;
    }

    public void setAtom2(int n) {
        constraint.setAtom2((ShapeElementNode) molecules.get(0).getNode(n));
        needsUpdate = true;
    }

    private void minimize() throws AlignmentException {
        // Every atom setter sets needsUpdate, so the function is rebuilt against the current
        // constraint nodes; otherwise the previous function is reused and only its counters are
        // reset.
        if (needsUpdate) {
            function = new FunctionMinMax(molecule, stepLimit, timeLimit, 0, constraint, maxGradLimit);
            if (visualizer != null) {
                function.setVisualizer(visualizer);
                List<AlignmentMolecule> list = new ArrayList<AlignmentMolecule>();
                list.add(molecule);
                visualizer.init(list, null);
            }
            needsUpdate = false;
        }
        molecule.updateDihedrals();
        molecule.crdSafeRefresh();
        molecule.updateConstraints();
        function.resetCounters();
        optimize();
    }

    private void updateRigidDistance() {
        if (molecule == null
                || !molecule.
                isThereFlexiblePathBetween(
                ((ShapeElementNode) constraint.getNode1()).getFirstAtomSeq(),
                ((ShapeElementNode) constraint.getNode2()).getFirstAtomSeq())) {
            minDist = constraint.getDist();
            maxDist = minDist;
        }
    }

    public void setMinDistTryCount(int minDistTryCount) {
        this.minDistTryCount = minDistTryCount;
    }

    /**
     * 
     * @return min distance
     * @throws beldetia.marvin.alignment.AlignmentException
     */
    public double calcMinDist() throws AlignmentException {
        checkAtomsSet();
        if (minDist != -1) {
            return minDist;
        }
        updateRigidDistance();
        if (minDist != -1) {
            return minDist;
        }

        // The quadratic target is the sum of both van der Waals radii times WEIGHT, e.g. 1.7 +
        // 1.52 = 3.22 with WEIGHT 1.
        double dist0 = ((ShapeElementNode) constraint.getNode1()).getVanDerWaalsRadius()
                + ((ShapeElementNode) constraint.getNode2()).getVanDerWaalsRadius();
        dist0 *= WEIGHT;
        constraint.setDist0(dist0);

        molecule.removeAllIntraMolConstr();
        // removeAllIntraMolConstr has just dropped the constraint, so it is added again here.
        molecule.addIntraMolConstr(constraint);
        constraintAdded = true;

        minimize();
        minDist = constraint.getDist();

        // With the default try count of 2 this makes three minimizations in all, each after the
        // first starting from random dihedrals, and the smallest resulting distance is kept.
        for (int i = 0; i < minDistTryCount; i++) {
            molecule.randomizeDihedrals(random);
            minimize();
            
            if (minDist > constraint.getDist()) {
                minDist = constraint.getDist();
            }
        }

        return minDist;
    }

    /**
     * 
     * @return max dist
     * @throws beldetia.marvin.alignment.AlignmentException
     */
    public double calcMaxDist() throws AlignmentException {
        checkAtomsSet();
        if (maxDist != -1) {
            return maxDist;
        }
        updateRigidDistance();
        if (maxDist != -1) {
            return maxDist;
        }

        molecule.removeAllIntraMolConstr();
        molecule.addIntraMolConstr(constraint);
        constraintAdded = true;
        // The molecule is extended and the expanding potential selected before the single
        // optimization that yields the maximum.
        molecule.extend();
        constraint.setDist0(-1);

        minimize();
        maxDist = constraint.getDist();

        return maxDist;
    }

    private void checkAtomsSet() throws AlignmentException {
        if (constraint.getNode1() == null || constraint.getNode2() == null) {
            throw new AlignmentException("Set both atoms to calculate distance");
        }
    }

    public void resetMap() {
        if (molecule != null) {
            molecule.removeAllIntraMolConstr();
            molecule.updateConstraints();
            molecule.updateDihedrals();
            molecule.crdSafeRefresh();
            molecule.update();
        }
        // Clearing both caches and the nodes means atoms must be set again before another distance
        // is calculated.
        minDist = -1;
        maxDist = -1;
        constraint.update();
        constraint.resetNodes();
    }
}
