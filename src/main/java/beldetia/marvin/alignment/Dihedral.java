/*
 * Treats one rotatable torsion of a single molecule as a one-slot degree of freedom for alignment
 * optimisation. The torsion is defined by four nodes and split into a b side and a c side of
 * atoms. The angle is read from and written to an external parameter vector at the slot set by
 * setPosition, so that call must come before any vector access. Moving the angle rotates the atoms
 * of one or both sides about the central bond. The gradient methods add the energy derivative with
 * respect to the angle at the same slot, using one formula for pairs inside this molecule and
 * another for pairs that reach a second molecule. Scratch vectors and work bit sets are instance
 * fields shared by the helpers, so each helper overwrites what the previous one left there.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.marvin.modelling.struc.MolGeom.LinearBondAngleException;
import beldetia.marvin.modelling.util.U;

import java.io.Serializable;
import java.util.BitSet;
import java.util.Iterator;

/**
 * This class is holds information about a dihedral and additional
 * information that can be used during alignment.
 *
 */
class Dihedral implements DegreeOfFeedom, Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Side codes stored in rotationSide. B_SIDE moves only bSideAtoms and C_SIDE moves only
     * cSideAtoms. BOTH_SIDE and BOTH_SIDE_QUATFIT both fall into the else branch of rotateBy,
     * which turns each side by half the step.
     */
    public static final int B_SIDE = 0;
    public static final int C_SIDE = 1;
    public static final int BOTH_SIDE = 2;
    public static final int BOTH_SIDE_QUATFIT = 3;
    
    /**
     * Target used by maximizeDistance: the chosen b-side and c-side atoms are turned to a dihedral
     * of pi, where they are farthest apart.
     */
    public static final double MAX_ANGLE = Math.PI;

    private static final boolean WITH_QUATERNION = false;

    /**
     * Eight reusable 3-vectors for the geometry helpers. dihedralAngleOf, derivativeFromPoints,
     * rotateAtomsAround and nodeDerivative each overwrite slots starting at 0, so contents are
     * valid only within a single call.
     */
    private final double[][] scratch = new double[8][3];

    /**
     * Set by the constructor, fixAtomSide, setOneSideRotation and setRotationSide. It decides
     * which atoms rotateBy moves, and which side derivatives nodeDerivative returns as zero or
     * halves.
     */
    private int rotationSide; // B_SIDE or C_SIDE or BOTH_SIDE
    private boolean enabled = true;
    /**
     * Only maximizeDistance checks this flag, turning itself into a no-op when it is set.
     */
    private boolean disableForRandomize = false;
    
    /**
     * Cached torsion value. rotateBy adds to it instead of re-measuring, and setVariableValueOnly
     * overwrites it without moving atoms, so it can differ from the geometry until recalcAngle
     * runs.
     */
    double angle = 0.0;

    /**
     * Work sets shared by canTweakTheseAtoms, fixAtomSide, interactionDerivative and
     * nodeDerivative. nodeDerivative may replace them with whatever set markAtoms returns.
     */
    private BitSet workSetA = new BitSet();
    private BitSet workSetB = new BitSet();

    /**
     * Passed to markAtoms in interactionDerivative so the atom sets of both nodes stay intact
     * while workSetA and workSetB are cut down to the sides and compared against them.
     */
    private final BitSet node1AtomBuffer = new BitSet();
    private final BitSet node2AtomBuffer = new BitSet();

    /**
     * Slot in the parameter vector. Until setPosition is called it stays -1, and any vector
     * indexing with it throws ArrayIndexOutOfBoundsException.
     */
    private int position = -1;
    /**
     * Three states drive proximityGradients. Null means not counted yet. A sized array whose first
     * entry is null means the count is known but the pairs are not stored. Filled entries are the
     * pairs reused on later calls. A zero-length array means no pair contributes.
     */
    private ShapeElementNode[][] proximityCache;
    private ForceFieldInterface forceField;

    /**
     * Written by gradient on every call, so proximityGradients can tell whether the pair just
     * evaluated reaches this dihedral.
     */
    private boolean contributed = false;

    static final double ZERODISTANCELIMIT = 1.e-10;
    
    
    /**
     * Looks up the four nodes by atom ID and requires all four to share one molecule. The side
     * sets are kept by reference, not cloned. recalcAngle throws LinearBondAngleException when
     * either bond angle is detected as linear.
     */
    public Dihedral(int atomID1, int atomID2, int atomID3, int atomID4, BitSet bSide, BitSet cSide, NodeList nodeList, int rotationSide) throws LinearBondAngleException {
        this.firstNode = (ShapeElementNode) nodeList.get(atomID1);
        this.secondNode = (ShapeElementNode) nodeList.get(atomID2);
        this.thirdNode= (ShapeElementNode) nodeList.get(atomID3);
        this.fourthNode = (ShapeElementNode) nodeList.get(atomID4);
        if (firstNode.getMolID() != secondNode.getMolID() ||
                firstNode.getMolID() != thirdNode.getMolID() ||
                firstNode.getMolID() != fourthNode.getMolID()) {
            throw new IllegalStateException("MolIDs must be the same.");
        }
        cSideAtoms = cSide;
        bSideAtoms = bSide;
        this.nodeList = nodeList;
        this.rotationSide = rotationSide; //B_SIDE or C_SIDE or BOTH_SIDE
        recalcAngle();
    }

    public double getForceFieldEnergy() {
        // Only the first atom sequence numbers of the two central nodes are passed. The method
        // dereferences forceField without a null check, so setFfi must have been called first.
        return forceField.dihedralEnergy(secondNode.getFirstAtomSeq(), thirdNode.getFirstAtomSeq());
    }

    ShapeElementNode firstNode;
    ShapeElementNode secondNode;
    ShapeElementNode thirdNode;
    ShapeElementNode fourthNode;

    BitSet cSideAtoms;
    BitSet bSideAtoms;

    NodeList nodeList;

    //alignment related methods

    /**
     * Recalculates the stored angle from the current coordinates.
     */
    public final void recalcAngle() throws LinearBondAngleException {
        angle = computeAngle();
    }

    /**
     * True only when currentAtoms holds at least one b-side atom and at least one c-side atom,
     * since only such a set has a distance that changes under rotation. Example: b {1,2}, c {5,6},
     * current {2,7} leaves A={2} and B={}, so the result is false.
     */
    public boolean canTweakTheseAtoms(BitSet currentAtoms) {
        workSetA.clear();
        workSetB.clear();
        workSetA.or(bSideAtoms);
        workSetB.or(cSideAtoms);
        workSetA.and(currentAtoms);
        workSetB.and(currentAtoms);

        int atomCount1 = workSetA.cardinality();
        int atomCount2 = workSetB.cardinality();

        if (atomCount1 > 0 && atomCount2 > 0) {
            return true;
        }

        return false;

    }

    /**
     * After the two or() calls, both work sets hold every atom marked by either node of the
     * interaction. Intersecting each set with one side then tests whether the interaction spans
     * the central bond.
     */
    public boolean canTweakTheseAtoms(Interaction d) {
        d.getNode1().markAtoms(workSetA);
        d.getNode2().markAtoms(workSetB);
        workSetA.or(workSetB);
        workSetB.or(workSetA);

        workSetA.and(bSideAtoms);
        workSetB.and(cSideAtoms);

        int atomCount1 = workSetA.cardinality();
        int atomCount2 = workSetB.cardinality();

        if (atomCount1 > 0 && atomCount2 > 0) {
            return true;
        }
        return false;
    }

    /**
     * atomSet lists atoms that must stay put. The central node of each side is removed from that
     * side's copy because it lies on the rotation axis. If only the b side holds fixed atoms, the
     * c side is made to rotate, and the reverse holds as well. If both sides hold fixed atoms,
     * rotationSide is left unchanged. If neither does, an exception is thrown.
     */
    void fixAtomSide(BitSet atomSet) {
        workSetA.clear();
        workSetA.or(bSideAtoms);
        workSetA.set(secondNode.getFirstAtomSeq(), false);
        workSetA.and(atomSet);

        workSetB.clear();
        workSetB.or(cSideAtoms);
        workSetB.set(thirdNode.getFirstAtomSeq(), false);
        workSetB.and(atomSet);

        boolean bHasFixedAtom = workSetA.cardinality() != 0;
        boolean cHasFixedAtom = workSetB.cardinality() != 0;
        // if neither of them can be changed
        if (!bHasFixedAtom && !cHasFixedAtom) {
            String errorMsg = "Cannot find atom to keep fixed: " + atomSet +
                    "in:\n" + bHasFixedAtom + "\n" + cHasFixedAtom + "\n" +
                    "for dihedral:\n" + toString();
            throw new IllegalArgumentException(errorMsg);
        }
        //if both have at least one fixed atom
        if (bHasFixedAtom && cHasFixedAtom) {
            return;
        }

        if (bHasFixedAtom) {
            rotationSide = C_SIDE;
        } else if (cHasFixedAtom) {
            rotationSide = B_SIDE;
        }
    }

    /**
     * check if atomseq is in the middleAtoms
     *
     * @param i the atom seq
     * @returns true if the atom is in the dihedral
     */
    public boolean isCentralAtom(int i) {
        // Compares only the first atom sequence number of the two central nodes.
        return ((secondNode.getFirstAtomSeq() == i) ||
                (thirdNode.getFirstAtomSeq() == i));

    }

    /**
     * When true, the side with fewer atoms is chosen, so fewer coordinates move; ties go to
     * C_SIDE. Example: 3 b-side atoms against 5 c-side atoms selects B_SIDE. When false, both
     * sides turn.
     */
    public void setOneSideRotation(boolean flag) {
        if (!flag) {
            rotationSide = BOTH_SIDE;
            return;
        }
        if (bSideAtoms.cardinality() < cSideAtoms.cardinality()) {
            rotationSide = B_SIDE;
        } else {
            rotationSide = C_SIDE;
        }
    }

    public void setRotationSide(int side) {
        // The value is not range-checked. Any value other than B_SIDE or C_SIDE makes rotateBy
        // split the step between both sides.
        rotationSide = side;
    }

    /**
     * Calculates the derivative of the energy function with respect to
     * this dihedral for the NodeList. Works with an interaction set up for
     * two nodes.
     *
     * @param sem interaction object
     * @return the gradient multiplied by the derived energy
     */
    private double interactionDerivative(Interaction sem) {

        // Applies only when both nodes belong to this molecule. For two single-atom nodes, the
        // axis origin and order are chosen so that node1's side pivots first. A pair with both
        // atoms on one side throws, because such a pair should have been filtered out by
        // canTweakTheseAtoms.
        ShapeElement node1 = sem.getNode1();
        ShapeElement node2 = sem.getNode2();

        if (node1 instanceof ShapeElementNode && node2 instanceof ShapeElementNode) {
            ShapeElementNode sen1 = (ShapeElementNode) node1;
            ShapeElementNode sen2 = (ShapeElementNode) node2;

            if (bSideAtoms.get(sen1.getFirstAtomSeq()) && cSideAtoms.get(sen2.getFirstAtomSeq())) {
                return derivativeFromPoints(secondNode.getCrd(), thirdNode.getCrd(), node1.getCrd(), node2.getCrd(), sem);
            }

            if (cSideAtoms.get(sen1.getFirstAtomSeq()) && bSideAtoms.get(sen2.getFirstAtomSeq())) {
                return derivativeFromPoints(thirdNode.getCrd(), secondNode.getCrd(), node1.getCrd(), node2.getCrd(), sem);
            }

            System.err.println(this);
            System.err.println("against: ");
            System.err.println(sem);
            System.err.println(sen1.getFirstAtomSeq() + " " + sen2.getFirstAtomSeq());
            throw new IllegalStateException();
        }

        // Composite nodes: the union of their atoms is split into a b-side part and a c-side part.
        // If only one part is non-empty, the pair is rigid under this torsion and the derivative
        // is 0. If neither part is non-empty, the method throws.
        BitSet workSetN1 = node1.markAtoms(node1AtomBuffer);
        BitSet workSetN2 = node2.markAtoms(node2AtomBuffer);

        workSetA.clear();
        workSetA.or(workSetN1);
        workSetA.or(workSetN2);
        workSetB.clear();
        workSetB.or(workSetA);

        // Both flags are read from the union, because workSetB is a copy of workSetA here. They
        // record whether each central atom belongs to the interaction before the side intersection
        // possibly drops it.
        boolean b2c = workSetA.get(secondNode.getFirstAtomSeq());
        boolean c2b = workSetB.get(thirdNode.getFirstAtomSeq());
        workSetA.and(bSideAtoms);
        workSetB.and(cSideAtoms);

        if (workSetA.cardinality() == 0 && workSetB.cardinality() == 0) {
            throw new IllegalStateException();
        }
        if (workSetA.cardinality() == 0 || workSetB.cardinality() == 0) {
            return 0;
        }

        // Puts the central atoms back as recorded, so each side part can be compared exactly with
        // the atom set of node1 or node2.
        workSetA.set(secondNode.getFirstAtomSeq(), b2c);
        workSetB.set(thirdNode.getFirstAtomSeq(), c2b);

        if (workSetA.equals(workSetN1) && workSetB.equals(workSetN2)) {
            return derivativeFromPoints(secondNode.getCrd(), thirdNode.getCrd(), node1.getCrd(), node2.getCrd(), sem);
        } else if (workSetA.equals(workSetN2) && workSetB.equals(workSetN1)) {
            return derivativeFromPoints(secondNode.getCrd(), thirdNode.getCrd(), node2.getCrd(), node1.getCrd(), sem);
        } else {
            // The sides do not line up with the nodes, so elements covering each side part are
            // looked up in nodeList. A correction between them is evaluated, with its energy and
            // derivative multiplied by mmSign from sem.
            ShapeElement n1 = nodeList.get(workSetA);
            ShapeElement n2 = nodeList.get(workSetB);
            ShapeElementCorrection corr = new ShapeElementCorrection(n1, n2);
            ShapeElementCorrection semCorr = (ShapeElementCorrection) sem;
            corr.derivative *= semCorr.mmSign;
            corr.energy *= semCorr.mmSign;
            return derivativeFromPoints(secondNode.getCrd(), thirdNode.getCrd(), n1.getCrd(), n2.getCrd(), corr);
        }
    }

    //inverse of the middle bond length
    private double inverseMiddleBondLength() {
        // Reciprocal of the distance between the two central nodes, used to make the rotation axis
        // a unit vector. If U.isDoubleOK rejects it, an IllegalStateException is thrown.
        double lenRec = 1.0 / MolGeom.getLength(secondNode.getCrd(), thirdNode.getCrd());
        if (!U.isDoubleOK(lenRec)) {
            throw new IllegalStateException("lengthOfMiddleBondRec is incorrect! \n" + toString());
        }
        return lenRec;
    }

    /**
     * Calculates the derivative of the energy function with respect to
     * this dihedral for the ShapeElementNode.
     *
     * @param em interaction object
     * @return the gradient multiplied by the derived energy
     */
    private double nodeDerivative(Interaction em) {

        // Handles pairs where one node lies in another molecule, and only for the two constraint
        // types checked here. The nodes are swapped when needed so that node1 belongs to this
        // dihedral's molecule.
        if( !(em instanceof AlignmentConstraint) && !(em instanceof VolumeOverlapConstraint) ) {
          throw new IllegalStateException();
        }
        ShapeElement node1 = em.getNode1();
        ShapeElement node2 = em.getNode2();

        if (em.getNode2().getMolID() == getMolID()) {
            node1 = em.getNode2();
            node2 = em.getNode1();
        }

        // A single atom moves with its side. A side that does not rotate gives 0. A central atom
        // lies on the axis and also gives 0. Any other atom is not part of this molecule's split.
        if (node1 instanceof ShapeElementNode && !(node1 instanceof ShapeElementRingCenter)) {
            ShapeElementNode snen1 = (ShapeElementNode) node1;

            if (bSideAtoms.get(snen1.getFirstAtomSeq())) { //all in b side
                if ((rotationSide == B_SIDE) || (rotationSide == BOTH_SIDE) || (rotationSide == BOTH_SIDE_QUATFIT)) {
                    return sideDerivative(em, secondNode.getCrd(), thirdNode.getCrd(), node1.getCrd(), node2.getCrd());
                }
                return 0.0;
            } else if (cSideAtoms.get(snen1.getFirstAtomSeq())) { // all in c side
                if ((rotationSide == C_SIDE) || (rotationSide == BOTH_SIDE) || (rotationSide == BOTH_SIDE_QUATFIT)) {
                    return sideDerivative(em, secondNode.getCrd(), thirdNode.getCrd(), node2.getCrd(), node1.getCrd());
                }
                return 0.0;
            } else if (isCentralAtom(snen1.getFirstAtomSeq())){ //snen1 is the centralAtom
                return 0.0;
            } else { // atom from a different molecule!
                throw new AssertionError();
            }
        } else { //correction or ring center: it moves with the side its atoms are on
            // Ring centres and corrections span several atoms, so the marked atom set decides the
            // case. Atoms on central atoms only give 0, atoms on one side give that side's
            // derivative, and atoms on both sides use the three-element formula below.
            workSetA = node1.markAtoms(workSetA);
            workSetB = node1.markAtoms(workSetB);
            boolean b2c = workSetA.get(secondNode.getFirstAtomSeq());
            boolean c2b = workSetB.get(thirdNode.getFirstAtomSeq());
            workSetA.and(bSideAtoms);
            workSetB.and(cSideAtoms);
            if (workSetA.cardinality() == 0 && workSetB.cardinality() == 0) {
                Iterator it = ((ShapeElementCorrection) node1).getAtomSeqIterator();
                while (it.hasNext()) {
                    if (!isCentralAtom((Integer) it.next()))
                        throw new AssertionError();
                }
                return 0.0;
            } else if (workSetA.cardinality() == 0) {
                if ((rotationSide == C_SIDE) || (rotationSide == BOTH_SIDE) || (rotationSide == BOTH_SIDE_QUATFIT)) {
                    return sideDerivative(em, secondNode.getCrd(), thirdNode.getCrd(), node2.getCrd(), node1.getCrd());
                }
                return 0.0;

            } else if (workSetB.cardinality() == 0) {
                if ((rotationSide == B_SIDE) || (rotationSide == BOTH_SIDE) || (rotationSide == BOTH_SIDE_QUATFIT)) {
                    return sideDerivative(em, secondNode.getCrd(), thirdNode.getCrd(), node1.getCrd(), node2.getCrd());
                }
                return 0.0;
            } else {
                workSetA.set(secondNode.getFirstAtomSeq(), b2c);
                workSetB.set(thirdNode.getFirstAtomSeq(), c2b);

                ShapeElement n1 = nodeList.get(workSetA);
                ShapeElement n2 = nodeList.get(workSetB);
                ShapeElement n3 = node2;

                // Three-element case: n1 covers the b-side atoms, n2 the c-side atoms and n3 the
                // partner node, and p1, p2 and p3 are their Gaussian getA values. The energy is
                // scaled by -1/(p1+p2+p3). Each pair term pairs a separation vector with a vector
                // built by getVector3D from the unit axis and a lever arm from a central node.
                // Compared with the one-side sums, BOTH_SIDE keeps the n1-n2 term at full weight
                // and halves the terms with n3.
                double t = 0;
                double p1 = ((ElementFnGaussian) n1.getElementFn()).getA();
                double p2 = ((ElementFnGaussian) n2.getElementFn()).getA();
                double p3 = ((ElementFnGaussian) n3.getElementFn()).getA();

                double[] cv = scratch[0];
                double[] b4 = scratch[1];
                double[] b42 = scratch[2];
                double[] b400 = scratch[3];
                double[] b43 = scratch[4];
                double[] b422 = scratch[5];
                double[] b433 = scratch[6];
                double[] b400R = scratch[7];

                MolGeom.minusVec(secondNode.getCrd(), thirdNode.getCrd(), b42);
                MolGeom.mul(b42, inverseMiddleBondLength());
                MolGeom.minusVec(n1.getCrd(), n2.getCrd(), b4);
                MolGeom.minusVec(n1.getCrd(), n3.getCrd(), b43);
                MolGeom.minusVec(n2.getCrd(), n3.getCrd(), cv);

                MolGeom.minusVec(n1.getCrd(), secondNode.getCrd(), b422);
                MolGeom.minusVec(n2.getCrd(), thirdNode.getCrd(), b433);

                MolGeom.getVector3D(b42, b422, b400R);
                MolGeom.getVector3D(b42, b433, b400);

                t = -em.getEnergy();

                t = t / (p1 + p2 + p3);
                double d = 0;
                if ((rotationSide == BOTH_SIDE) || (rotationSide == BOTH_SIDE_QUATFIT))
                    d = p1 * p2 * 2 * MolGeom.dot3D(b4, b400R) + p1 * p3 * MolGeom.dot3D(b43, b400R) - p2 * p3 * MolGeom.dot3D(cv, b400);
                else {
                    if (rotationSide == B_SIDE)
                        d = 2 * p1 * p2 * MolGeom.dot3D(b4, b400R) + 2 * p1 * p3 * MolGeom.dot3D(b43, b400R);
                    else if (rotationSide == C_SIDE)
                        d = 2 * p1 * p2 * MolGeom.dot3D(b4, b400R) - 2 * p2 * p3 * MolGeom.dot3D(cv, b400);
                }
                return t * d;
            }
        }
    }

    @Override
    public double[] gradient(double[] vector, Interaction gradc) {
        // contributed is reset first so that early returns report no contribution to
        // proximityGradients. Disabled dihedrals, and pairs with no node in this molecule, leave
        // the vector unchanged.
        contributed = false;
        if (!enabled) {
            return vector;
        }

        int mid1 = gradc.getNode1().getMolID();
        int mid2 = gradc.getNode2().getMolID();
        int dId = getMolID();
        if (mid1 != dId && mid2 != dId) return vector;

        if (mid1 == dId && mid2 == dId) { //both nodes are from the same molecule as this dihedral
            if (!canTweakTheseAtoms(gradc)) {
                return vector;
            }
            // contributed is set even when derivateDividedByDist is 0, so proximityGradients still
            // caches a pair whose force is zero now but may become non-zero later.
            contributed = true;
            if (gradc.derivateDividedByDist() == 0) {
                return vector;
            }
            vector[position] += interactionDerivative(gradc);
        } else {
            contributed = true;
            if (gradc.derivateDividedByDist() == 0) {
                return vector;
            }
            vector[position] += nodeDerivative(gradc);
        }
        return vector;
    }

    public double[] ffGradient(double[] vector) {
        // The force-field term is optional and is skipped until setFfi supplies an interface.
        if (forceField != null) {
            vector[position] += forceField.dihedralGradient(secondNode.getFirstAtomSeq(), thirdNode.getFirstAtomSeq());
        }
        return vector;
    }

    public void setFfi(ForceFieldInterface ffi) {
        this.forceField = ffi;
    }

    /**
     * In BOTH_SIDE each side turns by half the step given to rotateBy, so a one-side derivative is
     * halved. BOTH_SIDE_QUATFIT is not halved here.
     */
    private double sideDerivative(Interaction sem, double[] b1, double[] b2, double[] crd1, double[] crd2) {
        double d = derivativeFromPoints(b1, b2, crd1, crd2, sem);
        if (rotationSide == BOTH_SIDE) {
            d = d / 2;
        }
        return d;
    }


    /**
     * Generic method for calculating the derivative of the energy function
     * with respect to this dihedral when the coordinates have been set.
     *
     * @param b1 Dihedral coordinate (first component of the dihedral).
     * @param b2 Dihedral coordinate (second component of the dihedral).
     * @param n1 First node coordinate.
     * @param n2 Second node coordinate.
     * @param em Constraint between the nodes.
     * @return the gradient multiplied by the derived energy
     */
    private double derivativeFromPoints(double[] b1, double[] b2, double[] n1, double[] n2, Interaction em) {

        // The axis always runs from b1 toward... specifically it is b1-b2 scaled by the reciprocal
        // central bond length, and swapping b1 and b2 reverses it. The lever arm is n1 minus b1.
        // The result is the dot product of getVector3D(axis, lever) with n1-n2, scaled by
        // derivateDividedByDist. Slots 0 to 3 of scratch are overwritten.
        double[] mn = scratch[0];
        double[] b12 = scratch[1];
        double[] b42 = scratch[2];
        double[] b400R = scratch[3];

        MolGeom.minusVec(b1, b2, b42);
        MolGeom.mul(b42, inverseMiddleBondLength());

        MolGeom.minusVec(n1, b1, b12);
        MolGeom.getVector3D(b42, b12, b400R);

        MolGeom.minusVec(n1, n2, mn);
        return V.dot(b400R, mn) * em.derivateDividedByDist();
    }

    private static String formatNode(ShapeElementNode a) {
        return "[" + a.getMolID() + ":" + a.getFirstAtomSeq() + "]";
    }

    public void maximizeDistance(ShapeElementNode sen1, ShapeElementNode sen2) {
        if (isDisableForRandomize()) {
            return;
        }
        // The two atoms must be distinct, must not be central atoms, and must belong to this
        // molecule.
        if (sen1.equals(sen2) || sen1.equals(thirdNode) || sen1.equals(secondNode)
                || sen2.equals(thirdNode) || sen2.equals(secondNode)) {
            throw new IllegalStateException("Error selecting atoms: " + sen1.getFirstAtomSeq() + " " + sen2.getFirstAtomSeq() + " on dihedral :\n" + toString());
        }
        if (sen1.getMolID() != getMolID() || sen2.getMolID() != getMolID()) {
            throw new IllegalStateException("Error selecting atoms: " + sen1.getFirstAtomSeq() + " " + sen2.getFirstAtomSeq() + " on dihedral :\n" + toString());
        }

        ShapeElementNode n1 = null;
        ShapeElementNode n2 = null;

        // n1 is the first argument found on the b side and n2 the first found on the c side.
        // Example: with sen1 on c and sen2 on b, the result is n1=sen2 and n2=sen1.
        if (bSideAtoms.get(sen1.getFirstAtomSeq())) {
            n1 = sen1;
        } else if (bSideAtoms.get(sen2.getFirstAtomSeq())) {
            n1 = sen2;
        }

        if (cSideAtoms.get(sen1.getFirstAtomSeq())) {
            n2 = sen1;
        } else if (cSideAtoms.get(sen2.getFirstAtomSeq())) {
            n2 = sen2;
        }
        if (n1 == null || n2 == null) {
            throw new IllegalStateException("Error selecting atoms: " + sen1.getFirstAtomSeq() + " " + sen2.getFirstAtomSeq() + " on dihedral :\n" + toString());
        }

        //create dummy dihedral using N1 N2 and middleAtoms.
        //optimize it for maximal distance

        try {
            // Turning about the shared central bond changes the n1-b-c-n2 torsion by the same
            // amount as this one, so the difference to pi is applied directly. On a linear angle
            // only a message is printed and nothing moves.
            double n1n2DihedralAngle = dihedralAngleOf(n1, secondNode, thirdNode, n2);
            //n1 and n2 have the maximal distance of 3.14
            rotateBy(MolGeom.dihedralDifference(MAX_ANGLE, n1n2DihedralAngle));
        } catch (LinearBondAngleException e) {
            System.err.println(e.getMessage());
        }


    }

    /**
     * returns the angle of this torsion in radians.
     *
     * @return returns the angle of this torsion in radians.
     */
    public double getAngle() {
        return angle;
    }


    /**
     * Caclulates the angle of this torsion in radians.
     *
     * @return the angle of this torsion in radians.
     */
    double computeAngle() throws LinearBondAngleException {
        // Uses the four defining nodes. The result comes from atan2, so it lies in the range -pi
        // to pi.
        return dihedralAngleOf(firstNode, secondNode, thirdNode, fourthNode);
    }

    private double dihedralAngleOf(ShapeElementNode node1, ShapeElementNode node2, ShapeElementNode node3, ShapeElementNode node4) throws LinearBondAngleException {
        double[] b1 = scratch[0];
        double[] b2 = scratch[1];
        double[] b3 = scratch[2];
        double[] vect12 = scratch[3];
        double[] vect23 = scratch[4];


        // Bond vectors node1 to node2, node2 to node3 and node3 to node4, each later scaled to
        // unit length. A zero-length bond fails the U.isDoubleOK check on the reciprocal length.
        b1 = MolGeom.minusVec(node2.getCrd(), node1.getCrd(), b1);
        b2 = MolGeom.minusVec(node3.getCrd(), node2.getCrd(), b2);
        b3 = MolGeom.minusVec(node4.getCrd(), node3.getCrd(), b3);

        double len1 = MolGeom.getLength(b1);
        double len2 = MolGeom.getLength(b2);
        double len3 = MolGeom.getLength(b3);

        len1 = 1.0 / len1;
        len2 = 1.0 / len2;
        len3 = 1.0 / len3;
        if (!U.isDoubleOK(len1) || !U.isDoubleOK(len2) || !U.isDoubleOK(len3)) {
            System.err.println(len1);
            System.err.println(len2);
            System.err.println(len3);
            throw new IllegalStateException("Bond length mismatch " + toString());
        }

        MolGeom.mul(b1, len1);
        MolGeom.mul(b2, len2);
        MolGeom.mul(b3, len3);

        // Dot products of consecutive unit bonds are the bond angle cosines. MolGeom.ifLinear
        // checks them, because a linear angle leaves the torsion undefined.
        double a1Cos = V.dot(b1, b2);
        double a2Cos = V.dot(b2, b3);

        if (MolGeom.ifLinear(a1Cos)) {
            String temp = "a1: " + MolGeom.forHumans(Math.acos(a1Cos)) +
                    " atoms: " + node1.getFirstAtomSeq() + " " + node2.getFirstAtomSeq() + " " + node3.getFirstAtomSeq();
            throw new LinearBondAngleException("Linear bondangle found, cannot calculate dihedral. " +
                    temp);
        }
        if (MolGeom.ifLinear(a2Cos)) {
            String temp = "a2: " + MolGeom.forHumans(Math.acos(a2Cos)) +
                    " atoms: " + node2.getFirstAtomSeq() + " " + node3.getFirstAtomSeq() + " " + node4.getFirstAtomSeq();
            throw new LinearBondAngleException("Linear bondangle found, cannot calculate dihedral.. " +
                    temp);
        }

        MolGeom.getVector3D(b2, b3, vect23);
        MolGeom.getVector3D(b1, b2, vect12);

        return Math.atan2(MolGeom.getLength(b2) * MolGeom.dot3D(b1, vect23), MolGeom.dot3D(vect12, vect23));

    }

    /**
     * Rotates this torsion to a given value. Determines the torsion value
     * and then calls rotateBy() to supply the correct argument. Sets
     * the private field angle to  value.
     *
     * @param value the value the torsion has to rotate to(in radian)
     */
    public void rotateTo(double value) throws LinearBondAngleException {
        // The difference is taken against the cached angle, not the measured one. A stale cache
        // after setVariableValueOnly therefore shifts the result by the same error.
        rotateBy(MolGeom.dihedralDifference(value, getAngle()));
    }

    /**
     * Rotates this torsion with additive value. Rotate either the left side,
     * or the rightside or both sides by half.
     * Sets the private field angle to an additive value.
     *
     * @param value the value to tweak the torsion with(in radian)
     */
    public void rotateBy(double value) {
        // The cached angle always gains the full value. Example: 0.4 in BOTH_SIDE turns each side
        // by 0.2 about opposite axis directions, giving a relative twist of 0.4.
        if (rotationSide == B_SIDE) {
            rotateBSide(value);
        } else if (rotationSide == C_SIDE) {
            rotateCSide(value);
        } else {
            double half = value / 2;
            rotateBSide(half);
            rotateCSide(half);
        }
        this.angle += value;
    }

    //direction for the left side rotation
    private void rotateBSide(double value) {
        // Axis from thirdNode toward secondNode, pivoting on secondNode. rotateCSide uses the
        // reverse direction, so equal arguments turn the two sides in opposite senses.
        rotateAtomsAround(value, secondNode, thirdNode, bSideAtoms);
    }

    //direction for the right side rotation
    private void rotateCSide(double value) {
        rotateAtomsAround(value, thirdNode, secondNode, cSideAtoms);
    }

    /**
     * center and direction are always the two central nodes, which is why the axis is normalised
     * with the middle bond length.
     */
    private void rotateAtomsAround(double value, ShapeElement center, ShapeElement direction, BitSet atoms) {

        double[] dir = scratch[0];

        MolGeom.minusVec(center.getCrd(), direction.getCrd(), dir);
        MolGeom.mul(dir, inverseMiddleBondLength());

        double cosR = MolGeom.cos(value);

        double sinR = MolGeom.sin(value);

        double oneMinusCos = 1.0 - cosR;

        // Every index below atoms.size() is tested, and each set bit is used directly as a
        // nodeList index. The rotated point is written back into the array that getCrd returned.
        for (int i = 0; i < atoms.size(); i++) {
            if (atoms.get(i)) {
                double[] crd = nodeList.get(i).getCrd();
                double[] centerCrd = center.getCrd();
                double x = crd[0] - centerCrd[0];
                double y = crd[1] - centerCrd[1];
                double z = crd[2] - centerCrd[2];

                // rotation around the unit axis dir, relative to the center
                crd[0] = (cosR + oneMinusCos * dir[0] * dir[0]) * x + (oneMinusCos * dir[0] * dir[1] - dir[2] * sinR) * y
                        + (oneMinusCos * dir[0] * dir[2] + dir[1] * sinR) * z;
                crd[1] = (oneMinusCos * dir[0] * dir[1] + dir[2] * sinR) * x + (cosR + oneMinusCos * dir[1] * dir[1]) * y
                        + (oneMinusCos * dir[1] * dir[2] - dir[0] * sinR) * z;
                crd[2] = (oneMinusCos * dir[0] * dir[2] - dir[1] * sinR) * x + (oneMinusCos * dir[1] * dir[2] + dir[0] * sinR) * y
                        + (cosR + oneMinusCos * dir[2] * dir[2]) * z;

                // Translates back from centre-relative coordinates.
                crd[0] += centerCrd[0];
                crd[1] += centerCrd[1];
                crd[2] += centerCrd[2];

            }
        }
    }

    public boolean isDisableForRandomize() {
        return disableForRandomize;

    }

    public void setDisableForRandomize(boolean b) {
        disableForRandomize = b;
    }

    /**
     * Provide a listing of information pertinent to this dihedral.
     *
     * @return the description of this dihedral.
     */
    @Override
    public String toString() {
        String temp = "DIHEDRAL ";
        temp += firstNode.getFirstAtomSeq() + " ";
        temp += secondNode.getFirstAtomSeq() + " ";
        temp += thirdNode.getFirstAtomSeq() + " ";
        temp += fourthNode.getFirstAtomSeq();
        temp += " \n";
        temp += "Angle=" + MolGeom.forHumans(getAngle()) + " \n";
        temp += " Rotate: " + rotationSide + "\n";
        temp += " MolID: " + firstNode.getMolID() + "\n";
        temp += " DisableForRandomize(in ring): " + disableForRandomize + "\n";
        temp += " Enabled: " + enabled + "\n";
        temp += " b side atoms :  " + bSideAtoms + "\n";
        temp += " c side atoms :  " + cSideAtoms + "\n";

        temp += "pos: " + position + "\n";

        temp += " Constraints:\n";
        return temp;
    }

    /**
     * @return returns true if the dihedral can be changed
     */
    @Override
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Set the enabled flag for this dihedral
     *
     * @param enabled turn it true or false
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * @return the molecule ID of the fist atom actually that is also the mol id of the other three atoms
     */
    @Override
    public int getMolID() {
        // The constructor guarantees that all four nodes share this molecule ID.
        return firstNode.getMolID();
    }

    @Override
    public double[] getVariable(double[] init) {
        // Writes the cached angle, not a freshly measured one.
        init[position] = getAngle();
        return init;
    }

    /**
     * Rotates this dihedral to the value stored at its position.
     * @param init a double[]
     */
    @Override
    public void setVariable(double[] init) {
        // Disabled dihedrals ignore the requested value. The checked exception from rotateTo is
        // rethrown unchecked.
        if (!enabled) {
            return;
        }
        try {
            rotateTo(init[position]);
        } catch (LinearBondAngleException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Set the position on the n-dimensional vector that is used to
     * calculate the constraint interactions.
     *
     * @param pos position in vector
     */
    @Override
    public void setPosition(int pos) {
        position = pos;
    }
    
    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public int getLength() {
        // A dihedral occupies exactly one slot of the parameter vector.
        return 1;
    }


    @Override
    public void setVariableValueOnly(double[] init) {
        // Updates the cache only and moves no atoms, so a later rotateTo measures its step from
        // this value.
        angle = init[position];
    }

    public double[] proximityGradients(double[] vector, ProximityConstraint sem, ShapeElementNode[][] pairs) {
        // First call: runs gradient over all pairs, counts those that contribute, and sizes the
        // cache. Each call also overwrites the nodes of sem.
        if (proximityCache == null) {
            // build cache
            int count = 0;
            for (ShapeElementNode[] pair : pairs) {
                sem.setNode1(pair[0]);
                sem.setNode2(pair[1]);
                vector = gradient(vector, sem);
                if (contributed) {
                    ++count;
                }
            }
            proximityCache = new ShapeElementNode[count][];

        } else if (proximityCache.length > 0) {
            // Second call: runs gradient again and stores the contributing pairs. This call must
            // see the same contributing pairs as the first, because the entries are written into
            // the array sized by the first count.
            if (proximityCache[0] == null) {
                // fill cache

                int count = 0;
                for (ShapeElementNode[] pair : pairs) {
                    sem.setNode1(pair[0]);
                    sem.setNode2(pair[1]);
                    vector = gradient(vector, sem);

                    if (contributed) {
                        proximityCache[count++] = pair;
                    }
                }

            } else {
                // use cache
                for (ShapeElementNode[] pair : proximityCache) {
                    sem.setNode1(pair[0]);
                    sem.setNode2(pair[1]);
                    vector[position] += interactionDerivative(sem);
                }
            }
        }
        return vector;
    }

    public void resetMyProximities() {
        // Forces the next proximityGradients call to count and fill the cache again, for example
        // after the pair list changes.
        proximityCache = null;
    }

    @Override
    public boolean isSmallStep(double[] vector) {
        // A requested angle within half a degree of the stored one, on either side, is a small step.
        return Math.abs(MolGeom.dihedralDifference(vector[position], getAngle())) < Math.PI / 360;
    }

}
