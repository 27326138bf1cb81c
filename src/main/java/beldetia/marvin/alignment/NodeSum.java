/*
 * Builds and queries the shape of one molecule as a list of shape elements: one node per atom,
 * correction elements for linked atom groups, and optional ring center nodes. The factory methods
 * pick a node kind and limits, compute radii and Gaussian amplitudes per atom, add atoms through
 * add (which creates corrections), sort, and append ring centers. The layout they leave (atoms
 * first at their own atom index, then corrections, then ringCenterCount ring centers) is what
 * applySelection, updateTypes, updateGaussianProducts, updateRingCenters and get index into.
 * integral and the two value methods sum element contributions, and volData samples value on a
 * regular grid for display.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modules.mprop.VolumetricData;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Shape of one molecule as a sum of per-atom nodes, pairwise correction elements and ring center
 * nodes. Element order is atoms and corrections sorted by getOrder, then ring centers last; the
 * index ranges used by applySelection, updateTypes, updateGaussianProducts and get depend on this.
 */
final class NodeSum extends NodeList implements Visualizable {
    private static final long serialVersionUID = 1;

    /**
     * add skips every existing element whose getOrder is at least this value, so it caps the size
     * of the groups that corrections combine.
     */
    private final int elementOrder; // limit of the correlation order
    private final List<int[]> pairList; // accepted atom pairs; null accepts all pairs
    /**
     * Padding added on each side of the extreme coordinates in volData; add and updateMargin raise
     * it to radius + 0.1 whenever an atom radius exceeds it.
     */
    private float margin = 2.0f;
    /**
     * Grid spacing used by volData along all three axes.
     */
    private float binSize = 0.2f;
    /**
     * Number of leading elements that are atom nodes; the factories overwrite it with the
     * molecule's full atom count after sorting.
     */
    private int realAtomCount = 0;

    static final double EXPONENT = 0.3333333333333333;
    static final double PREFACTOR = 0.7884661817128036;
    static final double SCALE = Math.pow(0.6216789197047679, EXPONENT);
    /**
     * Filled by updateTypes, so it stays null until updateTypes has run.
     */
    private int[] differentTypes;
    static final double P = 2.7;

    /**
     * Number of trailing elements that are ring center nodes; the slice from size minus this count
     * to the end is treated as ring centers.
     */
    private int ringCenterCount = 0;
    private boolean enableRingNodes = false;
    /**
     * Factor applied to every element contribution in both value methods.
     */
    private float visScale = 1.0f;
    private boolean visualizeSelectedOnly = false;

    /**
     * The two int arguments passed to createGaussian are the topological distance limit for pairs
     * and the correction order limit. For GAUSS_VOLUME_SIMPLE_FULL, a limit of 1 makes acceptPairs
     * return null, so all pairs are accepted and the order is unbounded. Any other node type, null
     * included, reaches the exception.
     */
    public static NodeSum create(int molID, StandardizedMolecule importer,
                          double[][] coords, AlignmentProperties.NodeType nodeType, int[] atomColors,
                          NodeColor colorSet, int maxRingSize) {
        if (nodeType == AlignmentProperties.NodeType.SPHERIC) {
            return createSpheric(molID, importer, coords, atomColors, false, colorSet, maxRingSize);
        }
        else if (nodeType == AlignmentProperties.NodeType.GAUSS_VOLUME_SIMPLE_FAST) {
            return createGaussian(molID, importer, coords, 2, 2, P, atomColors, false,
                            colorSet, maxRingSize);
        }
        else if (nodeType == AlignmentProperties.NodeType.GAUSS_VOLUME_SIMPLE_FULL) {
            return createGaussian(molID, importer, coords, 1, Integer.MAX_VALUE,
                            P, atomColors, false, colorSet, maxRingSize);
        }
        else if (nodeType == AlignmentProperties.NodeType.GAUSS_VOLUME_SIMPLE_45) {
            return createGaussian(molID, importer, coords, 4, 5, P, atomColors,
                            true, colorSet, maxRingSize);
        }
        else if (nodeType == AlignmentProperties.NodeType.GAUSS_VOLUME_SIMPLE_44) {
            return createGaussian(molID, importer, coords, 4, 4, P, atomColors,
                            true, colorSet, maxRingSize);
        }
        throw new IllegalStateException();
    }

