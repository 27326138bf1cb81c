package beldetia.marvin.alignment;

import beldetia.calculations.clean.Cleaner;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Random;

/**
 * Turns a Molecule into the alignment model: a standardized copy, its coloured shape nodes, the
 * shape descriptor nodes and, for a flexible molecule, its dihedrals, ring and proximity
 * constraints.
 */
public class AlignmentMoleculeFactory {

    /**
     * Told the progress of the slow part of generation, the distance ranges of a flexible
     * molecule, in percent.
     */
    public interface ProgressBarInterface {
        void setValue(int percent);
    }

    private boolean aromatize = true;
    private boolean dehidrogenize = false;
    private boolean optimize = true;
    private boolean preprocess = true;
    private boolean useOriginal = false;
    private boolean freezeBonds = false;
    private boolean forcedFlexible = false;
    private boolean useSelectedFlex = false;
    private boolean generateDistanceRanges = false;
    /**
     * A ring length is always positive, so the default of 0 opens no ring until this is raised.
     */
    private int flexibleRingSize = 0;
    /**
     * With the default of 0, every ring that has a rotatable bond is rejected, so both limits must
     * be raised to open any ring.
     */
    private int flexibleRingRotatableBondCount = 0;
    private NodeColor color = NodeColor.create(AlignmentProperties.ColoringScheme.EXTENDED_ATOMTYPES);
    private AlignmentProperties.NodeType nodeType = AlignmentProperties.NodeType.GAUSS_VOLUME_SIMPLE_FAST;
    private AlignmentProperties.ShapeDescriptorPoints shapeDescriptorPoints =
            AlignmentProperties.ShapeDescriptorPoints.MAX_4_DISTANT_POINTS;
    private AlignmentProperties.ProximityPotentialType proximityType =
            AlignmentProperties.ProximityPotentialType.PROX_SIMPLE;
    private ForceFieldInterface forceField;
    private ProgressBarInterface progressBar;

    public void setAromatize(boolean aromatize) {
        this.aromatize = aromatize;
    }

    public void setDehidrogenize(boolean dehidrogenize) {
        this.dehidrogenize = dehidrogenize;
    }

    public void setOptimize(boolean optimize) {
        this.optimize = optimize;
    }

    public void setPreprocess(boolean preprocess) {
        this.preprocess = preprocess;
    }

    public void setUseOriginal(boolean useOriginal) {
        this.useOriginal = useOriginal;
    }

    public void setFreezeBonds(boolean freezeBonds) {
        this.freezeBonds = freezeBonds;
    }

    public void setForcedFlexible(boolean forcedFlexible) {
        this.forcedFlexible = forcedFlexible;
    }

    public void setUseSelectedFlex(boolean useSelectedFlex) {
        this.useSelectedFlex = useSelectedFlex;
    }

    public void setGenerateDistanceRanges(boolean generateDistanceRanges) {
        this.generateDistanceRanges = generateDistanceRanges;
    }

    public void setFlexibleRingSize(int flexibleRingSize) {
        this.flexibleRingSize = flexibleRingSize;
    }

    public void setFlexibleRingRotatableBondCount(int count) {
        this.flexibleRingRotatableBondCount = count;
    }

    public void setColor(AlignmentProperties.ColoringScheme scheme) {
        this.color = NodeColor.create(scheme);
    }

    public NodeColor getColor() {
        return color;
    }

    /**
     * This changes the current colouring object. Call it after setColor, because setColor replaces
     * the object and drops this setting.
     */
    public void setNotSpecCase(AlignmentProperties.ColorNotSpecifiedCase notSpecCase) {
        color.setNotSpec(notSpecCase);
    }

    public void setNodeType(AlignmentProperties.NodeType nodeType) {
        this.nodeType = nodeType;
    }

    public AlignmentProperties.NodeType getNodeType() {
        return nodeType;
    }

