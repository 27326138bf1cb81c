/*
 * Holds one molecule in a shape alignment as a list of shape nodes with live coordinates. When
 * enabled, it adds two rigid-body degrees of freedom: a translation of a tracked center and an
 * incremental rotation about that center. An optimizer reads, sets and differentiates these
 * through a shared flat variable array. Enabling needs initVariables(true) first and then
 * setEnableTranslateAndRotate; setVariables moves the translation before the rotation because the
 * rotation pivots on the updated center. Bond data and a lazily built standardized Molecule link
 * the nodes back to a chemical structure, from which coordinates are read and written and display
 * molecules with ring-center, correction and center marker atoms are built. Java serialization
 * gives byte snapshots and deep clones, and the transient working state must then be rebuilt by
 * initVariables.
 */
package beldetia.marvin.alignment;

import beldetia.calculations.clean.Cleaner;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.google.common.base.Preconditions;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;

/**
 * Only the non-transient fields (nodes, shape nodes, distance ranges, bonds, molID, pFactor, the
 * assigned-atom bits) survive toData/create. Every transient field comes back null, zero or false
 * in a clone until initVariables runs again.
 */
public class AlignmentMolecule implements Serializable {

    private static final long serialVersionUID = -8347196348574191816L;
    /**
     * Compared against a squared distance, so two nodes closer than about 0.316 (the square root
     * of 0.1) count as too close.
     */
    private static final double DIST_LIMIT = 0.1;
    /**
     * Ratio that bounds an accepted bond length on both sides. With an ideal length of 1.5 the
     * accepted range is 1.25 to 1.8.
     */
    private static final double BOND_LIMIT = 1.2;
    public NodeList nodes;
    /**
     * Parallel arrays of per-entry range bounds, stored as given by setDistanceRanges. They stay
     * null until then, and distanceRangeStore and toString treat null as "no ranges".
     */
    private double[] lowerDistances;
    private double[] upperDistances;
    /**
     * Filled only by setStandardizedMolecule. checkBondLengths and getOrCreateStandardized iterate
     * it, so it must be set before either runs.
     */
    private Bond[] bonds; // bonds of the molecule
    protected int molID;
    public double pFactor;
    transient double[][] origCrds; // original coordinates
    transient double[][] workCrds; // saved coordinates
    transient StatusMol status;
    transient DegreeOfFeedom transDof;
    transient DegreeOfFeedom quatDof;
    /**
     * Pivot for rotations and the value of the translation variables. initVariables leaves it at
     * the origin until updateCenter computes the real center.
     */
    transient double[] supposedCenter;
    /**
     * Scratch array for the freshly computed center. It holds meaningful values only after
     * getCenterDistance has run.
     */
    transient double[] actualCenter;
    transient Iterator<DegreeOfFeedom> dofIterator;
    /**
     * Shared cursor of the iterator made by createDofIterator. Each iterator pass moves it to 2,
     * and resetDofIndex or update must set it back to 0 before the next pass.
     */
    transient int dofIndex = 0;
    /**
     * Built lazily by getOrCreateStandardized or injected by setStandardizedMolecule. It is
     * transient, so a clone rebuilds it from nodes and bonds.
     */
    private transient StandardizedMolecule standardized;

    /*
     * Underlying shape nodes that creates nodes field.
     */
    final ShapeElementNode[] shapeNodes;
    /**
     * Gates every degree-of-freedom method. The DOF objects and center arrays exist only if
     * initVariables was called with true.
     */
    transient boolean enableTranslateAndRotate = false;

    /**
     * Initializes a new instance of the AlignmentMolecule class.
     *
     * @param nodes Nodes.
     * @param shapeNodes Underlying shape nodes that creates nodes field.
     * @param molID Molecule ID.
     */
    AlignmentMolecule(NodeList nodes, ShapeElementNode[] shapeNodes, int molID) {
        this.nodes = nodes;
        this.shapeNodes = shapeNodes;
        setMolID(molID);
    }

    /**
     * Pushes the id into the status object, if one exists yet, and into every node. Nodes keep
     * their own id because the gradient code tells the two molecules of an interaction apart by
     * node id.
     */
    final void setMolID(int molID) {
        this.molID = molID;
        if (status != null) {
            status.molID = molID;
        }        
        for (int i = 0; i < nodes.size(); i++) {
            nodes.get(i).setMolID(molID);
        }

    }

    /**
     * Returns the nodes.
     */
    public NodeList getNodes() {
        return nodes;
    }

    /**
     * Initialize members.
     *
     * @param enableTranslateAndRotate If <code>true</code> then translation and rotation is enabled.
     */
    public void initVariables(boolean enableTranslateAndRotate) {

        // Takes the id from the first node, so the node list must not be empty.
        this.molID = nodes.get(0).getMolID();
        this.status = new StatusMol(this.molID);
        this.status.setStatus(StatusMol.MOL_IS_RIGID);
        // store original coordinates
        this.origCrds = new double[getAtomCount()][];
        for (int i = 0; i < origCrds.length; i++) {
            origCrds[i] = MolGeom.arrayCopy(nodes.get(i).getCrd());
        }

        // Set before crdSafeRefresh, because that method does nothing while the flag is false.
        this.enableTranslateAndRotate = enableTranslateAndRotate;
        
        // init degree of freedoms
        if (enableTranslateAndRotate) {
            this.supposedCenter = new double[3];
            this.actualCenter = new double[3];
            this.transDof = new DOFTrans();
            this.quatDof = new DOFQuat();
            // Sized for every node, including corrections and ring centers, unlike origCrds.
            workCrds = new double[nodes.size()][3];
            crdSafeRefresh();
        } else {
            supposedCenter = null;
            actualCenter = null;
            transDof = null;
            quatDof = null;
            workCrds = null;
        }
    }

    public AlignmentProperties.ColoringScheme getColoringScheme() {
        return nodes.colorScheme.getScheme();
    }

    public NodeColor getColors() {
        return nodes.colorScheme;
    }