    // /////////////////VISUALIZABLE/////////////////////////////////////////////////////////////////
    @Override
    public void setScaleVis(float scale) {
        // Only scales the values returned by value; integral ignores it.
        visScale = scale;
    }

    public void setRingNodeEnabled(boolean rnodeEnabled) {
        // updateTypes throws IllegalStateException while realAtomCount is zero, so this must be
        // called only after atoms exist.
        enableRingNodes = rnodeEnabled;
        // refresh types
        updateTypes();
    }

    public boolean isRingNodeEnabled() {
        return enableRingNodes;
    }

    public boolean isVisualizeSelectedNodesOnly() {
        return visualizeSelectedOnly;
    }

    public void setVisualizeSelectedNodesOnly(boolean visualizeSelectedOnly) {
        this.visualizeSelectedOnly = visualizeSelectedOnly;
    }

    /**
     * Atoms selected in the importer's labels go through add and take part in corrections.
     * Unselected atoms are appended afterwards without corrections. Ring centers are added after
     * sorting so they end up last, as the index ranges require.
     */
    public static NodeSum createSpheric(int molID, StandardizedMolecule importer,
                    double[][] coords, int[] atomColors, boolean usePairs, NodeColor colorSet,
                    int maxRingSize) {
        Molecule mol = importer.getStandardized();
        ShortestPathImpl shortestPath = new ShortestPathImpl(mol);
        Molecule molForPairList = null;
        StandardizedMolecule.AtomLabels selectedAtoms = importer.getAtomLabels();
        if (usePairs) {
            molForPairList = mol;
        }
        // A distance limit of 2 keeps only pairs at topological distance below 2. Passing the
        // molecule, when usePairs is set, also applies the hydrogen check.
        List<int[]> pairs = acceptPairs(mol.getAtomCount(), shortestPath, 2, molForPairList);
        // Order limit 2 means only elements of order below 2 are combined with a newly added atom.
        NodeSum returnValue = new NodeSum(2, pairs, colorSet);
        // Each atom needs its own color entry; a length mismatch is rejected before any element is
        // built.
        if (atomColors != null && mol.getAtomCount() != atomColors.length) {
            throw new IllegalStateException();
        }
        List<ShapeElementAtomic> unselected = new ArrayList<ShapeElementAtomic>();
        for (int i = 0; i < mol.getAtomCount(); ++i) {
            double r = PeriodicSystem.getVanDerWaalsRadius(mol.getAtom(i).getAtno());
            if (mol.getAtom(i).getAtno() == 130) {
                // fixed radius for atomic number 130
                r = 1.5;
            }
            int atomColor = 0;
            if (atomColors != null) {
                atomColor = atomColors[i];
            }
            ElementFnSimple fn = new ElementFnSimple(coords[i], r);
            boolean isSelected = selectedAtoms.isSet(i);
            ShapeElementAtomic elem = new ShapeElementAtomic(molID, i, atomColor,
                            mol.getAtom(i).getAtno(), r, fn, isSelected);
            if (isSelected) {
                returnValue.add(elem);
            }
            else {
                unselected.add(elem);
            }
            returnValue.updateMargin(r);
        }
        // The unselected atoms bypass add, so no corrections are generated for them. sort then
        // places them by getOrder and atom index.
        returnValue.elements.addAll(unselected);
        returnValue.sort();
        // Overwrites the count that add incremented only for selected atoms, so the leading atom
        // range covers unselected atoms too.
        returnValue.realAtomCount = mol.getAtomCount();
        returnValue.ringCenterCount = 0;
        // Values of 2 or less skip ring centers entirely, leaving ringCenterCount at zero.
        if (maxRingSize > 2) {
            returnValue.addRingCenters(mol, maxRingSize);
        }
        return returnValue;
    }