    void setShapeDescriptorPoints(AlignmentProperties.ShapeDescriptorPoints points) {
        this.shapeDescriptorPoints = points;
    }

    void setProximityType(AlignmentProperties.ProximityPotentialType proximityType) {
        this.proximityType = proximityType;
    }

    void setForceField(ForceFieldInterface forceField) {
        this.forceField = forceField;
    }

    public void setProgressBar(ProgressBarInterface progressBar) {
        this.progressBar = progressBar;
    }

    /**
     * Builds the alignment model of mol; the input molecule itself is not changed. A molecule
     * with no rotatable bond comes back rigid even when flexible is asked for.
     */
    public AlignmentMolecule generate(int molId, Molecule mol, boolean enableTranslateAndRotate,
            boolean flexible) throws AlignmentException {
        // Every step below works on this copy, so the caller's molecule keeps its coordinates,
        // hydrogens and bond orders.
        Molecule m = mol.cloneMolecule();
        // Without preprocessing, a non-3D molecule keeps its coordinates as they are.
        if (preprocess && m.getDim() != 3) {
            Cleaner.clean(m, 3, null);
        }
        if (dehidrogenize) {
            m.hydrogenize(false);
        }
        if (aromatize) {
            m.aromatize(1);
        }
        // When no force field is set, optimization is skipped with no error. init must run before
        // optimize, because optimize works on the molecule given to init.
        if (optimize && forceField != null) {
            forceField.init(m);
            MolGeom.putCoordinates(m, forceField.optimize());
        }
        StandardizedMolecule.Standardization standardization = StandardizedMolecule.Standardization.NORMAL;
        // Pharmacophore colouring takes precedence over useOriginal.
        if (color instanceof NodeColor.PharmacophoreColoring) {
            standardization = StandardizedMolecule.Standardization.PHARMACOPHORE;
        } else if (useOriginal) {
            standardization = StandardizedMolecule.Standardization.USE_ORIGINAL;
        }
        StandardizedMolecule sm = new StandardizedMolecule(m, standardization);
        Molecule std = sm.getStandardized();
        double[][] coords = MolGeom.getCoordniates(std);
        int[] types = sm.getAtomTypeKeys();
        // Atom type colouring discards the standardized type keys and computes types for atoms 0
        // to types.length-1 from std.
        if (color instanceof NodeColor.AtomTypeColoring) {
            int[] atoms = new int[types.length];
            Arrays.setAll(atoms, i -> i);
            types = AtomColors.colorByAtNo(atoms, std);
        }
        NodeList nodes;
        // flexibleRingSize reaches only the non-SIMPLE node builders.
        if (nodeType == AlignmentProperties.NodeType.SIMPLE) {
            nodes = NodeSum.createSpheric(molId, sm, coords, types, false, color, 0);
        } else {
            nodes = NodeSum.create(molId, sm, coords, nodeType, types, color, flexibleRingSize);
        }
        List<ShapeElementNode> atomNodes = new ArrayList<ShapeElementNode>();
        // The first getAtomCount nodes must be atom nodes in atom order, or the cast fails. Nodes
        // disabled for constraints never become shape descriptors.
        for (int i = 0; i < std.getAtomCount(); i++) {
            ShapeElementAtomic node = (ShapeElementAtomic) nodes.get(i);
            if (!node.isDisabledForConstraints()) {
                atomNodes.add(node);
            }
        }
        ShapeElementNode[] shapeNodes = shapeDescriptorNodes(atomNodes.toArray(new ShapeElementNode[atomNodes.size()]));
        for (ShapeElementNode node : shapeNodes) {
            ((ShapeElementAtomic) node).setType(color.withShapeLabel(node.getType()));
        }
        nodes.initSelectionAndTypes();

        AlignmentMolecule am = null;
        // createFlexible returns null when no dihedral is found, and the model then falls back to
        // rigid.
        if (flexible) {
            am = createFlexible(molId, std, nodes, shapeNodes);
        }
        if (am == null) {
            am = new AlignmentMolecule(nodes, shapeNodes, molId);
        }
        am.setStandardizedMolecule(sm);
        am.initVariables(enableTranslateAndRotate);
        am.createDofIterator();
        // Force field dihedral terms, selected mode and bond freezing apply only to a flexible
        // model. On a rigid one, freezeBonds and useSelectedFlex do nothing.
        if (am instanceof FlexibleMolecule) {
            FlexibleMolecule fm = (FlexibleMolecule) am;
            fm.addForceFieldPotentialToDihedrals();
            fm.setSelectedMode(useSelectedFlex);
            fm.freezeAllBonds(freezeBonds);
        }
        // Ranges are measured last, on the finished model, so the dihedrals and the settings above
        // are already in place.
        if (generateDistanceRanges) {
            setDistanceRanges(am);
        }
        return am;
    }