    /**
     * Refreshes the Gaussian products before handing the node list out, so a NodeSum is drawn with
     * current values. Returns null when the node list cannot be visualized.
     */
    public Visualizable getVisualizable() {
        if (nodes instanceof Visualizable) {
            if (nodes instanceof NodeSum) {
                ((NodeSum) nodes).updateGaussianProducts();
            }
            return (Visualizable) nodes;
        } else {
            return null;
        }
    }

    ShapeElementNode[] getShapeNodes() {
        return shapeNodes;
    }

    /**
     * Checks the coordinates to be a valid double.
     */
    void checkCoordinates() {
        // Throws on the first node with a coordinate that U.isDoubleOK rejects, naming the axis.
        for (ShapeElement node : nodes) {
            if (!U.isDoubleOK(node.getCrd()[0])) {
                throw new IllegalStateException("Error in x coordinate of: " + node.toString());
            }
            if (!U.isDoubleOK(node.getCrd()[1])) {
                throw new IllegalStateException("Error in y coordinate of: " + node.toString());
            }
            if (!U.isDoubleOK(node.getCrd()[2])) {
                throw new IllegalStateException("Error in z coordinate of: " + node.toString());
            }
        }
    }

    /**
     * Checks proximity of nodes.
     */
    void checkProximity() {
        // Checks every unordered pair once; with n nodes that is n*(n-1)/2 comparisons, e.g. 45
        // for 10 nodes.
        for (int i = 0; i < nodes.size() - 1; i++) {
            for (int j = i + 1; j < nodes.size(); j++) {
                if (nodes.get(i).getDistSQ(nodes.get(j)) < DIST_LIMIT) {
                    throw new IllegalStateException("Proximity between nodes:\n"
                            + nodes.get(i) + "\n" + nodes.get(j));
                }
            }
        }
    }

    void checkBondLengths() throws AlignmentException {
        for (Bond bond : bonds) {
            double bl = Math.sqrt(nodes.get(bond.atom1).getDistSQ(nodes.get(bond.atom2)));
            // Throws when the found length is below ideal/1.2 or above ideal*1.2. With ideal 1.5,
            // a found 1.2 fails because 1.2*1.2 = 1.44 < 1.5.
            if (bl * BOND_LIMIT < bond.idealLength || bl > bond.idealLength * BOND_LIMIT) {
                throw new AlignmentException("Bond length mismatch between: "
                        + bond.atom1 + " " + bond.atom2
                        + " Expected: " + bond.idealLength
                        + " Found: " + bl);
            }
        }
    }

    public int getRotBondCount() {
        return 0;
    }

    /**
     * The standardized molecule must have exactly the real-atom count, so atom i of the molecule
     * lines up with node i. Bond endpoints are stored as those atom indices.
     */
    void setStandardizedMolecule(StandardizedMolecule standardizedMolecule) {
        Molecule mol = standardizedMolecule.getStandardized();
        if (mol.getAtomCount() != getAtomCount()) {
            throw new IllegalStateException("Atom count mismatch " + mol.getAtomCount() + " " + getAtomCount());
        }
        standardized = standardizedMolecule;
        bonds = new Bond[mol.getBondCount()];
        for (int i = 0; i < mol.getBondCount(); i++) {
            int atom1 = mol.indexOf(mol.getBond(i).getAtom1());
            int atom2 = mol.indexOf(mol.getBond(i).getAtom2());
            // duplicate bond info
            bonds[i] = new Bond(atom1, atom2,
                    mol.getBond(i).getType(),
                    mol.getBond(i).getLength());
        }
    }

    /**
     * Bond duplicator class for molecule duplication.
     */
    static class Bond implements Serializable {

        private static final long serialVersionUID = 1L;
        int atom1;
        int atom2;
        int bondType;
        double idealLength;

        public Bond(int atom1, int atom2, int bondType, double idealLength) {
            super();
            this.atom1 = atom1;
            this.atom2 = atom2;
            this.bondType = bondType;
            this.idealLength = idealLength;
        }
    }