    public static NodeSum createGaussian(final int molID, StandardizedMolecule importer,
                    double[][] coords, int distCriterium, int maxGaussExp, double gaussExp,
                    int[] atomColors, boolean usePairs, NodeColor colorSet, int maxRingSize) {
        Molecule mol = importer.getStandardized();
        ShortestPathImpl shortestPath = new ShortestPathImpl(mol);
        Molecule molForPairList = null;
        StandardizedMolecule.AtomLabels selectedAtoms = importer.getAtomLabels();
        if (usePairs) {
            molForPairList = mol;
        }
        List<int[]> pairs = acceptPairs(mol.getAtomCount(), shortestPath, distCriterium,
                        molForPairList);
        NodeSum returnValue = new NodeSum(maxGaussExp, pairs, colorSet);
        if (atomColors != null && mol.getAtomCount() != atomColors.length) {
            throw new IllegalStateException();
        }
        // Shared factor for all atoms; each atom's amplitude below divides it by the squared
        // radius.
        double a3s = Math.pow(1.7671458676442586 * gaussExp * gaussExp, EXPONENT);

        List<ShapeElementAtomic> unselected = new ArrayList<ShapeElementAtomic>();
        for (int i = 0; i < mol.getAtomCount(); ++i) {
            double r = PeriodicSystem.getVanDerWaalsRadius(mol.getAtom(i).getAtno());
            if (mol.getAtom(i).getAtno() == 130) {
                // fixed radius for atomic number 130
                r = 1.5;
            }
            // Larger atoms get a smaller amplitude, in proportion to one over r squared; doubling
            // r divides the amplitude by four.
            final double ampli = a3s / (r * r);
            int atomColor = 0;
            if (atomColors != null) {
                atomColor = atomColors[i];
            }
            ElementFnGaussian fn = new ElementFnGaussian(gaussExp, ampli, coords[i]);
            boolean isSelected = selectedAtoms.isSet(i);
            ShapeElementAtomic elem = new ShapeElementAtomic(molID, i, atomColor,
                            mol.getAtom(i).getAtno(), r, fn, isSelected);
            if (isSelected) {
                returnValue.add(elem);
            }
            else {
                unselected.add(elem);
            }
            returnValue.updateMargin(r);
        }
        returnValue.elements.addAll(unselected);
        // Sorting puts atoms, by atom index, ahead of higher order corrections, so atom i ends up
        // at element position i. get and updateTypes look atoms up by that position.
        returnValue.sort();
        returnValue.realAtomCount = mol.getAtomCount();
        returnValue.ringCenterCount = 0;
        if (maxRingSize > 2) {
            returnValue.addRingCenters(mol, maxRingSize);
        }
        return returnValue;
    }

    @Override
    public void initSelectionAndTypes() {
        // Selection must be applied before types are recomputed, because both read the element
        // layout built by the factories.
        applySelection();
        updateTypes();
    }

    /* adds the ring center elements and updates ringCenterCount */
    private void addRingCenters(final Molecule mol, final int maxRingSize) {
        final double gaussExp = P;
        // Ring centers use a fixed radius, and their amplitude follows the same constant divided
        // by radius squared pattern as atoms.
        final double r = 1.41;
        double a3s = Math.pow(12.882493375126646, EXPONENT);
        final double ampli = a3s / (r * r);
        RingDetector ringDetector = new RingDetectorImpl(mol);

        int[][] aromaticRings = ringDetector.aromaticRings();
        if (aromaticRings != null) {
            for (int[] ring : aromaticRings) {
                ShapeElementAtomic[] members = new ShapeElementAtomic[ring.length];
                for (int ringMem = 0; ringMem < members.length; ++ringMem) {
                    // Ring entries are atom indices, resolved through get to the atom nodes that
                    // the ring center will reference.
                    members[ringMem] = (ShapeElementAtomic) get(ring[ringMem]);
                }
                // 512 is the value updateTypes also reports for aromatic ring centers.
                int type = 512;
                // The Gaussian starts at the origin; nothing in this method places it at the ring.
                ElementFnGaussian fn = new ElementFnGaussian(gaussExp, ampli, new double[] { 0.0,
                                0.0, 0.0 });
                // The molecule ID comes from the first element, so at least one atom must already
                // be present. The index passed is the position the ring center is about to occupy.
                ShapeElementRingCenter rc = new ShapeElementRingCenter(elements.get(0).getMolID(),
                                elements.size(), type, r, fn, members);
                elements.add(rc);
                ringCenterCount++;
            }
        }
        int[][] aliphaticRings = ringDetector.aliphaticRings();
        if (aliphaticRings != null) {
            for (int[] ring : aliphaticRings) {
                // Only aliphatic rings are size limited; every aromatic ring gets a center.
                if (ring.length <= maxRingSize) {
                    ShapeElementAtomic[] members = new ShapeElementAtomic[ring.length];
                    for (int ringMem = 0; ringMem < members.length; ++ringMem) {
                        members[ringMem] = (ShapeElementAtomic) get(ring[ringMem]);
                    }
                    // 1024 is the value updateTypes also reports for aliphatic ring centers.
                    int type = 1024;
                    ElementFnGaussian fn = new ElementFnGaussian(gaussExp, ampli, new double[] {
                                    0.0, 0.0, 0.0 });
                    ShapeElementRingCenter rc = new ShapeElementRingCenter(elements.get(0).getMolID(),
                                    elements.size(), type, r, fn, members);
                    elements.add(rc);
                    ringCenterCount++;
                }
            }
        }
    }