    /**
     * A dihedral on every rotatable bond that is not closed into a ring, the ring constraints of
     * the flexible rings, and the pairs of nodes that rotation can bring together; null when
     * nothing can rotate.
     */
    private FlexibleMolecule createFlexible(int molId, Molecule std, NodeList nodes,
            ShapeElementNode[] shapeNodes) throws AlignmentException {
        int n = std.getAtomCount();
        int[][] partners = new int[n][];
        // bondIndex and dihedralIndex are n by n, with -1 meaning no bond. At 1000 atoms that is a
        // million ints each.
        int[][] bondIndex = new int[n][n];
        for (int i = 0; i < n; i++) {
            // partners is a copy, so the ring handling and applySkip below can change it without
            // touching the molecule's connection table.
            partners[i] = std.getCtab()[i].clone();
            Arrays.fill(bondIndex[i], -1);
            for (int j : partners[i]) {
                bondIndex[i][j] = std.getBondTable().getBondIndex(i, j);
            }
        }
        RotatableBondDetector detector = new RotatableBondDetector(std, forcedFlexible);
        ArrayList<MolecularConstraint> ringConstraints = new ArrayList<MolecularConstraint>();
        // Rings are handled before the dihedral search, which reads the same partners and
        // bondIndex tables.
        List<FlexibleRing> flexibleRings = openFlexibleRings(std, nodes, detector, bondIndex, partners,
                ringConstraints);

        ArrayList<Dihedral> dihedrals = new ArrayList<Dihedral>();
        int[][] dihedralIndex = new int[n][n];
        for (int[] row : dihedralIndex) {
            Arrays.fill(row, -1);
        }
        try {
            for (int b = 0; b < n; b++) {
                for (int c : partners[b]) {
                    // The c <= b test visits each bond once, from its lower-numbered atom.
                    if (c <= b || !detector.isRotatableBond(bondIndex[b][c])) {
                        continue;
                    }
                    BitSet bSide = side(partners, b, c);
                    // If c is reachable from b without the direct bond, the bond lies in a ring,
                    // and rotating it would tear the ring.
                    if (bSide.get(c)) {
                        continue; // closed into a ring
                    }
                    BitSet cSide = side(partners, c, b);
                    int a = firstOther(partners[b], c);
                    int d = firstOther(partners[c], b);
                    // A bond to an atom with no other neighbour has no fourth atom to define a
                    // torsion, so it gets no dihedral.
                    if (a < 0 || d < 0) {
                        continue;
                    }
                    // The axis atoms are removed from the side sets, leaving only the atoms that
                    // the rotation moves.
                    bSide.clear(b);
                    cSide.clear(c);
                    // The index is stored both ways round, so a lookup works in either atom order.
                    dihedralIndex[b][c] = dihedralIndex[c][b] = dihedrals.size();
                    dihedrals.add(new Dihedral(a, b, c, d, bSide, cSide, nodes, Dihedral.BOTH_SIDE));
                }
            }
            if (dihedrals.isEmpty()) {
                return null;
            }
            FlexibleMolecule fm = new FlexibleMolecule(molId, nodes, shapeNodes, dihedrals,
                    ringConstraints, dihedralIndex, 0);
            setProximity(fm, std, nodes, dihedrals);
            return fm;
        } catch (MolGeom.LinearBondAngleException e) {
            throw new AlignmentException(e);
        } finally {
            // applySkip runs on every exit: a normal return, the null return and an exception.
            for (FlexibleRing ring : flexibleRings) {
                ring.applySkip(bondIndex, partners);
            }
        }
    }

