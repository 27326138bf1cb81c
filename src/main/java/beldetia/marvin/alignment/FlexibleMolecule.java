/*
 * Extends an alignment molecule with rotatable bonds (dihedrals), so torsion angles become
 * optimisation variables next to the inherited rigid-body ones. functionValue and computeGradient
 * sum four kinds of term: user intra-molecular constraints, ring-closure constraints, proximity
 * pairs that are scored through one shared ProximityConstraint, and force-field dihedral energies
 * when that constraint is a ProximityConstraintFF. getVariables, setVariables and
 * setVariableValues each walk the enabled dihedrals in list order after the superclass, so their
 * vector positions line up. update must run after coordinates change, because it refreshes
 * constraints, dihedral angles and proximities in that order. The rigid status bits decide whether
 * any dihedral counts as a variable, and the degree-of-freedom iterator is rebuilt whenever they
 * change.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

class FlexibleMolecule extends AlignmentMolecule {
    /**
     * Ring-closure constraints; their energies and gradients count only while ringEnabled is true,
     * and updateConstraints refreshes them on every update.
     */
    private final List<MolecularConstraint> ringConstraints;

    /**
     * Stays null until addIntraMolConstr accepts a constraint, so the readers check for null
     * before they iterate.
     */
    private transient ArrayList<MolecularConstraint> intraMolConstraints;
    private final List<Dihedral> dihedrals;
    /**
     * Runtime switches for the proximity and ring terms in functionValue and computeGradient.
     */
    private transient boolean proximityEnabled = true;
    private transient boolean ringEnabled = true;
    /**
     * One instance scores every proximity pair: functionValue overwrites its two nodes for each
     * pair, so afterwards it holds the last pair scored.
     */
    private ProximityConstraint proximityConstraint;
    /**
     * Two pair sets; getProximityEnabledNodes returns the selected set when selectedMode is on and
     * this one otherwise.
     */
    private ShapeElementNode[][] proximityEnabledNodes;
    private ShapeElementNode[][] proximityEnabledNodesSelected;
    private boolean selectedMode = false;

    /**
     * Built lazily by getShortestPath; being transient, it is null after deserialization and is
     * rebuilt on first use.
     */
    private transient ShortestPath shortestPath;
    /**
     * Indexed by two atom indices; a value of zero or more is the position in dihedrals of the
     * bond between them, and a negative value means there is none.
     */
    private final int[][] dihedralIndex;
    static final boolean CENTER_DISPLACEMENT = true;

    /**
     * Stores the dihedral list, ring constraints and bond index as given; shapeType plays no part
     * here.
     */
    FlexibleMolecule(int molId, NodeList nodes, ShapeElementNode[] shapes, ArrayList<Dihedral> dihedrals, ArrayList<MolecularConstraint> ringCtrs, int[][] dihedralIndex, int shapeType) throws AlignmentException, MolGeom.LinearBondAngleException {
        super(nodes, shapes, molId);
        this.dihedrals = dihedrals;
        this.ringConstraints = ringCtrs;
        this.dihedralIndex = dihedralIndex;
    }

    public void setSelectedMode(boolean selectedMode) {
        this.selectedMode = selectedMode;
    }

    /**
     * Deserialization skips field initializers, so the transient switches are set back to their
     * defaults here; otherwise a copy from AlignmentMolecule.create would drop the proximity and
     * ring terms.
     */
    private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
        in.defaultReadObject();
        proximityEnabled = true;
        ringEnabled = true;
    }

    @Override
    public void initVariables(boolean nodePositionsToBeChanged) {
        super.initVariables(nodePositionsToBeChanged);
        // A molecule with no dihedrals is rejected here; otherwise the dihedral count is recorded
        // and both rigid flags are cleared, so the dihedrals count as variables.
        if (!dihedrals.isEmpty()) {
            status.setDihedralCount(dihedrals.size());
            status.cleanRigidMol();
            status.cleanRigidPath();
        } else {
            throw new IllegalStateException("rigid molecule was found");
        }
    }

    private ShortestPath getShortestPath() {
        if (shortestPath != null) {
            return shortestPath;
        } else {
            // Atom indices in path queries are those of the standardized structure, and the result
            // is cached for later calls.
            Molecule m = getOrCreateStandardized().getStandardized();
            shortestPath = new ShortestPathImpl(m);
            return shortestPath;
        }
    }

    public void setProximityConstraint(ProximityConstraint ctr) {
        this.proximityConstraint = ctr;
    }

    public void setProximityEnabledNodes(ShapeElementNode[][] nodes) {
        proximityEnabledNodes = nodes;
    }

    public void setProximityEnabledNodesSelected(ShapeElementNode[][] nodes) {
        proximityEnabledNodesSelected = nodes;
    }

    public ShapeElementNode[][] getProximityEnabledNodes() {
        if (selectedMode) {
            return proximityEnabledNodesSelected;
        } else {
            return proximityEnabledNodes;
        }
    }

    public String dihedsToString() {
        StringBuilder sb = new StringBuilder();
        for (Dihedral dihed : dihedrals) {
            // Each output line holds the first-atom indices of one dihedral's two central nodes.
            sb.append(dihed.secondNode.getFirstAtomSeq()).append(" ").append(dihed.thirdNode.getFirstAtomSeq()).append("\n");
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        String st = super.toString();
        st += "Dihedrals:\n";
        for (Dihedral dihedral : dihedrals) {
            st += dihedral.toString() + "\n";
        }

        st += "Ring Constraints:\n";
        for (MolecularConstraint constraint : ringConstraints) {
            st += constraint.toString() + "\n";
        }

        st += "Proximity Constraints:\n";
        // Lists the non-selected pair set even when selectedMode is on.
        for (ShapeElementNode[] pairs : proximityEnabledNodes) {
            st += pairs[0].getFirstAtomSeq() + " " + pairs[1].getFirstAtomSeq() + "\n";
        }

        return st;
    }

    @Override
    void createDofIterator() {
        // Counts the iterator's slots: two for transDof and quatDof when transDof exists, plus one
        // per dihedral unless the molecule is rigid. For example, with transDof set and three
        // dihedrals on a flexible molecule the count is 5: trans, quat, then dihedrals 0, 1 and 2.
        int count = 0;
        if (transDof != null) {
            //the second node in case of the 2-center-representation case
            count = 2;
        }
        if (!isRigid()) {
            //dihedrals
            count += dihedrals.size();
        }
        final int count_ = count;
        dofIterator = new Iterator<DegreeOfFeedom>() {
            public boolean hasNext() {
                // The bound is taken when the iterator is built, so setRigidPath and setRigidMol
                // rebuild the iterator to follow a change of status.
                return dofIndex < count_;
            }

            public DegreeOfFeedom next() {
                if (transDof == null) {
                    return dihedrals.get(dofIndex++);
                } else {
                    if (dofIndex == 0) {
                        dofIndex++;
                        return transDof;
                    } else if (dofIndex == 1) {
                        dofIndex++;
                        return quatDof;
                    } else {
                        // Subtracts the two rigid-body slots, so dofIndex 2 maps to dihedral 0.
                        return dihedrals.get(dofIndex++ - 2);
                    }
                }
            }

            public void remove() {
                throw new IllegalStateException("Not supported yet.");
            }
        };
    }

    @Override
    int getVariableCount() {
        // Adds every dihedral, enabled or not, unless the molecule is rigid.
        int count = super.getVariableCount();
        if (!isRigid()) {
            count += dihedrals.size();
        }
        return count;
    }

    public void freezeFlexibleBond(int i1, int i2, boolean freezed) {
        // A bond needs two distinct atoms, so equal indices are rejected.
        if (i2 == i1) {
            throw new IllegalStateException();
        }
        for (Dihedral dihedral : dihedrals) {
            // The check ignores the order of i1 and i2; if no dihedral has both as central atoms,
            // nothing changes.
            if (dihedral.isCentralAtom(i1) && dihedral.isCentralAtom(i2)) {
                dihedral.setEnabled(!freezed);
            }
        }
    }

    public List<MolecularConstraint> getRingConstraints() {
        return ringConstraints;
    }

    /**
     * Passing true disables every dihedral and false enables every one.
     */
    public void freezeAllBonds(boolean freezed) {
        for (Dihedral dihedral : dihedrals) {
            dihedral.setEnabled(!freezed);
        }
    }

    public void fillWarningInfo() {
    }

    public void removeAllIntraMolConstr() {
        if (intraMolConstraints != null) {
            intraMolConstraints.clear();
        }
    }

    public void addIntraMolConstr(MolecularConstraint constr) throws AlignmentException {
        // Both ends must be mapped to nodes; a mapped constraint for another molecule id is
        // dropped without error.
        if ((constr.getNode1() != null) && (constr.getNode2() != null)) {
            if (constr.getMolID() != molID) {
                return;
            }
            if (intraMolConstraints == null) {
                intraMolConstraints = new ArrayList<MolecularConstraint>();
            }
            intraMolConstraints.add(constr);
        } else {
            throw new AlignmentException("Intra molecular distance constraint was not mapped");
        }
    }

    /**
     * Sums the energy terms; a null pair set or a null intra list adds nothing.
     */
    public double functionValue() {
        double res = 0;
        if (intraMolConstraints != null) {
            for (int i = 0; i < intraMolConstraints.size(); i++) {
                res += intraMolConstraints.get(i).getEnergy();
            }
        }
        if (ringEnabled) {
            for (int i = 0; i < ringConstraints.size(); i++) {
                res += ringConstraints.get(i).getEnergy();
            }
        }
        if (proximityEnabled) {
            ShapeElementNode[][] nearPairs = getProximityEnabledNodes();
            if (nearPairs != null) {
                for (ShapeElementNode[] pair : nearPairs) {
                    // The node setters and then updateDistance must run before getEnergy, because
                    // the energy depends on the distance of the pair just set.
                    proximityConstraint.setNode1(pair[0]);
                    proximityConstraint.setNode2(pair[1]);
                    proximityConstraint.updateDistance();
                    res += proximityConstraint.getEnergy();
                }
            }
        }
        // The force-field dihedral energies are added even while proximityEnabled is false.
        if (proximityConstraint instanceof ProximityConstraintFF) {
            for (Dihedral d : dihedrals) {
                res += d.getForceFieldEnergy();
            }
        }
        return res;
    }

    public double ownVolumeToChange() {
        double volumeEnergy = 0.0;
        if (nodes instanceof NodeSum) {
            NodeSum ns = (NodeSum) nodes;
            // Own correction elements lie after the atoms and before the trailing ring centers.
            // For example, with 20 nodes, 2 ring centers and 12 atoms, indices 12 to 17 are
            // summed.
            int ownShapeElementCount = ns.size() - ns.getRingCenterCount();
            for (int i = getAtomCount(); i < ownShapeElementCount; i++) {
                volumeEnergy += ((ShapeElementCorrection) nodes.get(i)).getEnergy();
            }
        }
        return volumeEnergy;
    }

    public void setOneSideRotationForAllDihedrals(boolean oneSide) {
        for (final Dihedral dihedral : dihedrals) {
            dihedral.setOneSideRotation(oneSide);
        }
    }

    public void setOneSideRotation(ArrayList<AlignmentConstraint> list) {

        // A null or empty list leaves every dihedral unchanged.
        if (list == null || (list.size() <= 0)) {
            return;
        }

        BitSet atomsToTweak = new BitSet();
        BitSet markedAtoms = new BitSet();
        for (AlignmentConstraint constr : list) {
            ShapeElement node = constr.getNode1();
            // Takes whichever end of the constraint belongs to this molecule and skips constraints
            // that touch neither end.
            if (node.getMolID() != molID) {
                node = constr.getNode2();
            }
            if (node.getMolID() != molID) {
                continue;
            }
            // markedAtoms is never cleared, so marks add up across constraints; the or merges
            // them all into atomsToTweak.
            node.markAtoms(markedAtoms);
            atomsToTweak.or(markedAtoms);
        }

        // Throws when no constraint marked any atom of this molecule.
        if (atomsToTweak.cardinality() == 0) {
            throw new IllegalStateException();
        }

        for (Dihedral dihedral : dihedrals) {
            // Only the dihedrals that cannot tweak the marked atoms get fixAtomSide with the set;
            // the others are left as they are.
            if (!dihedral.canTweakTheseAtoms(atomsToTweak)) {
                dihedral.fixAtomSide(atomsToTweak);
            }
        }
    }

    void setOneSideRotationForAtoms(BitSet atomsToTweak) {
        for (Dihedral dihedral : dihedrals) {
            if (!dihedral.canTweakTheseAtoms(atomsToTweak)) {
                dihedral.fixAtomSide(atomsToTweak);
            }
        }
    }

    void setEnabledForAtoms(BitSet atoms) {
        for (Dihedral dihedral : dihedrals) {
            // A dihedral stays enabled only if it cannot tweak any of the given atoms, so every
            // bond able to move them is frozen.
            dihedral.setEnabled(!dihedral.canTweakTheseAtoms(atoms));
        }
    }

    void enableAllDihedrals() {
        for (Dihedral dihedral : dihedrals) {
            dihedral.setEnabled(true);
        }
    }

    void setAllRotationSides() {

        for (Dihedral dihedral : dihedrals) {
            dihedral.setRotationSide(2);
        }
    }

    public boolean isThereFlexiblePathBetween(int atom1, int atom2) {
        // Both pair sets are searched whatever selectedMode is, and the order of the two atoms in
        // a pair does not matter.
        for (ShapeElementNode[] pairs : proximityEnabledNodes) {
            int a1 = pairs[0].getFirstAtomSeq();
            int a2 = pairs[1].getFirstAtomSeq();
            if (atom1 == a1 && atom2 == a2) {
                return true;
            }
            if (atom2 == a1 && atom1 == a2) {
                return true;
            }
        }

        for (ShapeElementNode[] pairs : proximityEnabledNodesSelected) {
            int a1 = pairs[0].getFirstAtomSeq();
            int a2 = pairs[1].getFirstAtomSeq();
            if (atom1 == a1 && atom2 == a2) {
                return true;
            }
            if (atom2 == a1 && atom1 == a2) {
                return true;
            }
        }
        return false;
    }

    public void setRigidPath(boolean b) {
        if (b) {
            // Sets or clears the path bit, then rebuilds the iterator so the dihedral slots match
            // the new status.
            status.setStatus(StatusMol.PATH_IS_RIGID);
        } else {
            status.cleanRigidPath();
        }

        createDofIterator();
    }

    /**
     * Sets both rigid status bits, then rebuilds the iterator so the degree-of-freedom count
     * follows the new status.
     */
    public void setRigidMol() {
        status.setStatus(StatusMol.MOL_IS_RIGID);
        status.setStatus(StatusMol.PATH_IS_RIGID);
        createDofIterator();
    }

    void updateRigidPath(List<AlignmentConstraint> customConstraints) {

        // Once the path is rigid it stays rigid here; only setRigidPath(false) clears it.
        if (status.isRigidPath()) {
            return;
        }

        status.cleanRigidPath();

        // Looks at every pair of constraints whose ends on this molecule are ShapeElementNodes. If
        // any such pair of first atoms is a proximity pair, the path stays flexible and the method
        // returns; otherwise the path is marked rigid. For example, ends on atoms 3 and 9 keep the
        // path flexible when (3,9) or (9,3) is listed.
        for (int i = 0; i < customConstraints.size() - 1; i++) {
            AlignmentConstraint constr = customConstraints.get(i);

            ShapeElement node = constr.getNode1();
            if (node.getMolID() != getMolID()) {
                node = constr.getNode2();
            }

            if (node.getMolID() != molID) {
                continue;
            }

            if (!(node instanceof ShapeElementNode)) {
                continue;
            }

            for (int j = i + 1; j < customConstraints.size(); j++) {
                AlignmentConstraint nextConst = customConstraints.get(j);

                ShapeElement node2 = nextConst.getNode1();
                if (node2.getMolID() != getMolID()) {
                    node2 = nextConst.getNode2();
                }

                if (node2.getMolID() != molID) {
                    continue;
                }

                if (node2 instanceof ShapeElementNode) {
                    if (isThereFlexiblePathBetween(((ShapeElementNode) node).getFirstAtomSeq(), ((ShapeElementNode) node2).getFirstAtomSeq())) {
                        return;
                    }
                }
            }
        }

        setRigidPath(true);
    }

    void disableRandomizeAlongPath(int[] path) {
        // Every pair of atoms on the path is looked up, not only neighbours, and each bond found
        // in dihedralIndex is excluded from randomizing.
        for (int i = 0; i < path.length - 1; i++) {
            for (int j = i + 1; j < path.length; j++) {
                int iD = dihedralIndex[path[i]][path[j]];
                if (iD >= 0) {
                    dihedrals.get(iD).setDisableForRandomize(true);
                }
            }
        }
    }

    /**
     * Returns null when the atoms share no dihedral or the dihedral is excluded from randomizing.
     */
    private Dihedral getDihedralBetween(int atomi, int atomj) {
        int iD = dihedralIndex[atomi][atomj];
        if (iD >= 0) {
            if (!dihedrals.get(iD).isDisableForRandomize()) {
                return dihedrals.get(iD);
            }
        }
        return null;
    }

    /**
     * Returns whichever central node of d2 is farther in bonds from d1's second node, so that it is
     * not a central node of d1 when the two bonds share an atom; on a tie it returns the third node.
     */
    private ShapeElementNode getFartherNode(Dihedral d1, Dihedral d2) {
        int d1Atom = d1.secondNode.getFirstAtomSeq();
        ShortestPath sp = getShortestPath();
        int dist1 = sp.distanceOf(d1Atom, d2.secondNode.getFirstAtomSeq());
        int dist2 = sp.distanceOf(d1Atom, d2.thirdNode.getFirstAtomSeq());
        if (dist2 < dist1) {
            return d2.secondNode;
        } else {
            return d2.thirdNode;
        }
    }

    private int[] getPathBetweenNodes(ShapeElementNode source, ShapeElementNode dest) {
        ShortestPath sp = getShortestPath();

        int source_ = source.getFirstAtomSeq();
        int dest_ = dest.getFirstAtomSeq();
        // A ring center is replaced by its member atom nearest the other end; with strict
        // less-than, ties keep the first member found. Two rings use the nearest pair of members,
        // and two atomic nodes use their first atoms directly.
        if (source instanceof ShapeElementRingCenter && dest instanceof ShapeElementAtomic) {
            ShapeElementRingCenter ring = (ShapeElementRingCenter) source;
            ShapeElementAtomic[] atoms = ring.getMembers();
            int dist = -1;
            dest_ = dest.getFirstAtomSeq();
            for (ShapeElementAtomic atom : atoms) {
                int dist2 = shortestPath.distanceOf(atom.getFirstAtomSeq(), dest_);
                if (dist == -1 || (dist2 < dist)) {
                    source_ = atom.getFirstAtomSeq();
                    dist = dist2;
                }
            }
        } else if (dest instanceof ShapeElementRingCenter && source instanceof ShapeElementAtomic) {
            ShapeElementRingCenter ring = (ShapeElementRingCenter) dest;
            ShapeElementAtomic[] atoms = ring.getMembers();
            int dist = -1;
            source_ = source.getFirstAtomSeq();

            for (ShapeElementAtomic atom : atoms) {
                int dist2 = shortestPath.distanceOf(atom.getFirstAtomSeq(), source_);
                if (dist == -1 || (dist2 < dist)) {
                    dest_ = atom.getFirstAtomSeq();
                    dist = dist2;
                }
            }

        } else if (source instanceof ShapeElementRingCenter && dest instanceof ShapeElementRingCenter) {
            ShapeElementRingCenter ring1 = (ShapeElementRingCenter) source;
            ShapeElementAtomic[] atoms1 = ring1.getMembers();
            ShapeElementRingCenter ring2 = (ShapeElementRingCenter) dest;
            ShapeElementAtomic[] atoms2 = ring2.getMembers();
            int dist = -1;
            for (ShapeElementAtomic atom1 : atoms1) {
                for (ShapeElementAtomic atom2 : atoms2) {
                    int dist2 = shortestPath.distanceOf(atom1.getFirstAtomSeq(), atom2.getFirstAtomSeq());
                    if (dist == -1 || (dist2 < dist)) {
                        source_ = atom1.getFirstAtomSeq();
                        dest_ = atom2.getFirstAtomSeq();

                        dist = dist2;
                    }
                }
            }
        }


        return sp.pathBetween(source_, dest_);
    }

    public void extend() throws AlignmentException {
        // Exactly one intra-molecular constraint is required, since its two ends give the path to
        // stretch.
        if (intraMolConstraints.size() != 1) {
            throw new AlignmentException("Add only a single user defined constraint");
        }
        MolecularConstraint constr = intraMolConstraints.get(0);
        int[] path = getPathBetweenNodes((ShapeElementNode) constr.getNode1(),
                (ShapeElementNode) constr.getNode2());
        int pathLength = path.length;
        // Only bonds strictly inside the path are considered: for a path of length 6 these are
        // (1,2), (2,3) and (3,4). A path of 3 atoms or fewer has no such bond, so nothing is done.
        if (pathLength <= 3) {
            return;
        }
        List<Dihedral> selectedDihedrals = new ArrayList<Dihedral>();
        for (int i = 1; i < pathLength - 2; i++) {
            Dihedral dihed = getDihedralBetween(path[i], path[i + 1]);
            if (dihed != null) {
                selectedDihedrals.add(dihed);
            }
        }
        for (int i = 0; i < selectedDihedrals.size(); i++) {
            Dihedral d = selectedDihedrals.get(i);
            ShapeElementNode n1, n2;
            // The first and last dihedral use the constraint end nodes; the ones between use the
            // farther end of the neighboring dihedral.
            if (i == 0) {
                n1 = (ShapeElementNode) nodes.get(path[0]);
            } else {
                n1 = getFartherNode(d, selectedDihedrals.get(i - 1));
            }
            if (i == (selectedDihedrals.size() - 1)) {
                n2 = (ShapeElementNode) nodes.get(path[path.length - 1]);
            } else {
                n2 = getFartherNode(d, selectedDihedrals.get(i + 1));
            }
            // Dihedrals are handled one after another along the path, each trying to push its two
            // reference nodes apart.
            d.maximizeDistance(n1, n2);
        }
    }

    private void randomizeDihedral(Dihedral dihedral, Random rand) {
        if (!dihedral.isDisableForRandomize()) {
            // The rotation is uniform in [-π, π), and update is called only when the dihedral is
            // not excluded from randomizing.
            dihedral.rotateBy((rand.nextDouble() - 0.5) * 2 * Math.PI);
            update();
        }
    }

    public void randomizeDihedrals(Random rand) {
        for (final Dihedral dihedral : dihedrals) {
            randomizeDihedral(dihedral, rand);
            // Also updates after each dihedral, so the next rotation works from the new
            // coordinates.
            update();
        }
    }

    public static void updateConstraints(List<? extends Interaction> constraints) {
        for (Interaction constraint : constraints) {
            constraint.update();
        }
    }

    public void updateConstraints() {
        updateConstraints(ringConstraints);
        if (intraMolConstraints != null) {
            updateConstraints(intraMolConstraints);
        }
    }

    public void updateDihedrals() {
        try {
            for (Dihedral dihedral : dihedrals) {
                dihedral.recalcAngle();
            }
        } catch (MolGeom.LinearBondAngleException ex) {
            // A linear bond angle makes a torsion undefined; it is rethrown unchecked so update
            // need not declare it.
            throw new IllegalStateException(ex);
        }
    }

    public void resetProximities() {
        for (Dihedral dihedral : dihedrals) {
            dihedral.resetMyProximities();
        }
    }

    @Override
    public void update() {
        // The base coordinates are updated first, since the constraints, angles and proximities
        // that follow are derived from them.
        super.update();
        updateConstraints();
        updateDihedrals();
        resetProximities();
    }

    public void updateForceFieldPotential() {
        if (proximityConstraint instanceof ProximityConstraintFF) {
            ProximityConstraintFF ppconstr = (ProximityConstraintFF) proximityConstraint;
            // Feeds the current coordinates to the force field shared with the dihedrals before
            // any force-field energy is evaluated.
            ppconstr.getFfi().setCoordinates(getMolCrd());
        }
    }

    public void addForceFieldPotentialToDihedrals() {
        if (proximityConstraint instanceof ProximityConstraintFF) {
            ProximityConstraintFF fpConstr = (ProximityConstraintFF) proximityConstraint;
            for (Dihedral d : dihedrals) {
                // Every dihedral gets the same force-field object as the proximity constraint.
                d.setFfi(fpConstr.getFfi());
            }
        }
    }

    String constraintsToString() {
        String st = "";
        for (MolecularConstraint constraint : ringConstraints) {
            // The casts expect both ends of each ring constraint to be atomic shape elements.
            ShapeElementAtomic elem1 = (ShapeElementAtomic) constraint.getNode1();
            ShapeElementAtomic elem2 = (ShapeElementAtomic) constraint.getNode2();
            st += "Ring " + elem1.getFirstAtomSeq() + " " + elem2.getFirstAtomSeq() + "\n";
        }
        for (ShapeElementNode[] pairs : proximityEnabledNodes) {
            st += "Prox " + pairs[0].getFirstAtomSeq() + " " + pairs[1].getFirstAtomSeq() + "\n";
        }
        return st;
    }

    @Override
    double[] computeGradient(double[] grad, List<? extends AlignmentConstraint> constraints) {
        // The superclass fills the rigid-body entries first; dihedral entries are added only when
        // the molecule is not rigid, and disabled dihedrals are skipped.
        super.computeGradient(grad, constraints);

        if (isRigid()) {
            return grad;
        }

        for (Dihedral dihedral : dihedrals) {
            if (!dihedral.isEnabled()) {
                continue;
            }
            if (intraMolConstraints != null) {
                for (MolecularConstraint ctr : intraMolConstraints) {

                    grad = dihedral.gradient(grad, ctr);
                }
            }

            if (ringEnabled) {
                for (MolecularConstraint ctr : ringConstraints) {
                    grad = dihedral.gradient(grad, ctr);
                }
            }

            if (proximityEnabled && getProximityEnabledNodes() != null) {
                // Uses the pair set chosen by selectedMode, the same set that functionValue
                // scores.
                grad = dihedral.proximityGradients(grad, proximityConstraint, getProximityEnabledNodes());
            }

            if (constraints != null) {
                for (AlignmentConstraint ctr : constraints) {
                    grad = dihedral.gradient(grad, ctr);
                }
            }

            if (proximityConstraint instanceof ProximityConstraintFF) {
                dihedral.ffGradient(grad);
            }
        }
        return grad;
    }

    double[] volumeGradient(double[] grad) {
        for (Dihedral dihedral : dihedrals) {
            if (nodes instanceof NodeSum) {
                NodeSum ns = (NodeSum) nodes;
                int ownShapeElementCount = ns.size() - ns.getRingCenterCount();
                // Covers the same index range as ownVolumeToChange: own correction elements,
                // without the ring centers.
                for (int i = getAtomCount(); i < ownShapeElementCount; i++) {
                    ShapeElementCorrection sa = (ShapeElementCorrection) nodes.get(i);
                    dihedral.gradient(grad, sa);
                }
            }
        }
        return grad;
    }

    @Override
    void setVariables(double[] vector) {
        super.setVariables(vector);

        if (isRigid()) {
            return;
        }

        // Disabled dihedrals are skipped here, in getVariables and in setVariableValues alike, so
        // each enabled dihedral reads and writes the same vector slot.
        for (Dihedral dihedral : dihedrals) {
            if (!dihedral.isEnabled()) {
                continue;
            }
            dihedral.setVariable(vector);
        }
    }

    @Override
    void setVariableValues(double[] epsilonMatrix) {
        super.setVariableValues(epsilonMatrix);
        if (isRigid()) {
            return;
        }
        for (Dihedral dihedral : dihedrals) {
            if (!dihedral.isEnabled()) {
                continue;
            }
            dihedral.setVariableValueOnly(epsilonMatrix);
        }
    }

    @Override
    double[] getVariables(double[] vector) {
        vector = super.getVariables(vector);
        if (isRigid()) {
            return vector;
        }
        for (Dihedral dihedral : dihedrals) {
            if (!dihedral.isEnabled()) {
                continue;
            }
            vector = dihedral.getVariable(vector);
        }
        return vector;
    }

    public List<Dihedral> getDihedrals() {
        return dihedrals;
    }

    @Override
    public int getRotBondCount() {
        // Counts every dihedral, including disabled ones.
        return dihedrals.size();
    }

    /**
     * Returns null if no intra-molecular constraint was ever accepted.
     */
    public List<MolecularConstraint> getWishes() {
        return intraMolConstraints;
    }

    public void setVolumeSign(double s) {
        // Unlike ownVolumeToChange, this loop also runs over the trailing ring-center nodes, so
        // they must be ShapeElementCorrection too.
        for (int i = getAtomCount(); i < nodes.size(); i++) {
            ShapeElementCorrection se = (ShapeElementCorrection) nodes.get(i);
            se.setMmsign(s);
        }
    }

    public void setEnableProximityConstraints(boolean b) {
        // Takes effect on the next functionValue or computeGradient call.
        proximityEnabled = b;
    }

    public void setEnableRingConstraints(boolean b) {
        ringEnabled = b;
    }
}