    /* updates the selection flag of the atom nodes */
    private void applySelection() {
        // Relies on the first realAtomCount elements being atom nodes, which the factories' sort
        // guarantees.
        for (int i = 0; i < realAtomCount; ++i) {
            ShapeElementAtomic member = (ShapeElementAtomic) elements.get(i);
            member.setSelected(colorScheme.isSelected(member.getType()));
        }
        // ... including ring center nodes
        for (int i = elements.size() - ringCenterCount; i < elements.size(); ++i) {
            ShapeElementRingCenter rc = (ShapeElementRingCenter) elements.get(i);
            // When the color scheme treats a ring center's type as neither the aliphatic nor the
            // aromatic ring type, the ring's member atoms are deselected, overriding the flag set
            // in the loop above.
            if (!(colorScheme.isSameType(rc.getType(), 1024) || colorScheme
                            .isSameType(rc.getType(), 512))) {
                for (ShapeElementAtomic member : rc.getMembers()) {
                    member.setSelected(false);
                }
            }
        }
    }

    public void bigSoft(boolean listModifyIsActive) {
        for (int i = 0; i < elements.size(); ++i) {
            // Forwarded to every element, corrections and ring centers included.
            elements.get(i).bigAndSoft(listModifyIsActive);
        }
    }

    @Override
    public int getRealAtomCount() {
        return realAtomCount;
    }

    public int getRingCenterCount() {
        return ringCenterCount;
    }

    @Override
    public int[] getDifferentTypes() {
        return differentTypes;
    }