    /**
     * Opens one rotatable bond of each aliphatic ring that is within the flexible ring size and
     * has no more rotatable bonds than allowed; the ring is then kept closed by constraints.
     */
    private List<FlexibleRing> openFlexibleRings(Molecule std, NodeList nodes,
            RotatableBondDetector detector, int[][] bondIndex, int[][] partners,
            List<MolecularConstraint> ringConstraints) {
        List<FlexibleRing> rings = new ArrayList<FlexibleRing>();
        int[][] aliphatic = new RingDetectorImpl(std).aliphaticRings();
        // A null result means there are no aliphatic rings.
        if (aliphatic == null) {
            return rings;
        }
        double[][] nodeCrds = new double[nodes.size()][];
        for (int i = 0; i < nodeCrds.length; i++) {
            nodeCrds[i] = nodes.get(i).getCrd();
        }
        for (int[] ring : aliphatic) {
            if (ring.length > flexibleRingSize) {
                continue;
            }
            BitSet rotatable = new BitSet();
            for (int i = 0; i < ring.length; i++) {
                // The modulo closes the ring: in a six-ring, i = 5 checks the bond between ring[5]
                // and ring[0].
                if (detector.isRotatableBond(bondIndex[ring[i]][ring[(i + 1) % ring.length]])) {
                    rotatable.set(i);
                }
            }
            // Rings with no rotatable bond, or with more than the allowed count, stay rigid.
            if (rotatable.isEmpty() || rotatable.cardinality() > flexibleRingRotatableBondCount) {
                continue;
            }
            BitSet fixed = new BitSet();
            fixed.set(0, ring.length);
            // fixed holds the ring positions that are not rotatable: a six-ring rotatable at 1 and
            // 4 gives {0, 2, 3, 5}.
            fixed.andNot(rotatable);
            FlexibleRing flexibleRing = new FlexibleRing(rings.size(), ring, rotatable, fixed,
                    RING_STIFFNESS, nodeCrds);
            for (RingConstraint constraint : flexibleRing.buildRingConstraints(bondIndex, partners)) {
                // Constraints come with node indices only, so here they are tied to the node
                // objects.
                constraint.node1 = nodes.get(constraint.getIndex1());
                constraint.node2 = nodes.get(constraint.getIndex2());
                ringConstraints.add(constraint);
            }
            rings.add(flexibleRing);
        }
        return rings;
    }

    private static final double RING_STIFFNESS = 10.0;
    private static final double PROXIMITY_WEIGHT = 1.0;
    private static final int DISTANCE_RANGE_SAMPLES = 20;

    /**
     * Atoms reachable from start without crossing the bond to excluded.
     */
    private static BitSet side(int[][] partners, int start, int excluded) {
        BitSet seen = new BitSet();
        seen.set(start);
        // The stack never holds more than n entries, because an atom is marked seen before it is
        // pushed and so is pushed at most once.
        int[] stack = new int[partners.length];
        int top = 0;
        stack[top++] = start;
        while (top > 0) {
            int atom = stack[--top];
            for (int next : partners[atom]) {
                // Negative entries are skipped. Only the direct start-excluded bond is blocked, so
                // in a ring the excluded atom is still reached the other way round.
                if (next >= 0 && !seen.get(next) && !(atom == start && next == excluded)) {
                    seen.set(next);
                    stack[top++] = next;
                }
            }
        }
        return seen;
    }