    /**
     * Deserializes a snapshot written by toData. Any failure, including a class mismatch or a cast
     * error, comes back as IllegalStateException, and the stream is closed in every case.
     */
    public static AlignmentMolecule create(byte[] data) {
        ObjectInputStream inStream = null;
        try {
            inStream = new ObjectInputStream(new ByteArrayInputStream(data));
            return (AlignmentMolecule) inStream.readObject();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        } finally {
            try {
                if (inStream != null) {
                    inStream.close();
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Deep copy by a serialize/deserialize round trip. The copy has no transient state, so the
     * caller must run initVariables on it before using degrees of freedom.
     */
    public AlignmentMolecule cloneMolecule() {
        return create(toData());
    }

    public byte[] toData() {
        ObjectOutput outStream = null;
        ByteArrayOutputStream byteStream;
        try {
            byteStream = new ByteArrayOutputStream();
            outStream = new ObjectOutputStream(byteStream);
            outStream.writeObject(this);
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        } finally {
            try {
                if (outStream != null) {
                    outStream.close();
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        // Read only after the object stream is closed in finally, which flushes its buffered bytes
        // into byteStream; reading earlier could return an incomplete snapshot.
        return byteStream.toByteArray();
    }

    DegreeOfFeedom getTransDof() {
        return transDof;
    }

    DegreeOfFeedom getQuatDof() {
        return quatDof;
    }

    void setDistanceRanges(double[] lowerDistances, double[] upperDistances) {
        this.lowerDistances = lowerDistances;
        this.upperDistances = upperDistances;
    }

    /**
     * Returns null until setDistanceRanges has supplied bounds; otherwise builds a new store from
     * the bounds, the color scheme and the current node selection.
     */
    public DistanceRangeStore distanceRangeStore() {
        if (lowerDistances == null) {
            return null;
        }
        return new DistanceRangeStore(lowerDistances, upperDistances, nodes.colorScheme, nodes.getSelectedNodes());
    }

    /**
     * Yields transDof and then quatDof, once per pass, and nothing at all while
     * translate-and-rotate is disabled. The cursor is the outer dofIndex field, so a new pass
     * needs resetDofIndex.
     */
    void createDofIterator() {
        this.dofIterator = new Iterator<DegreeOfFeedom>() {

            @Override
            public boolean hasNext() {
                return isEnableTranslateAndRotate() && dofIndex < 2;
            }

            @Override
            public DegreeOfFeedom next() {

                if (dofIndex == 0) {
                    dofIndex++;
                    return transDof;
                } else if (dofIndex == 1) {
                    dofIndex++;
                    return quatDof;
                }
                // Reached once both degrees of freedom have been handed out in the current pass.
                throw new UnsupportedOperationException();
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("Not supported yet.");
            }
        };
    }

    /**
     * Computes gradients.
     *
     * @param gradient Gradients.
     * @param interactionList Interaction list.
     * @return Gradients.
     */
    double[] computeGradient(double[] gradient, List<? extends AlignmentConstraint> interactionList) {
        // All interactions feed the translation slots first and then the rotation slots. Each DOF
        // writes only its own three positions, so the two loops do not overlap.
        if (isEnableTranslateAndRotate()) {
            for (AlignmentConstraint interaction : interactionList) {
                gradient = transDof.gradient(gradient, interaction);
            }
            for (AlignmentConstraint interaction : interactionList) {
                gradient = quatDof.gradient(gradient, interaction);
            }
        }
        return gradient;
    }

    /**
     * Translation runs first: it moves the nodes and updates supposedCenter, which the rotation
     * then uses as its pivot. Swapping the calls would rotate about the old center.
     */
    void setVariables(double[] var) {
        if (isEnableTranslateAndRotate()) {
            transDof.setVariable(var);
            quatDof.setVariable(var);
        }
    }

    /**
     * Records the optimizer's values without moving any node, for when the coordinates already
     * match them.
     */
    void setVariableValues(double[] var) {
        if (isEnableTranslateAndRotate()) {
            transDof.setVariableValueOnly(var);
            quatDof.setVariableValueOnly(var);
        }
    }

    double[] getVariables(double[] var) {

        if (isEnableTranslateAndRotate()) {
            var = transDof.getVariable(var);
            var = quatDof.getVariable(var);
        }
        return var;
    }

    Iterator<DegreeOfFeedom> getDofIterator() {
        return dofIterator;
    }

    void resetDofIndex() {
        dofIndex = 0;
    }

    void updateGaussianProducts() {
        if (nodes instanceof NodeSum) {
            ((NodeSum) nodes).updateGaussianProducts();
        }
    }

    void updateRingCenters() {
        if (nodes instanceof NodeSum) {
            ((NodeSum) nodes).updateRingCenters();
        }
    }

    /**
     * Resets the DOF cursor and refreshes NodeSum-derived data (Gaussian products, ring centers)
     * after coordinates have changed.
     */
    void update() {
        resetDofIndex();
        updateGaussianProducts();
        updateRingCenters();
    }

    /**
     * Volume is the integral of the node Gaussian sum; plain node lists report 0.
     */
    public double getVolume() {
        if (nodes instanceof NodeSum) {
            return ((NodeSum) nodes).integral();
        } else {
            return 0.0;
        }
    }

    public int getAtomCount() {
        return nodes.getRealAtomCount();
    }

    /**
     * Common base for three-component degrees of freedom. The position is the offset of the first
     * component in the optimizer's variable array and stays -1 until setPosition assigns it.
     */
    abstract class DF3My implements DegreeOfFeedom {

        private int position = -1;

        @Override
        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public int getPosition() {
            return position;
        }

        @Override
        public int getLength() {
            return 3;
        }

        @Override
        public int getMolID() {
            return molID;
        }
    }

    private class DOFTrans extends DF3My {

        @Override
        public double[] gradient(double[] gradient, Interaction interaction) {
            ShapeElement nodeA = interaction.getNode1();
            ShapeElement nodeB = interaction.getNode2();
            if (nodeA.getMolID() != molID && nodeB.getMolID() != molID) {
                return gradient;
            } else if (nodeA.getMolID() == molID && nodeB.getMolID() == molID) {
                return gradient;
            }
            double d = interaction.derivateDividedByDist();
            if (d == 0.0) {
                return gradient;
            }

            double[] aV = nodeA.getCrd();
            double[] bV = nodeB.getCrd();

            if (nodeA.getMolID() != molID) { // force swap to get the first from molA
                aV = nodeB.getCrd();
                bV = nodeA.getCrd();
            }

            gradient[getPosition()] += (aV[0] - bV[0]) * d;
            gradient[getPosition() + 1] += (aV[1] - bV[1]) * d;
            gradient[getPosition() + 2] += (aV[2] - bV[2]) * d;

            return gradient;
        }

        @Override
        public double[] getVariable(double[] var) {
            var[getPosition()] = supposedCenter[0];
            var[getPosition() + 1] = supposedCenter[1];
            var[getPosition() + 2] = supposedCenter[2];
            return var;
        }

        /**
         * Translates every node by the difference between the new variable and supposedCenter,
         * then stores the new value. For example, center (1,0,0) and variable (1.5,0,0) shift
         * every node by +0.5 in x.
         */
        @Override
        public void setVariable(double[] var) {

            double dx = var[getPosition()] - supposedCenter[0];
            double dy = var[getPosition() + 1] - supposedCenter[1];
            double dz = var[getPosition() + 2] - supposedCenter[2];

            for (int index = 0; index < nodes.size(); index++) {
                double[] cc = nodes.get(index).getCrd();
                cc[0] += dx;
                cc[1] += dy;
                cc[2] += dz;
            }
            setVariableValueOnly(var);
        }

        @Override
        public void setVariableValueOnly(double[] var) {

            supposedCenter[0] = var[getPosition()];
            supposedCenter[1] = var[getPosition() + 1];
            supposedCenter[2] = var[getPosition() + 2];
        }

        @Override
        public boolean isEnabled() {
            return enableTranslateAndRotate;
        }

        /**
         * A step counts as small only if every axis moves by less than 0.05.
         */
        @Override
        public boolean isSmallStep(double[] var) {
            if (!isEnabled()) {
                return false;
            }
            double maxStep = 0.05;

            return Math.abs(supposedCenter[0] - var[getPosition()]) < maxStep
                    && Math.abs(supposedCenter[1] - var[getPosition() + 1]) < maxStep
                    && Math.abs(supposedCenter[2] - var[getPosition() + 2]) < maxStep;
        }

        @Override
        public int getLength() {
            return 3;
        }
    }

    /*
     * Rotation degree of freedom using Euler angles.
     */
    class DOFEuler extends DF3My {

        private final RotationByAngles rotation;
        private double angleX = 0.0;
        private double angleY = 0.0;
        private double angleZ = 0.0;
        private final double[] axis = new double[3];
        private final double[] cc = new double[3];
        private final double[] vec = new double[3];
        private final double[] inTrans = new double[3];

        public DOFEuler() {
            super();
            rotation = new EulerRotate();
        }

        /**
         * For each axis, the contribution is the dot product of the inter-molecule vector with
         * MolGeom.getVector3D of that axis and this node's offset from supposedCenter, scaled by
         * derivateDividedByDist.
         */
        @Override
        public double[] gradient(double[] gradient, Interaction interaction) {
            ShapeElement nodeA = interaction.getNode1();
            ShapeElement nodeB = interaction.getNode2();

            if (nodeA.getMolID() != molID && nodeB.getMolID() != molID) {
                return gradient;
            } else if (nodeA.getMolID() == molID && nodeB.getMolID() == molID) {
                return gradient;
            }

            double d = interaction.derivateDividedByDist();
            if (d == 0.0) {
                return gradient;
            }
            double[] inc1 = nodeA.getCrd();
            double[] inc2 = nodeB.getCrd();

            if (nodeA.getMolID() != molID) { // force swap to get the first from molA
                inc1 = nodeB.getCrd();
                inc2 = nodeA.getCrd();
            }

            MolGeom.minusVec(inc1, inc2, inTrans);
            MolGeom.minusVec(inc1, supposedCenter, cc);

            axis[0] = 1.0;
            axis[1] = 0.0;
            axis[2] = 0.0;
            MolGeom.getVector3D(axis, cc, vec);
            gradient[getPosition()] += MolGeom.dot3D(inTrans, vec) * d;

            axis[0] = 0.0;
            axis[1] = 1.0;
            axis[2] = 0.0;
            MolGeom.getVector3D(axis, cc, vec);
            gradient[getPosition() + 1] += MolGeom.dot3D(inTrans, vec) * d;

            axis[0] = 0.0;
            axis[1] = 0.0;
            axis[2] = 1.0;
            MolGeom.getVector3D(axis, cc, vec);
            gradient[getPosition() + 2] += MolGeom.dot3D(inTrans, vec) * d;

            return gradient;
        }

        @Override
        public double[] getVariable(double[] var) {
            var[getPosition()] = angleX;
            var[getPosition() + 1] = angleY;
            var[getPosition() + 2] = angleZ;

            return var;
        }

        /**
         * Builds one rotation from the three angle changes and applies it to each node's offset
         * from supposedCenter, then records the new angles.
         */
        @Override
        public void setVariable(double[] var) {

            double dx = MolGeom.dihedralDifference(var[getPosition()], angleX);
            double dy = MolGeom.dihedralDifference(var[getPosition() + 1], angleY);
            double dz = MolGeom.dihedralDifference(var[getPosition() + 2], angleZ);

            rotation.setEulerXYZ(dx, dy, dz);

            for (int index = 0; index < nodes.size(); index++) {
                double[] cc = nodes.get(index).getCrd();
                cc[0] = cc[0] - supposedCenter[0];
                cc[1] = cc[1] - supposedCenter[1];
                cc[2] = cc[2] - supposedCenter[2];
                double[] ncc = rotation.rotate(cc);
                ncc[0] += supposedCenter[0];
                ncc[1] += supposedCenter[1];
                ncc[2] += supposedCenter[2];
            }
            setVariableValueOnly(var);
        }

        @Override
        public void setVariableValueOnly(double[] var) {
            angleX = var[getPosition()];
            angleY = var[getPosition() + 1];
            angleZ = var[getPosition() + 2];
        }

        @Override
        public boolean isEnabled() {
            return enableTranslateAndRotate;
        }

        /**
         * Small means every angle changes by less than PI/360, half a degree.
         */
        @Override
        public boolean isSmallStep(double[] var) {
            if (!isEnabled()) {
                return false;
            }
            double maxStep = Math.PI / 360.0;

            return Math.abs(MolGeom.dihedralDifference(var[getPosition()], angleX)) < maxStep
                    && Math.abs(MolGeom.dihedralDifference(var[getPosition() + 1], angleY)) < maxStep
                    && Math.abs(MolGeom.dihedralDifference(var[getPosition() + 2], angleZ)) < maxStep;
        }
    }

    /**
     * Rotation expressed as a three-component vector that is turned into a quaternion by
     * QuatRotate.getExpM. Nodes are rotated only by the change since the last set, so the stored
     * vector is a running total.
     */
    private class DOFQuat extends DF3My {

        private double vecX = 0.0;
        private double vecY = 0.0;
        private double vecZ = 0.0;
        private final double[] inTrans = new double[3];
        private final double[] cc = new double[3];
        private final QuatRotate rotate;

        public DOFQuat() {
            super();
            rotate = new QuatRotate();
        }

        @Override
        public int getLength() {
            return 3;
        }

        @Override
        public double[] gradient(double[] gradient, Interaction interaction) {

            ShapeElement nodeA = interaction.getNode1();
            ShapeElement nodeB = interaction.getNode2();

            if (nodeA.getMolID() != molID && nodeB.getMolID() != molID) {
                return gradient;
            } else if (nodeA.getMolID() == molID && nodeB.getMolID() == molID) {
                return gradient;
            }
            double d = interaction.derivateDividedByDist();
            if (d == 0.0) {
                return gradient;
            }
            double[] aV = nodeA.getCrd();
            double[] bV = nodeB.getCrd();

            if (nodeA.getMolID() != molID) { // force swap to get the first from molA
                aV = nodeB.getCrd();
                bV = nodeA.getCrd();
            }
            MolGeom.minusVec(aV, bV, inTrans);
            MolGeom.mul(inTrans, d);
            MolGeom.minusVec(aV, supposedCenter, cc);

            // The derivative matrix is taken at the zero rotation vector, because the nodes
            // already carry every rotation applied so far and the gradient is local to the current
            // pose.
            Matrix3x3 mj = rotate.getdRdV3XVab(0.0, 0.0, 0.0, cc);

            // Allocated per call, while inTrans and cc are reused fields, so one DOFQuat instance
            // must not compute gradients from several threads at once.
            double[] dE = new double[3];
            mj.multiplyByVec(inTrans, dE);

            gradient[getPosition()] += dE[0];
            gradient[getPosition() + 1] += dE[1];
            gradient[getPosition() + 2] += dE[2];

            return gradient;
        }

        @Override
        public double[] getVariable(double[] var) {
            var[getPosition()] = vecX;
            var[getPosition() + 1] = vecY;
            var[getPosition() + 2] = vecZ;

            return var;
        }

        @Override
        public void setVariable(double[] var) {

            // The previous vector is kept because only the difference between old and new is
            // turned into a rotation. Setting the same vector twice leaves the nodes unmoved.
            double prevX = vecX;
            double prevY = vecY;
            double prevZ = vecZ;

            setVariableValueOnly(var);

            // add only differences
            double[] dVar = new double[3];
            dVar[0] = vecX - prevX;
            dVar[1] = vecY - prevY;
            dVar[2] = vecZ - prevZ;

            rotateNodes(rotate.getExpM(dVar));
        }

        @Override
        public void setVariableValueOnly(double[] var) {
            vecX = var[getPosition()];
            vecY = var[getPosition() + 1];
            vecZ = var[getPosition() + 2];
        }

        /**
         * Rotates each node about supposedCenter: shift to the pivot, rotate, shift back. The
         * translation must already have updated supposedCenter.
         */
        private void rotateNodes(Quaternion quat) {

            quat.updateRotationMatrix();
            for (ShapeElement node : nodes) {
                double[] mm = node.getCrd();
                MolGeom.minusVec(mm, supposedCenter, mm);
                quat.rotate(mm);
                MolGeom.plusVec(mm, supposedCenter, mm);
            }
        }

        @Override
        public boolean isEnabled() {
            return enableTranslateAndRotate;
        }

        /**
         * Always false, so this rotation never reports a small step.
         */
        @Override
        public boolean isSmallStep(double[] var) {
            return false;
        }
    }

    /**
     * Recomputes the supposed center coordinates.
     */
    void updateCenter() {
        // No-op when translate-and-rotate is disabled, because supposedCenter is then null.
        if (isEnableTranslateAndRotate()) {
            supposedCenter = computeCenter(supposedCenter);
        }
    }

    /**
     * Returns molecule center coordinates.
     *
     * @param cc Center coordinates.
     * @return Center coordinates.
     */
    double[] computeCenter(double[] cc) {
        // Plain average over the nodes flagged as centering members. Nodes at (0,0,0) and (2,0,0)
        // give (1,0,0).
        cc[0] = 0;
        cc[1] = 0;
        cc[2] = 0;

        int count = 0;

        for (int n = 0; n < this.nodes.size(); n++) {
            if (nodes.get(n).isCenteringMembers()) {
                double[] tmp = nodes.get(n).getCrd();
                cc[0] += tmp[0];
                cc[1] += tmp[1];
                cc[2] += tmp[2];
                count++;
            }
        }
        // Guards the division below: with no centering members there is no center to report.
        if (count == 0) {
            throw new UnsupportedOperationException("No atom selected for center");
        }
        cc[0] /= count;
        cc[1] /= count;
        cc[2] /= count;

        return cc;
    }

    /**
     * Only the real-atom nodes are read, and each must be a ShapeElementNode or the cast fails.
     */
    int[] getNodeTypes() {
        int[] res = new int[getAtomCount()];
        for (int i = 0; i < res.length; i++) {
            res[i] = ((ShapeElementNode) nodes.get(i)).getType();
        }
        return res;
    }

    public int getMolID() {
        return molID;
    }

    public int getNodeCount() {
        return nodes.size();
    }

    /**
     * Distance between the tracked pivot and the center of the current coordinates; this call is
     * also what fills actualCenter.
     */
    double getCenterDistance() {
        if (isEnableTranslateAndRotate()) {
            actualCenter = computeCenter(actualCenter);
            return Math.sqrt(MolGeom.getDistSq(supposedCenter, actualCenter));
        } else {
            return 0.0;
        }
    }

    /**
     * Moves the tracked center onto the center of the current coordinates and returns how far
     * it had drifted.
     */
    double recenter() {
        double displacement = getCenterDistance();
        updateCenter();
        return displacement;
    }

    /**
     * Writes the current node coordinates into the standardized molecule, creating it if needed,
     * and then returns its coordinate-carrying form.
     */
    Molecule getCurrentMolecule() {
        MolGeom.putCoordinates(getOrCreateStandardized().getStandardized(), getMolCrd());
        return standardized.getStandardizedWithCoords();
    }

    /**
     * Returns the saved coordinate array of the last node equal to the argument; it is the stored
     * array itself, so writes to it change the saved copy. An unmatched node gets a fresh zero
     * vector.
     */
    double[] getWorkCrd(ShapeElement node) {
        double[] res = new double[3];
        for (int i = 0; i < nodes.size(); i++) {
            if (nodes.get(i).equals(node)) {
                res = workCrds[i];
            }
        }
        return res;
    }

    boolean isRigidMol() {
        return status.isRigidMol();
    }

    boolean isRigidPath() {
        return status.isRigidPath();
    }

    boolean isRigid() {
        return isRigidMol() || isRigidPath();
    }

    /*
     * Restores the original coordinates of the atoms.
     */
    void restoreOrigCrds() {
        // Only real atoms are restored, matching what initVariables stored. Other nodes keep their
        // present positions.
        for (int i = 0; i < getAtomCount(); i++) {
            double[] cc = nodes.get(i).getCrd();
            MolGeom.arrayCopy(origCrds[i], cc);
        }
    }

    /**
     * Saves the node coordinates.
     */
    public void crdSafeRefresh() {
        if (isEnableTranslateAndRotate()) {
            for (int i = 0; i < nodes.size(); i++) {
                double[] tmp = nodes.get(i).getCrd();
                workCrds[i][0] = tmp[0];
                workCrds[i][1] = tmp[1];
                workCrds[i][2] = tmp[2];
            }
        }
    }

    public void crdMolRefresh() {
        if (isEnableTranslateAndRotate()) {
            for (int i = 0; i < nodes.size(); i++) {
                double[] tmp = nodes.get(i).getCrd();
                tmp[0] = workCrds[i][0];
                tmp[1] = workCrds[i][1];
                tmp[2] = workCrds[i][2];
            }
            // Coordinates moved back, so the pivot is recomputed to match them.
            updateCenter();
        }
    }

    /**
     * The molecule must have exactly the real-atom count. After copying, the snapshot is taken and
     * derived data refreshed, so a later crdMolRefresh returns to these positions.
     */
    void setCoordinates(Molecule mol) {
        double[][] crd = MolGeom.getCoordniates(mol);
        Preconditions.checkArgument(crd.length == getAtomCount());
        for (int i = 0; i < crd.length; i++) {
            double[] tmp = nodes.get(i).getCrd();
            tmp[0] = crd[i][0];
            tmp[1] = crd[i][1];
            tmp[2] = crd[i][2];
        }
        crdSafeRefresh();
        update();
    }

    StatusMol getStatus() {
        return status;
    }

    public double[][] getMolCrd() {
        double[][] res = new double[getAtomCount()][];
        for (int i = 0; i < res.length; i++) {
            res[i] = nodes.get(i).getCrd();
        }
        return res;
    }

    /**
     * Resets the real-atom nodes to the standardized molecule's coordinates. Unlike
     * setCoordinates, the work snapshot is left unchanged.
     */
    void syncCrdsFromStandardized() {
        double[][] orig = MolGeom.getCoordniates(getOrCreateStandardized().getStandardized());
        for (int i = 0; i < getAtomCount(); i++) {
            double[] tmp = nodes.get(i).getCrd();
            tmp[0] = orig[i][0];
            tmp[1] = orig[i][1];
            tmp[2] = orig[i][2];
        }
        update();
    }

    /**
     * Sets coordinates.
     *
     * @param crd Coordinates.
     */
    void setCrds(double[][] crd) {
        if (crd.length != nodes.size()) {
            throw new AssertionError("crd.length: " + crd.length + " nodes.size: " + nodes.size());
        }
        for (int i = 0; i < nodes.size(); i++) {
            double[] tmp = nodes.get(i).getCrd();
            tmp[0] = crd[i][0];
            tmp[1] = crd[i][1];
            tmp[2] = crd[i][2];
        }
    }

    /**
     * Lazily rebuilds a Molecule from the real-atom nodes, each of which must be a
     * ShapeElementAtomic, and from the stored bonds. bonds must be set by then. Pharmacophore
     * coloring selects the pharmacophore standardization; anything else keeps the original.
     */
    StandardizedMolecule getOrCreateStandardized() {
        if (standardized == null) {
            Molecule mol = new Molecule();
            mol.setDim(3);
            int count = nodes.size();
            if (nodes instanceof NodeSum) {
                count = ((NodeSum) nodes).getRealAtomCount();
            }
            for (int i = 0; i < count; i++) {
                ShapeElementAtomic node1 = (ShapeElementAtomic) nodes.get(i);
                mol.add(new MolAtom(node1.getOriginalAtomType(),
                        node1.getCrd()[0], node1.getCrd()[1], node1.getCrd()[2]));
            }
            for (Bond bond : bonds) {
                mol.add(new MolBond(mol.getAtom(bond.atom1), mol.getAtom(bond.atom2), bond.bondType));
            }
            StandardizedMolecule.Standardization standardization = StandardizedMolecule.Standardization.USE_ORIGINAL;
            if (nodes.colorScheme instanceof NodeColor.PharmacophoreColoring) {
                standardization = StandardizedMolecule.Standardization.PHARMACOPHORE;
            }
           standardized = new StandardizedMolecule(mol, standardization);
        }
        return standardized;
    }

    public Molecule getMoleculeOrig() {
        return getOrCreateStandardized().cloneOriginal();
    }

    /**
     * Ring centers are the last getRingCenterCount nodes. One atom is appended per center at its
     * position, in node order. With overlap set, every center gets the same fixed atomic number;
     * otherwise the number comes from the center's original atom type, overridden for aliphatic or
     * aromatic center types.
     */
    Molecule addRingCenterAtoms(Molecule mol, boolean overlap) {
        if (!(nodes instanceof NodeSum)) {
            return mol;
        }
        NodeSum sumNodes = (NodeSum) nodes;
        for (int i = sumNodes.size() - sumNodes.getRingCenterCount(); i < sumNodes.size(); i++) {
            ShapeElementRingCenter ringCenter = (ShapeElementRingCenter) sumNodes.get(i);
            int atomicNum = ringCenter.getOriginalAtomType();
            if (NodeColor.isAliphaticRingCenter(ringCenter.getType())) {
                atomicNum = 74;
            }
            if (NodeColor.isAromaticRingCenter(ringCenter.getType())) {
                atomicNum = 42;
            }
            MolAtom atom = null;
            if (overlap) {
                atom = new MolAtom(134);
            } else {
                atom = new MolAtom(atomicNum);
            }
            atom.setXYZ(ringCenter.getCrd()[0], ringCenter.getCrd()[1], ringCenter.getCrd()[2]);
            mol.add(atom);
        }
        return mol;
    }

    /**
     * Set 1 (blue) holds every atom and set 2 (yellow) the selected ones. Every real atom gets an
     * index-and-type label, while ring centers are labeled only when selected.
     */
    Molecule createSelectionMolecule() {
        Molecule mol = getMoleculeOrig().cloneMolecule();
        addRingCenterAtoms(mol, false);
        NodeSum sumNodes = (NodeSum) nodes;

        MDocument mdoc = new MDocument(mol);
        mdoc.setAtomSetColorMode(1, 1);
        mdoc.setAtomSetRGB(1, Color.BLUE.getRGB());
        mdoc.setAtomSetColorMode(2, 1);
        mdoc.setAtomSetRGB(2, Color.YELLOW.getRGB());
        for (int seq = 0; seq < mol.getAtomCount(); seq++) {
            mol.getAtom(seq).setSetSeq(1);
        }

        // atoms
        for (int j = 0; j < sumNodes.getRealAtomCount(); j++) {
            ShapeElementAtomic an = (ShapeElementAtomic) sumNodes.get(j);
            MolAtom atom = mol.getAtom(j);
            atom.setExtraLabel("" + j + nodes.colorScheme.typeLabel(an.getType()));
            if (an.isSelected()) {
                atom.setSetSeq(2);
            }
        }

        // ring centers
        int firstRingCenter = sumNodes.size() - sumNodes.getRingCenterCount();
        for (int j = firstRingCenter; j < sumNodes.size(); j++) {
            ShapeElementRingCenter rcn = (ShapeElementRingCenter) sumNodes.get(j);
            // Correction nodes sit between real atoms and ring centers in the node list but are
            // not added to the molecule, so the offset closes that gap. With 10 real atoms, 15
            // nodes and 2 ring centers, node 13 maps to atom 10 and node 14 to atom 11.
            MolAtom ma = mol.getAtom(j - firstRingCenter + sumNodes.getRealAtomCount());
            if (rcn.isSelected()) {
                ma.setExtraLabel("" + j + nodes.colorScheme.typeLabel(rcn.getType()));
                ma.setSetSeq(2);
            }
        }
        return mol;
    }

    Molecule createOverlapMolecule() {
        Molecule mol = getMoleculeOrig().cloneMolecule();
        addRingCenterAtoms(mol, true);
        NodeSum sumNodes = (NodeSum) nodes;
        MDocument mdoc = new MDocument(mol);
        mdoc.setAtomSetColorMode(1, 1);
        mdoc.setAtomSetRGB(1, Color.BLACK.getRGB());
        mdoc.setAtomSetColorMode(2, 1);
        mdoc.setAtomSetRGB(2, Color.GREEN.getRGB());
        for (int seq = 0; seq < mol.getAtomCount(); seq++) {
            mol.getAtom(seq).setSetSeq(1);
        }

        // atoms
        for (int j = 0; j < sumNodes.getRealAtomCount(); j++) {
            ShapeElementAtomic an = (ShapeElementAtomic) sumNodes.get(j);
            MolAtom ma = mol.getAtom(j);
            if (an.isSelected()) {
                String label = nodes.colorScheme.typeLabel(an.getType());
                ma.setExtraLabel("" + j + label);
                ma.setSetSeq(2);
            }
        }

        // ring centers
        int firstRingCenter = sumNodes.size() - sumNodes.getRingCenterCount();
        for (int j = firstRingCenter; j < sumNodes.size(); j++) {
            ShapeElementRingCenter rcn = (ShapeElementRingCenter) sumNodes.get(j);
            MolAtom ma = mol.getAtom(j - firstRingCenter + sumNodes.getRealAtomCount());
            if (rcn.isSelected()) {
                ma.setExtraLabel("" + j + nodes.colorScheme.typeLabel(rcn.getType()));
                ma.setSetSeq(2);
            }
        }

        // Bonds added from here on only steer Cleaner.clean and are removed afterwards, leaving
        // the original bond list.
        int firstBond = mol.getBondCount();
        // temporary bonds for the ring centers
        // The first ring-center atom follows the real atoms. The index moves by one per ring, not
        // per member bond.
        int atomSeq = getAtomCount();
        for (int j = firstRingCenter; j < sumNodes.size(); j++) {
            ShapeElementRingCenter ring = (ShapeElementRingCenter) sumNodes.get(j);
            for (ShapeElementAtomic atom : ring.getMembers()) {
                MolAtom centerAtom = mol.getAtom(atomSeq);
                // Members are located in the molecule through their first atom sequence number.
                MolAtom memberAtom = mol.getAtom(atom.getFirstAtomSeq());
                mol.add(new MolBond(centerAtom, memberAtom));
            }
            atomSeq += 1;
        }
        Cleaner.clean(mol, 2, "");
        // Removing from the end keeps the indices of the original bonds, which come first,
        // unchanged.
        while (mol.getBondCount() > firstBond) {
            mol.removeBond(mol.getBondCount() - 1);
        }
        return mol;
    }

    /**
     * Appends two labeled atoms at the supposed and actual centers. Returns the molecule unchanged
     * when translate-and-rotate was not enabled at initVariables; actualCenter holds zeros until
     * getCenterDistance has run.
     */
    Molecule addCenterAtoms(Molecule mol2) {

        if (supposedCenter == null) {
            return mol2;
        }
        MolAtom sup = new MolAtom(1);
        sup.setXYZ(supposedCenter[0], supposedCenter[1], supposedCenter[2]);
        mol2.add(sup);
        sup.setExtraLabel("centerSupposed");

        MolAtom act = new MolAtom(1);
        act.setXYZ(actualCenter[0], actualCenter[1], actualCenter[2]);
        mol2.add(act);
        act.setExtraLabel("centerActual");
        return mol2;
    }

    /**
     * Walks the run of correction nodes right after the real atoms and stops at the first node of
     * another kind. Each is updated before its position is read, and the order's parity picks the
     * atomic number: order 2 gives 7, order 3 gives 8.
     */
    Molecule addCorrectionAtoms(Molecule mol) {
        // Ring centers, if any, follow the corrections at the end of the node list.
        for (int i = getAtomCount(); i < nodes.size() && nodes.get(i) instanceof ShapeElementCorrection; i++) {
            ShapeElementCorrection corr = (ShapeElementCorrection) nodes.get(i);
            corr.update();
            int atomicNum = 8;
            if (corr.getOrder() % 2 == 0) {
                atomicNum = 7;
            }
            MolAtom atom = new MolAtom(atomicNum);
            atom.setXYZ(corr.getCrd()[0], corr.getCrd()[1], corr.getCrd()[2]);
            mol.add(atom);
        }
        return mol;
    }

    double[][] getNodeCrds() {
        double[][] crd = new double[getNodeCount()][];
        for (int i = 0; i < crd.length; i++) {
            crd[i] = nodes.get(i).getCrd();
        }
        return crd;
    }
    /**
     * Indexed by real-atom position; correction nodes are answered through their member bits.
     */
    private final BitSet assignedAtoms = new BitSet();

    public void setAssigned(int position, boolean assigned) {
        assignedAtoms.set(position, assigned);
    }

    /**
     * A position past the real atoms must be a correction node; it counts as assigned if any of
     * its members is. Members {3,5} with only atom 5 assigned give true.
     */
    boolean isAssigned(int position) {
        if (position < nodes.getRealAtomCount()) {
            return assignedAtoms.get(position);
        } else {
            ShapeElementCorrection correction = (ShapeElementCorrection) nodes.get(position);
            BitSet bs = new BitSet();
            bs.or(correction.members);
            bs.and(assignedAtoms);
            return bs.cardinality() > 0;
        }
    }

    public void clearAssigned() {
        assignedAtoms.clear();
    }

    @Override
    public String toString() {
        String result = "molID: " + molID + "\n";
        result += "Nodes:\n";
        for (int i = 0; i < nodes.size(); i++) {
            ShapeElement node = nodes.get(i);
            result += i + " " + node.toString() + "\n";
        }
        if (lowerDistances != null) {
            result += "Distance ranges on selected nodes:\n";
            for (int i = 0; i < lowerDistances.length; i++) {
                result += lowerDistances[i] + " " + upperDistances[i] + "\n";
            }
        }
        return result;
    }

    ShapeElement getNode(int i) {
        return nodes.get(i);
    }

    public boolean isEnableTranslateAndRotate() {
        return enableTranslateAndRotate;
    }

    public void setEnableTranslateAndRotate(boolean enableTranslateAndRotate) throws AlignmentException {
        // Disabling is always allowed, but enabling needs both DOF objects, which only
        // initVariables(true) creates.
        if (transDof != null && quatDof != null || !enableTranslateAndRotate) {
            this.enableTranslateAndRotate = enableTranslateAndRotate;
        } else {
            throw new AlignmentException("translate and rotate was not enabled at initVariables");
        }
        // A fresh iterator and cursor are needed after each switch, since hasNext reads the flag.
        createDofIterator();
        resetDofIndex();
    }

    /**
     * With 15 nodes, 10 real atoms and 2 ring centers there are 3 corrections, so (true,true)
     * gives 15 and (false,true) gives 12. Plain node lists count only real atoms.
     */
    int countAtoms(boolean corrections, boolean ringcenters) {
        int corr = 0;
        int ringCenter = 0;
        if (nodes instanceof NodeSum) {
            NodeSum snodes = (NodeSum) nodes;
            if (ringcenters) {
                ringCenter = snodes.getRingCenterCount();
            }
            if (corrections) {
                corr = snodes.size() - snodes.getRealAtomCount() - snodes.getRingCenterCount();
            }
        }
        return getAtomCount() + corr + ringCenter;
    }

    /**
     * Atomic nodes answer with their first atom sequence number. Other nodes are searched among
     * the non-atom nodes; without corrections the correction count is subtracted, which matches
     * the atom order of addRingCenterAtoms. In the 15/10/2 example, node 13 becomes 10.
     */
    int getNodeIndex(ShapeElement node, boolean corrections) {
        if (node instanceof ShapeElementAtomic) {
            return ((ShapeElementAtomic) node).getFirstAtomSeq();
        } else {
            NodeSum snodes = (NodeSum) nodes;
            int atomSeq = -1;
            for (int seq = snodes.getRealAtomCount(); seq < snodes.size(); seq++) {
                if (snodes.get(seq).equals(node)) {
                    atomSeq = seq;
                    break;
                }
            }
            if (!corrections) {
                atomSeq -= snodes.size() - snodes.getRealAtomCount() - snodes.getRingCenterCount();
            }
            return atomSeq;
        }
    }

    /**
     * Starts from the current coordinates, not the original ones. Every atom is put in set 2
     * (yellow), and selected nodes are moved to set 3 (red) and labeled.
     */
    public Molecule showSelectedNodes() {
        Molecule mol = getCurrentMolecule().cloneMolecule();
        addRingCenterAtoms(mol, false);
        MDocument doc = new MDocument(mol);
        doc.setAtomSetColorMode(2, 1);
        doc.setAtomSetRGB(2, Color.YELLOW.getRGB());
        doc.setAtomSetColorMode(3, 1);
        doc.setAtomSetRGB(3, Color.RED.getRGB());
        for (int i = 0; i < mol.getAtomCount(); i++) {
            mol.getAtom(i).setSetSeq(2);
        }
        for (ShapeElementNode node : nodes.getSelectedNodes()) {
            int atomSeq = getNodeIndex(node, false);
            mol.getAtom(atomSeq).setSetSeq(3);
            mol.getAtom(atomSeq).setExtraLabel("" + atomSeq + "_" + nodes.colorScheme.typeLabel(node.getType()));
        }
        return mol;
    }

    /**
     * Overlap of the molecule with itself in the given accuracy mode. An AlignmentException is
     * rethrown as IllegalArgumentException.
     */
    public double ownOverlap(AlignmentAccuracyMode accuracy) {
        try {
            VolumeOverlap func = new VolumeOverlap(this, this);
            func.setMode(accuracy.getMode());
            func.update();
            return func.getWeightedOverlap();
        } catch (AlignmentException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Six variables (3 translation plus 3 rotation) when enabled, otherwise none.
     */
    int getVariableCount() {
        int result = 0;
        if (enableTranslateAndRotate) {
            result = transDof.getLength() + quatDof.getLength();
        }
        return result;
    }
}