    private void updateTypes() {
        // An empty atom range is rejected before any type array is built.
        if (getRealAtomCount() == 0) {
            throw new IllegalStateException();
        }
        BitSet typeSet = new BitSet();
        for (int i = 0; i < getRealAtomCount(); ++i) {
            ShapeElementAtomic atom = (ShapeElementAtomic) elements.get(i);
            // markTypes may set one or more bits in typeSet for an atom type; the resulting bit
            // indices become the type values.
            colorScheme.markTypes(typeSet, atom.getType());
        }
        boolean hasAromatic = false;
        boolean hasAliphatic = false;
        for (int i = elements.size() - ringCenterCount; i < elements.size(); ++i) {
            ShapeElementRingCenter rc = (ShapeElementRingCenter) elements.get(i);
            if (NodeColor.isAliphaticRingCenter(rc.getType())) {
                hasAliphatic = true;
            }
            if (NodeColor.isAromaticRingCenter(rc.getType())) {
                hasAromatic = true;
            }
        }
        // The count is the number of distinct atom type bits, plus one for each ring center kind
        // that is present.
        int difCount = typeSet.cardinality();
        if (hasAromatic) {
            ++difCount;
        }
        if (hasAliphatic) {
            ++difCount;
        }
        differentTypes = new int[difCount];
        int counter = 0;
        // Atom types come out in ascending bit order, followed by 512 and then 1024 when present.
        // For example, bits 3 and 5 plus an aromatic ring give [3, 5, 512].
        for (int i = 0; i < typeSet.length(); ++i) {
            if (typeSet.get(i)) {
                differentTypes[counter++] = i;
            }
        }
        if (hasAromatic) {
            differentTypes[counter++] = 512;
        }
        if (hasAliphatic) {
            differentTypes[counter++] = 1024;
        }
        for (ShapeElement e : elements) {
            // if ShapeElementCorrection then set the possibleTypes and typeScales
            if (e instanceof ShapeElementCorrection) {
                ShapeElementCorrection corr = (ShapeElementCorrection) e;
                double[] typeFrequency = new double[differentTypes.length];
                for (int i = 0; i < differentTypes.length; ++i) {
                    int sum = 0;
                    // Member bits are atom indices and are used directly as element positions,
                    // which holds because atom i sits at position i after sorting.
                    for (int i2 = 0; i2 < corr.members.length(); ++i2) {
                        if (corr.members.get(i2)) {
                            ShapeElementAtomic atom = (ShapeElementAtomic) elements.get(i2);
                            if (atom.getMolID() != corr.getMolID()) {
                                throw new IllegalStateException();
                            }
                            if (colorScheme.isSameType(atom.getType(), differentTypes[i])) {
                                ++sum;
                            }
                        }
                    }
                    // This is the fraction of the correction's atoms that match the type. A pair
                    // with one matching atom gets 0.5; a pair with both atoms matching gets 1.0.
                    typeFrequency[i] = (double) sum / corr.members.cardinality();
                }
                corr.setPossibleTypes(differentTypes);
                corr.setTypeScales(typeFrequency);
            }
        }
    }

    /* checks concerning the pair list and hydrogens */
    private static boolean acceptCriteriumHydrogen(final Molecule mol, final int i1, final int i2) {
        // Pairs with no hydrogen always pass; only pairs that include a hydrogen need the extra
        // check.
        if (mol.getAtom(i1).getAtno() != 1 && mol.getAtom(i2).getAtno() != 1) {
            return true;
        }
        int hydrogen = -1;
        int another = -1;
        // it is possible that both atoms are hydrogens
        if (mol.getAtom(i1).getAtno() == 1) {
            hydrogen = i1;
            another = i2;
        }
        // When both atoms are hydrogens, this second test wins, so i2 is checked as the hydrogen
        // and i1 as its partner.
        if (mol.getAtom(i2).getAtno() == 1) {
            hydrogen = i2;
            another = i1;
        }
        // A hydrogen pair passes only when the other atom is the first entry in the hydrogen's
        // connection table row.
        return mol.getCtab()[hydrogen][0] == another;
    }

    /* collects the atom pairs below the given topological distance; null accepts all pairs */
    private static List<int[]> acceptPairs(int atomCount, final ShortestPath shortestPath,
                    int minDistance, Molecule molForPairList) {
        // A limit of 1 means no pair filtering at all; null is then handled in hasMatchingPairs as
        // accepting every pair.
        if (minDistance == 1) {
            return null;
        }
        List<int[]> returnValue = new ArrayList<int[]>();
        for (int i1 = 0; i1 < atomCount - 1; ++i1) {
            // Each unordered pair is visited once and stored with the smaller index first;
            // areLinked checks both orders anyway.
            for (int i2 = i1 + 1; i2 < atomCount; ++i2) {
                boolean acceptPair = true;
                if (molForPairList != null && !acceptCriteriumHydrogen(molForPairList, i1, i2)) {
                    acceptPair = false;
                }
                if (acceptPair) {
                    int distance = shortestPath.distanceOf(i1, i2);
                    // The comparison is strict. With limit 4, pairs at distance 1 to 3 are kept
                    // and pairs at distance 4 or more are dropped.
                    if (distance < minDistance) {
                        returnValue.add(new int[] { i1, i2 });
                    }
                }
            }
        }
        return returnValue;
    }