    private static int firstOther(int[] neighbours, int excluded) {
        for (int atom : neighbours) {
            if (atom >= 0 && atom != excluded) {
                return atom;
            }
        }
        return -1;
    }

    /**
     * Pairs of atom nodes at least three bonds apart that some dihedral moves relative to each
     * other, kept apart by the force field when one is set and by the proximity potential
     * otherwise.
     */
    private void setProximity(FlexibleMolecule fm, Molecule std, NodeList nodes, List<Dihedral> dihedrals) {
        ProximityConstraint constraint;
        // A force field takes precedence over proximityType. An unrecognised type returns before
        // anything is set, which leaves the model with no proximity constraint.
        if (forceField != null) {
            // Proximity pairs are given as std atom indices, so the force field is initialised
            // again on std, replacing the molecule used for optimization.
            forceField.init(std);
            constraint = new ProximityConstraintFF(forceField);
        } else if (proximityType == AlignmentProperties.ProximityPotentialType.PROX_SIMPLE) {
            constraint = new ProximityConstraint(new ProximityPotentialSimple(PROXIMITY_WEIGHT));
        } else if (proximityType == AlignmentProperties.ProximityPotentialType.PROX_GAUSS) {
            constraint = new ProximityConstraint(new ProximityPotentialGauss(PROXIMITY_WEIGHT));
        } else if (proximityType == AlignmentProperties.ProximityPotentialType.PROX_COMPLEX) {
            constraint = new ProximityConstraint(new ProximityPotentialComplex());
        } else {
            return;
        }
        ShortestPath paths = new ShortestPathImpl(std);
        int n = std.getAtomCount();
        List<ShapeElementNode[]> all = new ArrayList<ShapeElementNode[]>();
        List<ShapeElementNode[]> selected = new ArrayList<ShapeElementNode[]>();
        for (int i = 0; i < n - 1; i++) {
            for (int j = i + 1; j < n; j++) {
                // Pairs closer than three bonds are left out, which drops bonded and 1-3 pairs.
                // The check covers all pairs, so 50 atoms give 1225 pairs, each tested against
                // every dihedral.
                if (paths.distanceOf(i, j) < 3 || !movedApart(dihedrals, i, j)) {
                    continue;
                }
                ShapeElementNode[] pair = {(ShapeElementNode) nodes.get(i), (ShapeElementNode) nodes.get(j)};
                all.add(pair);
                // The selected list keeps only pairs whose two nodes are both selected.
                if (pair[0].isSelected() && pair[1].isSelected()) {
                    selected.add(pair);
                }
            }
        }
        fm.setProximityConstraint(constraint);
        fm.setProximityEnabledNodes(all.toArray(new ShapeElementNode[all.size()][]));
        fm.setProximityEnabledNodesSelected(selected.toArray(new ShapeElementNode[selected.size()][]));
    }