    private NodeSum(int elementOrder, List<int[]> pairList, NodeColor typeSet) {
        super(typeSet);
        this.elementOrder = elementOrder;
        this.pairList = pairList;
        // Starts empty; the factories fill it through add and direct appends.
        elements = new ArrayList<ShapeElement>();
    }

    @Override
    public String toString() {
        String retVal = "";
        for (ShapeElement e : elements) {
            // One line per element, in list order.
            retVal += e.toString() + "\n";
        }
        return retVal;
    }

    public void updateMargin(double radiusAtomic) {
        // The margin only grows. From the initial 2.0, a radius of 1.5 leaves it unchanged, while
        // a radius of 2.2 raises it to 2.3.
        if (margin < radiusAtomic) {
            margin = (float) (radiusAtomic + 0.1);
        }
    }

    public void add(ShapeElementAtomic atom) {
        if (margin < atom.getVanDerWaalsRadius()) {
            margin = (float) (atom.getVanDerWaalsRadius() + 0.1);
        }
        {
            // adds a correction element for each already added element linked to this atom
            for (int i = 0, size = elements.size(); i < size; ++i) {
                ShapeElement element = elements.get(i);
                if (element.getOrder() >= elementOrder) {
                    continue;
                }
                if (!hasMatchingPairs(atom, element)) {
                    continue;
                }
                ShapeElementCorrection item = new ShapeElementCorrection(atom, element);
                if (item != null) {
                    elements.add(item);
                }
            }
        }
        // The atom goes after its own corrections; sort later restores the order layout.
        elements.add(atom);
        ++realAtomCount;
    }

    public void sort() {
        // A stable sort keeps equal-order non-atom elements in insertion order.
        Collections.sort(elements, new SumComparator());
    }

    /**
     * Orders by getOrder, then atoms by atom index. Other ties keep their order, since
     * Collections.sort is stable.
     */
    private static class SumComparator implements Comparator<ShapeElement> {
        @Override
        public int compare(ShapeElement o1, ShapeElement o2) {
            if (o1.getOrder() < o2.getOrder()) {
                return -1;
            }
            else if (o1.getOrder() > o2.getOrder()) {
                return 1;
            }
            else {
                // Only two atom nodes are tie-broken by atom index. This is what places atom i at
                // position i, provided all atoms share the lowest order.
                if (o1 instanceof ShapeElementAtomic && o2 instanceof ShapeElementAtomic) {
                    int i1 = ((ShapeElementAtomic) o1).getFirstAtomSeq();
                    int i2 = ((ShapeElementAtomic) o2).getFirstAtomSeq();
                    if (i1 < i2) {
                        return -1;
                    }
                    if (i1 > i2) {
                        return 1;
                    }
                }
                return 0;
            }
        }
    }

    private boolean areLinked(int index1, int index2) {
        // A linear scan over all accepted pairs. It is reached only with a non-null pairList,
        // since hasMatchingPairs returns early on null.
        for (int j = 0; j < pairList.size(); ++j) {
            final int[] link = pairList.get(j);
            if (link[0] == index1 && link[1] == index2) {
                return true;
            }
            // for symmetry
            if (link[1] == index1 && link[0] == index2) {
                return true;
            }
        }
        return false;
    }

    /**
     * The new atom must be linked to every atom of the old element. The count must equal
     * old.getOrder(), for example 2 for a pair correction.
     */
    private boolean hasMatchingPairs(ShapeElementAtomic newNodeAtomic, ShapeElement old) {
        // A null list accepts every pair, as acceptPairs returns for a distance limit of 1.
        if (pairList == null) {
            return true;
        }
        int count = 0;
        final int indexNewNode = newNodeAtomic.getFirstAtomSeq();
        if (old instanceof ShapeElementAtomic) {
            int indexOld = ((ShapeElementAtomic) old).getFirstAtomSeq();
            if (areLinked(indexOld, indexNewNode)) {
                ++count;
            }
        }
        else if (old instanceof ShapeElementCorrection) {
            @SuppressWarnings("unchecked")
            Iterator<Integer> iter = ((ShapeElementCorrection) old).getAtomSeqIterator();
            while (iter.hasNext()) {
                int indexOld = iter.next();
                if (areLinked(indexOld, indexNewNode)) {
                    ++count;
                }
            }
        }
        else {
            throw new IllegalStateException("Not supported shape element type.");
        }
        // An atom can contribute at most 1 to the count, and a correction at most one per member
        // atom. The group is accepted only when every atom of the old element is linked to the new
        // one.
        return count == old.getOrder();
    }

    public double integral() {
        double retVal = 0;
        for (ShapeElement e : elements) {
            // Ring centers contribute only while ring nodes are enabled; all other elements always
            // count.
            if (e instanceof ShapeElementRingCenter && !enableRingNodes) {
                continue;
            }
            retVal += e.integral();
        }
        return retVal;
    }

    public double integral(int type) {
        double retVal = 0;
        for (ShapeElement e : elements) {
            if (e instanceof ShapeElementRingCenter && !enableRingNodes) {
                continue;
            }
            // Each element is weighted by its share of the given type. For corrections this comes
            // from the frequencies set in updateTypes.
            double typeScale = e.getTypeScale(type, colorScheme);
            retVal += e.integral() * typeScale;
        }
        return retVal;
    }

    public double value(final double[] position) {
        double retVal = 0;
        for (ShapeElement e : elements) {
            // In this mode only nodes flagged as selected contribute, and correction elements are
            // left out.
            if (visualizeSelectedOnly) {
                if (e instanceof ShapeElementNode) {
                    if (((ShapeElementNode) e).isSelected()) {
                        retVal += e.getValue(position) * visScale;
                    }
                }
            }
            else {
                if (e instanceof ShapeElementRingCenter && !enableRingNodes) {
                    continue;
                }
                retVal += e.getValue(position) * visScale;
            }
        }
        return retVal;
    }

    /* updates the correction elements */
    public void updateGaussianProducts() {
        // The slice between the atoms and the ring centers holds only corrections, so the cast
        // relies on that layout.
        for (int i = realAtomCount; i < elements.size() - ringCenterCount; ++i) {
            ShapeElementCorrection sc = (ShapeElementCorrection) elements.get(i);
            sc.update();
        }
    }

    /* updates the ring center elements */
    public void updateRingCenters() {
        // Refreshes the trailing ring center slice, whose size is ringCenterCount.
        for (int i = elements.size() - ringCenterCount; i < elements.size(); ++i) {
            ShapeElementRingCenter sc = (ShapeElementRingCenter) elements.get(i);
            sc.update();
        }
    }

    public double value(final double[] position, final int colorType, NodeColor nodeColorSet) {
        double retVal = 0;
        for (ShapeElement e : elements) {
            if (visualizeSelectedOnly) {
                // In selected-only mode, only selected atom nodes whose type matches colorType
                // contribute.
                if (e instanceof ShapeElementAtomic) {
                    ShapeElementAtomic atomNode = (ShapeElementAtomic) e;
                    if (atomNode.isSelected()
                                    && nodeColorSet.isSameType(colorType,
                                                    ((ShapeElementNode) e).getType())) {
                        retVal += e.getValue(position) * visScale;
                    }
                }
            }
            else {
                if (e instanceof ShapeElementRingCenter && !enableRingNodes) {
                    continue;
                }

                // Nodes count in full when their type matches. Corrections are handled below and
                // scaled by the fraction of their atoms that match the type.
                if (e instanceof ShapeElementNode) {
                    if (nodeColorSet.isSameType(colorType, ((ShapeElementNode) e).getType())) {
                        retVal += e.getValue(position) * visScale;
                    }
                }

                if (!(e instanceof ShapeElementNode)) {
                    double typeScale = e.getTypeScale(colorType, nodeColorSet);
                    if (typeScale > 0) {
                        retVal += e.getValue(position) * typeScale * visScale;
                    }
                }
            }
        }
        return retVal;
    }

    // //////////////////// VISUALIZABLE ////////////////////////////////////////
    @Override
    public void setBin(float binSize) {
        this.binSize = binSize;
    }

    @Override
    public void setMargin(float margin) {
        this.margin = margin;
    }