    private static boolean movedApart(List<Dihedral> dihedrals, int i, int j) {
        for (Dihedral dihedral : dihedrals) {
            // A pair counts when its two atoms lie on opposite sides of at least one dihedral.
            if (dihedral.bSideAtoms.get(i) && dihedral.cSideAtoms.get(j)
                    || dihedral.bSideAtoms.get(j) && dihedral.cSideAtoms.get(i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The atom nodes that describe the shape, labelled as such so that any two of them match:
     * none, the two most distant nodes, those two with the node nearest the centroid, or four
     * mutually distant nodes.
     */
    private ShapeElementNode[] shapeDescriptorNodes(ShapeElementNode[] candidates) {
        int count;
        switch (shapeDescriptorPoints) {
            case NOTHING:
                return new ShapeElementNode[0];
            case MAX_DISTANCE:
                count = 2;
                break;
            case MAX_DISTANCE_WITH_CENTER:
                count = 3;
                break;
            // Any other value, including MAX_4_DISTANT_POINTS, asks for four points.
            default:
                count = 4;
        }
        if (candidates.length <= count) {
            // With no more candidates than needed, the input array itself is returned, and it may
            // be empty.
            return candidates;
        }
        double[] centroid = new double[3];
        for (ShapeElementNode node : candidates) {
            MolGeom.plusVec(centroid, node.getCrd(), centroid);
        }
        MolGeom.mul(centroid, 1.0 / candidates.length);
        List<ShapeElementNode> chosen = new ArrayList<ShapeElementNode>();
        // With a centre, the node nearest the centroid comes first. After that, the node farthest
        // from the centroid is added, and each further node is the one whose smallest distance to
        // those already chosen is largest.
        if (shapeDescriptorPoints == AlignmentProperties.ShapeDescriptorPoints.MAX_DISTANCE_WITH_CENTER) {
            chosen.add(extreme(candidates, new double[][] {centroid}, false));
        }
        chosen.add(extreme(candidates, new double[][] {centroid}, true));
        while (chosen.size() < count) {
            double[][] taken = new double[chosen.size()][];
            for (int i = 0; i < taken.length; i++) {
                taken[i] = chosen.get(i).getCrd();
            }
            chosen.add(extreme(candidates, taken, true));
        }
        return chosen.toArray(new ShapeElementNode[chosen.size()]);
    }

    /**
     * The candidate farthest from (or nearest to) the given points, by its smallest distance to
     * them.
     */
    private static ShapeElementNode extreme(ShapeElementNode[] candidates, double[][] points, boolean farthest) {
        ShapeElementNode best = null;
        // Squared distances rank the same as distances. On a tie, the earlier candidate is kept.
        double bestValue = 0;
        for (ShapeElementNode node : candidates) {
            double value = Double.MAX_VALUE;
            for (double[] point : points) {
                value = Math.min(value, MolGeom.getDistSq(node.getCrd(), point));
            }
            if (best == null || (farthest ? value > bestValue : value < bestValue)) {
                best = node;
                bestValue = value;
            }
        }
        return best;
    }

    /**
     * The distance range of every pair of selected nodes: the current distance for a rigid
     * molecule, the smallest and largest distance over random conformations for a flexible one.
     */
    private void setDistanceRanges(AlignmentMolecule am) {
        ShapeElementNode[] selected = am.nodes.getSelectedNodes();
        // The number of pairs is k(k-1)/2: five selected nodes give 10, in the order (0,1), (0,2)
        // and so on, row by row.
        int size = selected.length * (selected.length - 1) / 2;
        double[] lower = new double[size];
        double[] upper = new double[size];
        // lower starts high and upper starts at 0, so the first measurement sets both.
        Arrays.fill(lower, Double.MAX_VALUE);
        boolean flexible = am instanceof FlexibleMolecule;
        int samples = flexible ? DISTANCE_RANGE_SAMPLES : 1;
        // The fixed seed makes the ranges the same from run to run.
        Random random = new Random(0);
        // The loop runs samples+1 times: the current conformation, then one after each of the 20
        // randomizations. A rigid model is measured twice on the same geometry.
        for (int sample = 0; sample <= samples; sample++) {
            int index = 0;
            for (int i = 0; i < selected.length - 1; i++) {
                for (int j = i + 1; j < selected.length; j++) {
                    double distance = Math.sqrt(selected[i].getDistSQ(selected[j]));
                    lower[index] = Math.min(lower[index], distance);
                    upper[index] = Math.max(upper[index], distance);
                    index++;
                }
            }
            if (flexible && sample < samples) {
                ((FlexibleMolecule) am).randomizeDihedrals(random);
                if (progressBar != null) {
                    // With 20 samples, progress goes up in steps of 5 and reaches 100.
                    progressBar.setValue(100 * (sample + 1) / samples);
                }
            }
        }
        if (flexible) {
            // The original coordinates are restored, so sampling leaves the model as it was
            // before.
            am.restoreOrigCrds();
            am.update();
        }
        am.setDistanceRanges(lower, upper);
    }
}