    @Override
    public VolumetricData volData(final int colorType) {
        double[] position = new double[3];
        float[] voxelSize = new float[] { binSize, binSize, binSize };
        float[][] cellAxes = new float[][] { { binSize, 0, 0 }, { 0, binSize, 0 },
                        { 0, 0, binSize } };
        float[] origin = new float[3];
        // The grid spans the extreme coordinates for this color type, widened by the margin on
        // each side.
        origin[0] = (float) (extremeCoordinate(0, false, colorType) - margin);
        double maxX = extremeCoordinate(0, true, colorType) + margin;
        origin[1] = (float) (extremeCoordinate(1, false, colorType) - margin);
        double maxY = extremeCoordinate(1, true, colorType) + margin;
        origin[2] = (float) (extremeCoordinate(2, false, colorType) - margin);
        double maxZ = extremeCoordinate(2, true, colorType) + margin;
        // Dimensions are truncated. For example, x from 0 to 10 with margin 2 and bin 0.2 gives
        // origin -2, max 12 and 70 points.
        int xDim = (int) ((maxX - origin[0]) / binSize);
        int yDim = (int) ((maxY - origin[1]) / binSize);
        int zDim = (int) ((maxZ - origin[2]) / binSize);
        int totalGridPoints = zDim * yDim * xDim;
        System.err.println("total gridpoint : " + totalGridPoints);
        System.err.println("Color: " + colorScheme.typeLabel(colorType));
        int gridPointsDone = 0;
        // The array is indexed z, y, x, the reverse of the loop nesting below.
        float[][][] data = new float[zDim][yDim][xDim];
        double percentPrevious = Double.MAX_VALUE;
        DecimalFormat format = new DecimalFormat("0.");
        for (int i0 = 0; i0 < xDim; ++i0) {
            position[0] = origin[0] + i0 * binSize;
            for (int i1 = 0; i1 < yDim; ++i1) {
                position[1] = origin[1] + i1 * binSize;
                for (int i2 = 0; i2 < zDim; ++i2) {
                    position[2] = origin[2] + i2 * binSize;
                    // A colorType of -1 samples the total shape without any type filtering.
                    if (colorType != -1) {
                        data[i2][i1][i0] = (float) value(position, colorType, colorScheme);
                    }
                    else {
                        data[i2][i1][i0] = (float) value(position);
                    }
                    ++gridPointsDone;
                    final double percent = (double) gridPointsDone / totalGridPoints * 100.0;
                    // Prints when the percentage crosses a multiple of ten, because the remainder
                    // then drops below its previous value. The first point also prints, since the
                    // previous value starts at Double.MAX_VALUE.
                    if (percent % 10.0 < percentPrevious) {
                        System.err.println(format.format(percent) + "%");
                    }
                    percentPrevious = percent % 10;
                }
            }
        }
        return new VolumetricData(cellAxes, voxelSize, origin, data);
    }

    @Override
    public ShapeElement get(BitSet queriedAtomSeqs) {
        // An empty query is rejected rather than returning null.
        if (queriedAtomSeqs.cardinality() == 0) {
            throw new IllegalStateException();
        }
        // a single atom is looked up directly by its index
        if (queriedAtomSeqs.cardinality() == 1) {
            // length minus 1 is the highest set bit, which is the single queried atom index. For a
            // query of {4}, this reads element 4 and checks that it really holds atom 4.
            ShapeElementAtomic result = (ShapeElementAtomic) elements.get(queriedAtomSeqs.length() - 1);
            if (result.getFirstAtomSeq() != queriedAtomSeqs.length() - 1) {
                throw new IllegalStateException();
            }
            return result;
        }
        // Multi-atom queries scan the corrections, which sit between the atoms and the ring centers.
        // A null result means no correction has exactly these members.
        for (int corrInd = realAtomCount; corrInd < elements.size() - ringCenterCount; ++corrInd) {
            ShapeElementCorrection result = (ShapeElementCorrection) elements.get(corrInd);
            if (queriedAtomSeqs.equals(result.members)) {
                return result;
            }
        }
        return null;
    }
}
