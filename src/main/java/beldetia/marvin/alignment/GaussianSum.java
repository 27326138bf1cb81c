/*
 * Builds a sum of Gaussians for one molecule and evaluates it for shape alignment and
 * visualization. createSum adds one atomic Gaussian per atom, and each addition also forms product
 * Gaussians with earlier nodes that pass the order and topological-distance limits. Sorting then
 * puts nodes in order of their order, with atomic ones by index, so the first atomGaussianCount
 * positions hold the atoms in index order. Multi-center nodes for rings and repeated neighbour
 * types are appended last, and ringCount counts that tail. updateProducts, updateRingCenters,
 * applySelection, updateDifferentTypes and findGaussian all index by this layout.
 */
package beldetia.marvin.alignment;

import beldetia.calculations.TopologyAnalyser;
import beldetia.marvin.modules.mprop.VolumetricData;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.util.ShortestPath;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

final class GaussianSum extends NodeList implements Visualizable
{
    // A belső segítő osztály minimális implementációval, csak, hogy
    // típus alapján darabszámot lehessen számolni.
    private class TypeCount
    {
        /**
         * Type after withoutShapeLabel has removed the shape part.
         */
        int type;
        /**
         * Starts at 1 because an entry is created on the first occurrence of its type.
         */
        int count = 1;

        public TypeCount(int type)
        {
            this.type = type;
        }

        @Override
        public String toString()
        {
            return nodeColor.typeLabel(this.type) +
                " count: " + this.count;
        }
    }

    /**
     * A new atom is combined only with existing nodes whose order is below this limit.
     */
    private int maxOrder;

    /**
     * Pairs {i, j} with i < j that canCombine accepts, or null when every combination is allowed.
     */
    private List topologicalPairs;
    /**
     * Padding added around the bounding box in volData; addAtomicGaussian and ensureMargin only
     * ever raise it.
     */
    private float margin = 2.0f;
    /**
     * Spacing of the grid that volData samples.
     */
    private float gridStep = 0.2f;

    private int atomGaussianCount = 0;

    static final double ONE_THIRD = 1.0 / 3;

    static final double SECOND_GAUSS_FACTOR = 0.7884661817128036;
    static final double UNIT_SPHERE_RADIUS_FACTOR = Math.pow(0.6216789197047679, ONE_THIRD);
    /**
     * Types present in the sum, rebuilt by updateDifferentTypes and shared with every product as
     * the index for its coefficient cache.
     */
    private int[] differentTypes;
    static final double GAUSSIAN_WIDTH = 2.7;
    /**
     * Number of multi-center nodes at the end of the list, covering both ring centers and
     * repeated-type nodes.
     */
    private int ringCount = 0;
    /**
     * When false, multi-center nodes are skipped in getTotalWeight, overlapForType and the
     * unselected branches of evaluation.
     */
    private boolean includeRings = false;
    private float scaleVis = 1.0f;
    /**
     * When true, evaluation sums only selected nodes and ignores includeRings.
     */
    private boolean selectedOnly = false;

    /**
     * Each node type fixes maxOrder, the path limit and hydrogen filtering. FAST uses 2 and 2,
     * FULL uses 1 and Integer.MAX_VALUE, and the 45 and 44 variants use 4 with limits 5 and 4 and
     * filter hydrogen pairs through the connection table. Any other type throws.
     */
    public static GaussianSum create(int capacity, Molecule molecule,
        double[][] coords, AlignmentProperties.NodeType nodeType,
        int[] indexes, NodeColor nodeColor, int ringCenterLimit)
    {
        if (nodeType == AlignmentProperties.NodeType.GAUSS_VOLUME_SIMPLE_FAST)
        {
            return GaussianSum.createSum(capacity, molecule, coords, 2, 2,
                GAUSSIAN_WIDTH, indexes, false, nodeColor, ringCenterLimit);
        } else if (nodeType == AlignmentProperties.NodeType.GAUSS_VOLUME_SIMPLE_FULL)
        {
            return GaussianSum.createSum(capacity, molecule, coords, 1, Integer.MAX_VALUE,
                GAUSSIAN_WIDTH, indexes, false, nodeColor, ringCenterLimit);
        } else if (nodeType == AlignmentProperties.NodeType.GAUSS_VOLUME_SIMPLE_45)
        {
            return GaussianSum.createSum(capacity, molecule, coords, 4, 5,
                GAUSSIAN_WIDTH, indexes, true, nodeColor, ringCenterLimit);
        } else if (nodeType == AlignmentProperties.NodeType.GAUSS_VOLUME_SIMPLE_44)
        {
            return GaussianSum.createSum(capacity, molecule, coords, 4, 4,
                GAUSSIAN_WIDTH, indexes, true, nodeColor, ringCenterLimit);
        }
        throw new IllegalStateException();  // Nincs ilyen típus.
    }

    @Override
    public void setScaleVis(float c)
    {
        this.scaleVis = c;
    }

    public void setIncludeRings(boolean includeRings)
    {
        this.includeRings = includeRings;
        // Rebuilds differentTypes and the product coefficient caches, and throws if there are no
        // atomic nodes.
        this.updateDifferentTypes();
    }

    public boolean isIncludeRings()
    {
        return this.includeRings;
    }

    public boolean isSelectedOnly()
    {
        return this.selectedOnly;
    }

    public void setSelectedOnly(boolean selectedOnly)
    {
        this.selectedOnly = selectedOnly;
    }

    public static GaussianSum createSum(int capacity, Molecule molecule,
        double[][] coords, int maxOrder, int pathLength,
        double gaussWidth, int[] indexes, boolean considerCtab,
        NodeColor nodeColor, int ringCenterLimit)
    {
        // Shortest paths are computed once here and only used to build the pair list.
        ShortestPath sp = new ShortestPath();
        sp.calculate(molecule);
        Molecule ctabMolecule = null;

        // Only when considerCtab is set does isValidPair drop hydrogen pairs whose hydrogen is not
        // bonded to the other atom.
        if (considerCtab)
            ctabMolecule = molecule;

        List list = listTopologicalPairs(molecule.getAtomCount(),
            sp, pathLength, ctabMolecule);
        GaussianSum sum = new GaussianSum(maxOrder, list, nodeColor);

        // When indexes is given, it must hold exactly one flag per atom.
        if (indexes == null ? false :
            (molecule.getAtomCount() != indexes.length))
                throw new IllegalStateException();  // Bad indexing.
        // rScale is the cube root of this integral divided by the squared radius, so doubling an
        // atom's radius divides its scale by four.
        final double integral = 1.7671458676442586 * gaussWidth * gaussWidth;
        final int len = molecule.getAtomCount();
        double first = Math.pow(integral, ONE_THIRD);

        for (int i = 0; i < len; i++)
        {
            double rAtno = PeriodicSystem.getVanDerWaalsRadius(molecule.getAtom(i).getAtno());
            // Atomic number 130 gets a fixed radius of 1.5 instead of the table value.
            if (molecule.getAtom(i).getAtno() == 130)
                rAtno = 1.5;

            double rScale = first / (rAtno * rAtno);
            // Without indexes, every atom gets flag 0.
            int atomFlag = (indexes == null) ? 0 : indexes[i];

            AtomicGaussian g = new AtomicGaussian(gaussWidth, rScale,
                coords[i], i, capacity, atomFlag,
                molecule.getAtom(i).getAtno());
            g.setRadius(rAtno);

            // Each addition forms products with all qualifying earlier nodes, so every allowed
            // combination exists once the loop ends.
            sum.addAtomicGaussian(g);
            sum.ensureMargin(rAtno);
        }

        // Sorting must come before the multi-center nodes are added, because they fetch an atom's
        // Gaussian by using the atom index as the list position.
        sum.sortGaussians();
        // Overwrites the counter that addAtomicGaussian kept, with the same value, the number of
        // atoms.
        sum.atomGaussianCount = molecule.getAtomCount();

        sum.ringCount = 0;
        // Aliphatic ring sizes start at 3 and the limit is exclusive, so any limit of 3 or less
        // adds no ring centers.
        if (ringCenterLimit > 2)
            sum.addRingGaussians(molecule, ringCenterLimit);
        sum.addRepeatedTypeGaussians(molecule);

        return sum;
    }

    @Override
    public void selectionChanged()
    {
        // The selection flags must be refreshed before the type list and the coefficient caches
        // are rebuilt.
        this.applySelection();
        this.updateDifferentTypes();
    }

    /**
     * Adds one multi-center node per aromatic ring, then one per aliphatic ring for each size from
     * 3 up to ringCenterLimit - 1. For example, a limit of 7 queries sizes 3, 4, 5 and 6. All of
     * them use radius 1.41 and the default width.
     */
    private void addRingGaussians(Molecule molecule, int ringCenterLimit)
    {
        final double gaussWidth = GAUSSIAN_WIDTH;
        final double integral = 1.7671458676442586 * gaussWidth * gaussWidth;
        final double rAtno = 1.41;
        double first = Math.pow(integral, ONE_THIRD);
        double rScale = first / (rAtno * rAtno);
        TopologyAnalyser tanal = new TopologyAnalyser();
        tanal.setLicenseEnvironment("3D Alignment");
        tanal.setMolecule(molecule, 1);

        int[][] tmp = tanal.aromaticRings();

        if (tmp != null)
            for (int i = 0; i < tmp.length; i++)
            {
                AtomicGaussian[] a = new AtomicGaussian[tmp[i].length];
                for (int m = 0; m < a.length; m++)
                    a[m] = (AtomicGaussian) this.getNode(tmp[i][m]);
                int type = Pharmacophore3D.AROMATIC_RINGCENTER;
                // The owner index is copied from the first node. The new node's index is the list
                // size, which is the position it takes.
                MultiCenterGaussian mg = new MultiCenterGaussian(((MolecularGaussian) this.nodes.get(0)).getOwnerIndex(),
                    gaussWidth, rScale, a, type, this.nodes.size());
                mg.setRadius(rAtno);
                this.nodes.add(mg);
                ringCount++;
            }
        for (int i = 3; i < ringCenterLimit; i++)
        {
            tmp = tanal.aliphaticRings(i);
            if (tmp != null)
                for (int j = 0; j < tmp.length; j++)
                {
                    AtomicGaussian[] a = new AtomicGaussian[tmp[j].length];
                    for (int m = 0; m < a.length; m++)
                        a[m] = (AtomicGaussian) this.getNode(tmp[j][m]);
                    int type = Pharmacophore3D.ALIPHATIC_RINGCENTER;
                    MultiCenterGaussian mg = new MultiCenterGaussian(((MolecularGaussian) this.nodes.get(0)).getOwnerIndex(),
                        gaussWidth, rScale, a, type, this.nodes.size());
                    mg.setRadius(rAtno);
                    this.nodes.add(mg);
                    ringCount++;
                }
        }
    }

    /**
     * For each atom with at least two neighbours, counts the neighbours of each selected shapeless
     * type. Each type that occurs at least twice gets one multi-center node over those neighbours.
     * For example, an atom with three neighbours of one type gains one node with three centers.
     */
    private void addRepeatedTypeGaussians(Molecule molecule)
    {
        int[][] ctab = molecule.getCtab();

        for (int i = 0; i < this.atomGaussianCount; i++)
        {
            if (ctab[i].length > 1)
            {
                int max = 0;
                List tcl = new ArrayList();

                for (int j = 0; j < ctab[i].length; j++)
                {
                    // Connection-table entries are atom indexes, which equal node positions for
                    // atomic Gaussians after sorting.
                    AtomicGaussian g = (AtomicGaussian) this.nodes.get(ctab[i][j]);
                    int type = this.nodeColor.withoutShapeLabel(g.getType());
                    if (this.nodeColor.isSelected(type))
                    {
                        boolean found = false;
                        for (int k = 0; k < tcl.size() && !found; k++)
                        {
                            TypeCount tc = (TypeCount) tcl.get(k);
                            if (tc.type == type)
                            {
                                found = true;
                                tc.count++;
                                // max changes only on repeats, so it exceeds 1 exactly when some
                                // type occurs at least twice.
                                if (max < tc.count)
                                    max = tc.count;
                            }
                        }
                        if (!found)
                            tcl.add(new TypeCount(type));
                    }
                }

                if (max > 1)
                {
                    // Felveszünk annyi új 'típus' szintű Gaussiánt, ahány különböző típus fordul
                    // elő ezen a központi atomon, ahol legalább 2-szer fordul elő ugyanaz a típus.
                    for (int j = 0; j < tcl.size(); j++)
                    {
                        TypeCount tc = (TypeCount) tcl.get(j);
                        if (tc.count > 1)
                       {
                            AtomicGaussian[] ga = new AtomicGaussian[tc.count];
                            int m = 0;
                            double sigma = 0;
                            int type = 0;
                            int atomFlag = 0;
                            double rAtno = 0;

                            for (int k = 0; k < ctab[i].length; k++)
                            {
                                AtomicGaussian g = (AtomicGaussian) this.nodes.get(ctab[i][k]);
                                int shapelessType = this.nodeColor.withoutShapeLabel(g.getType());
                                if (shapelessType == tc.type)
                                {
                                    ga[m++] = g;
                                    // The exponent, flag and radius come from the last matching
                                    // neighbour.
                                    sigma = g.exponent;
                                    type = shapelessType;
                                    atomFlag = g.getAtomFlag();
                                    rAtno = g.getRadius();
                                }
                            }

                            MultiCenterGaussian mg = new MultiCenterGaussian(((MolecularGaussian) this.nodes.get(0)).ownerIndex,
                                GAUSSIAN_WIDTH, sigma, ga, type, this.nodes.size());
                            mg.setAtomFlag(atomFlag);
                            mg.setRadius(rAtno);
                            this.nodes.add(mg);
                            // Counted in ringCount so that these nodes sit in the tail and are
                            // refreshed by updateRingCenters and applySelection.
                            this.ringCount++;
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks each atomic Gaussian as selected when its type is selected. Then, for every tail node
     * that is not a ring center, meaning a repeated-type node, it clears the selection of that
     * node's member atoms.
     */
    private void applySelection()
    {
        for (int i = 0; i < this.atomGaussianCount; i++)
        {
            AtomicGaussian g = (AtomicGaussian) this.nodes.get(i);
            g.setSelected(this.nodeColor.isSelected(g.getType()));
        }
        for (int i = this.nodes.size() - this.ringCount; i < this.nodes.size(); i++)
        {
            MultiCenterGaussian mg = (MultiCenterGaussian) this.nodes.get(i);
            // Ha nem gyűrűközép típusú, az atomi gaussiánjai nem kijelöltek.
            if (!(nodeColor.isSameType(mg.getType(), Pharmacophore3D.ALIPHATIC_RINGCENTER) ||
                nodeColor.isSameType(mg.getType(), Pharmacophore3D.AROMATIC_RINGCENTER)))
            {
                AtomicGaussian[] a = mg.getCenters();
                for (int j = 0; j < a.length; j++)
                    a[j].setSelected(false);
            }
        }
    }

    public void setAllEnabled(boolean enabled)
    {
        for (int i = 0; i < this.nodes.size(); i++)
            ((MolecularGaussian) this.nodes.get(i)).setEnabled(enabled);
    }

    @Override
    public int getAtomNodeCount()
    {
        return this.atomGaussianCount;
    }

    public int getRingCount()
    {
        return this.ringCount;
    }
    
    private void addSharedAtomProducts()
    {
        final int len = this.nodes.size();
        BitSet common = new BitSet();
        BitSet d = new BitSet();

        for (int i = 0; i < len - 1; i++)
            if (((MolecularGaussian) this.nodes.get(i)).getOrder() == 2)
            for (int j = i + 1; j < len; j++)
                if (((MolecularGaussian) this.nodes.get(i)).getOrder() == 2)
            {
                MolecularGaussianProduct d1 = (MolecularGaussianProduct) this.nodes.get(i);
                MolecularGaussianProduct d2 = (MolecularGaussianProduct) this.nodes.get(j);
                common.clear();
                d.clear();
                d1.collectAtoms(common);
                d2.collectAtoms(d);
                common.and(d);
                if (common.cardinality() == 1)
                {
                    d.xor(common);  // d csak az egyik halmazban bennevõ elemet tartalmazza.
                    MolecularGaussianProduct prod = MolecularGaussianProduct.create(
                        (AtomicGaussian) this.findGaussian(d), d1);
                    if (prod != null)
                        this.nodes.add(prod);
                }
            }
    }

    @Override
    public int[] getDifferentTypes()
    {
        return this.differentTypes;
    }

    /**
     * Collects the type bits of the atomic nodes, then appends the aromatic and aliphatic
     * ring-center types if any tail node has them. For example, bits {2, 5} plus an aromatic ring
     * give [2, 5, AROMATIC_RINGCENTER].
     */
    private void updateDifferentTypes()
    {
        if (this.getAtomNodeCount() == 0)
            throw new IllegalStateException();  // Empty gaussian sum is illegal.

        BitSet typeVector = new BitSet();

        for (int i = 0; i < this.getAtomNodeCount(); i++)
        {
            this.nodeColor.setTypeBits(typeVector, ((MolecularGaussian) this.nodes.get(i)).getType());
        }

        boolean ar_q = false;
        boolean al_q = false;

        for (int i = this.nodes.size() - this.ringCount; i < this.nodes.size(); i++)
        {
            MultiCenterGaussian mg = (MultiCenterGaussian) this.nodes.get(i);

            if (NodeColor.isAliphaticRingCenter(mg.getType()))
                al_q = true;
            if (NodeColor.isAromaticRingCenter(mg.getType()))
                ar_q = true;
        }

        int len = typeVector.cardinality();
        if (ar_q)
            len++;
        if (al_q)
            len++;
        this.differentTypes = new int[len];
        int m = 0;
        // BitSet.length() is the highest set bit plus one, so types come out in ascending order.
        for (int i = 0; i < typeVector.length(); i++)
            if (typeVector.get(i))
                this.differentTypes[m++] = i;

        if (ar_q)
            this.differentTypes[m++] = Pharmacophore3D.AROMATIC_RINGCENTER;
        if (al_q)
            this.differentTypes[m++] = Pharmacophore3D.ALIPHATIC_RINGCENTER;
            
        // Make coefficient caches for products:
        Iterator it = this.nodes.iterator();
        // For each product, the coefficient of a type is the share of its atoms with that type. A
        // three-atom product with two atoms of a type gets 2/3 for it.
        while (it.hasNext())
        {
            MolecularGaussian mg = (MolecularGaussian) it.next();
            if (mg instanceof MolecularGaussianProduct)
            {
                MolecularGaussianProduct prod = (MolecularGaussianProduct) mg;
                double[] dc = new double[this.differentTypes.length];
                for (int i = 0; i < this.differentTypes.length; i++)
                {
                    int num = 0;
                    for (int j = 0; j < prod.atomMask.length(); j++)
                    {
                        if (prod.atomMask.get(j))
                        {
                            AtomicGaussian ag = (AtomicGaussian) this.nodes.get(j);
                            // Every atom in a product must belong to the same owner as the
                            // product.
                            if (ag.getOwnerIndex() != prod.getOwnerIndex())
                                throw new IllegalStateException();
                            if (nodeColor.isSameType(ag.getType(), this.differentTypes[i]))
                                num++;
                        }
                    }
                    dc[i] = (double) num / prod.atomMask.cardinality();
                }
                prod.setTypes(this.differentTypes);
                prod.setTypeCoefficients(dc);
            }
        }
    }

    /**
     * A pair with no hydrogen is always valid. A pair with a hydrogen is valid only if the
     * hydrogen's first connection-table neighbour is the other atom. When both atoms are
     * hydrogens, the second branch wins and 'to' is treated as the hydrogen.
     */
    private static boolean isValidPair(Molecule molecule, int from, int to)
    {
        if ((molecule.getAtom(from).getAtno() != 1) &&
            (molecule.getAtom(to).getAtno() != 1))
            return true;  // Not hydrogens involved.

        int hy = -1;
        int nonHy = -1;

        if (molecule.getAtom(from).getAtno() == 1)
        {
            hy = from;
            nonHy = to;
        }
        if (molecule.getAtom(to).getAtno() == 1)
        {
            hy = to;
            nonHy = from;
        }

        return (molecule.getCtab()[hy][0] == nonHy);
    }

    // Returns null when any pair may be combined.
    private static List listTopologicalPairs(int size, ShortestPath shortestPath,
        int maxDist, Molecule ctabMolecule)
    {
        // A limit of 1 returns null, which makes canCombine accept every pair.
        if (maxDist == 1)
            return null;

        ArrayList list = new ArrayList();

        for (int i = 0; i < size - 1; i++)
            for (int j = i + 1; j < size; j++)
            {
                boolean validPair = true;

                if (ctabMolecule != null)
                    if (!isValidPair(ctabMolecule, i, j))
                        validPair = false;

                // Keeps pairs whose minDist is strictly below maxDist, so a limit of 2 keeps pairs
                // with minDist 0 or 1.
                if (validPair)
                    if (shortestPath.minDist(i, j) < maxDist)
                        list.add(new int[] {i, j});
            }

        return list;
    }

    private GaussianSum(int maxOrder, List topologicalPairs, NodeColor nodeColor)
    {
        super(nodeColor);
        this.maxOrder = maxOrder;
        this.topologicalPairs = topologicalPairs;
        // Replaces the inherited node list with a fresh, empty one.
        this.nodes = new ArrayList();
    }

    @Override
    public String toString()
    {
        String ret = "";
        Iterator it = this.nodes.iterator();

        while (it.hasNext())
        {
            MolecularGaussian g = (MolecularGaussian) it.next();
            ret += g.toString() + "\n";
        }
        return ret;
    }

    public void ensureMargin(double radius)
    {
        if (this.margin < radius)
            this.margin = (float) (radius + 0.1);
    }

    /**
     * Raises the margin to the extent plus 0.1 when needed. It then forms products only with the
     * nodes present before this call and finally appends the atom itself. The atom therefore lands
     * after its own products, which is why createSum sorts afterwards.
     */
    public void addAtomicGaussian(AtomicGaussian g)
    {
        if (this.margin < g.getExtent())
            this.margin = (float) (g.getExtent() + 0.1);

        int len = this.nodes.size();
        // Ez a ciklus csak az aktuális elem előtti elemekre fut le,
        // nem a közben bővülő teljes listára!
        for (int i = 0; i < len;)
        {
            MolecularGaussian b = (MolecularGaussian) this.nodes.get(i++);
            // For example, with maxOrder 2, a third atom meets A1, A2 and their product, but it
            // combines only with nodes whose order is below 2.
            if (b.getOrder() < this.maxOrder)
                if (this.canCombine(g, b))
            {
                MolecularGaussianProduct prod = MolecularGaussianProduct.create(g, b);
                if (prod != null)
                    this.nodes.add(prod);
            }
        }
        this.nodes.add(g);
        this.atomGaussianCount++;
    }

    public void sortGaussians()
    {
        Collections.sort(this.nodes, new SumComparator());
    }

    /**
     * Sorts ascending by order and breaks ties between atomic nodes by index. Other ties compare
     * equal, and Collections.sort is stable, so those keep their insertion order.
     */
    private static class SumComparator implements Comparator
    {
        public int compareGaussians(MolecularGaussian a, MolecularGaussian b)
        {
            if (a.getOrder() < b.getOrder())
                return -1;
            else if (a.getOrder() > b.getOrder())
                return 1;

            if (a.isAtomic() && b.isAtomic())
            {
                int aIndex = a.getIndex();
                int bIndex = b.getIndex();

                if (aIndex < bIndex)
                    return -1;
                else if (aIndex > bIndex)
                    return 1;
            }
            return 0;
        }

        @Override
        public int compare(Object o1, Object o2)
        {
            return compareGaussians((MolecularGaussian) o1, (MolecularGaussian) o2);
        }
    }

    /**
     * Walks b's atom indexes, starting at getIndex and following nextIndex until -1, and counts
     * the pairs that link each one to a. Combining is allowed only when the count equals b's
     * order. For example, b over atoms 1 and 3 and a at atom 5 need both (1,5) and (3,5) in the
     * list.
     */
    private boolean canCombine(AtomicGaussian a, MolecularGaussian b)
    {
        if (this.topologicalPairs == null)
            return true;

        int aIndex = a.getIndex();
        int bIndex = b.getIndex();

        int num = 0;
        for (int i = bIndex; i != -1; i = b.nextIndex())
        {
            for (int j = 0; j < this.topologicalPairs.size(); j++)
            {
                int[] t = (int[]) this.topologicalPairs.get(j);
                if ((t[0] == i) && (t[1] == aIndex))
                    num++;
                if ((t[1] == i) && (t[0] == aIndex))
                    num++;
            }
        }

        if (num == b.getOrder())
            return true;
        else
            return false;
    }

    public double getTotalWeight()
    {
        double app = 0;

        Iterator it = this.nodes.iterator();
        while (it.hasNext())
        {
            MolecularGaussian g = (MolecularGaussian) it.next();
            if ((g instanceof MultiCenterGaussian) && !this.includeRings)
                continue;  // Mert a ringCenter benne van a listában és switch-elhetõ
            app += g.getWeight();
        }
        return app;
    }

    public double overlapForType(int type)
    {
        double app = 0;

        Iterator it = this.nodes.iterator();
        while (it.hasNext())
        {
            MolecularGaussian g = (MolecularGaussian) it.next();
            if ((g instanceof MultiCenterGaussian) && !this.includeRings)
                continue;  // Mert a ringCenter benne van a listában és switch-elhetõ
            // Each node contributes its weight scaled by its coefficient for the given type.
            app += g.typeCoefficient(type, this.nodeColor) * g.getWeight();
        }

        return app;
    }

    public double evaluateAt(double[] pos)
    {
        double result = 0;
        Iterator it = this.nodes.iterator();

        while (it.hasNext())
        {
            MolecularGaussian g = (MolecularGaussian) it.next();

            // Outside selectedOnly mode, all nodes count except multi-center ones when rings are
            // excluded. Inside it, only selected nodes count.
            if (!this.selectedOnly)
            {
                if ((g instanceof MultiCenterGaussian) && !this.includeRings)
                    continue;  // Mert a ringCenter benne van a listában és switch-elhetõ
                    result += g.valueAt(pos) * this.scaleVis;
            } else
            {
                if (!g.isSelected())
                    continue;
                result += g.valueAt(pos) * this.scaleVis;
            }
        }

        return result;
    }

    public void updateProducts()
    {
        // Products lie between the atom block and the multi-center tail. They must be recomputed
        // after the atomic Gaussians change.
        for (int i = this.atomGaussianCount; i < this.nodes.size() - this.ringCount; i++)
            ((MolecularGaussianProduct) this.nodes.get(i)).update();
    }

    public void updateRingCenters()
    {
        for (int i = this.nodes.size() - this.ringCount; i < this.nodes.size(); i++)
            ((MultiCenterGaussian) this.nodes.get(i)).update();
    }

    public double evaluateAtForColor(double[] pos, int color, NodeColor c)
    {
        double result = 0;
        Iterator it = this.nodes.iterator();

        while (it.hasNext())
        {
            MolecularGaussian g = (MolecularGaussian) it.next();

            if (!this.selectedOnly)
            {
                if ((g instanceof MultiCenterGaussian) && !this.includeRings)
                    continue;  // Mert a ringCenter benne van a listában és switch-elhetõ
                // Atomic nodes count only when their type matches. Other nodes are weighted by
                // their coefficient for the color, so a product with half its atoms of that type
                // contributes half its value.
                if (g.isAtomic())
                {
                    if (c.isSameType(color, g.getType()))
                        result += g.valueAt(pos) * this.scaleVis;
                }
                if (!g.isAtomic())
                {
                    MolecularGaussianProduct pr = (MolecularGaussianProduct) g;
                    double coef = g.typeCoefficient(color, c);
                    if (coef > 0)
                        result += g.valueAt(pos) * coef * this.scaleVis;
                }
            } else
            {
                if (!g.isSelected())
                    continue;
                if (c.isSameType(color, g.getType()))
                    result += g.valueAt(pos) * this.scaleVis;
            }
        }

        return result;
    }

    @Override
    public void setBin(float gridSpace)
    {
        this.gridStep = gridSpace;
    }

    @Override
    public void setMargin(float margin)
    {
        this.margin = margin;
    }

    /**
     * Samples the sum on a cubic grid that covers the color's coordinate bounds plus the margin on
     * each side. A color of -1 evaluates all types. For example, an x range from 0 to 4 with
     * margin 2 and step 0.2 gives origin -2 and about 40 points, because the cast truncates. The
     * data array is indexed [z][y][x].
     */
    @Override
    public VolumetricData volData(int color)
    {
        double[] position = new double[3];
        float[] delta = new float[3];
        float[][] axisLength = new float[3][3];
        float[] partOrigin = new float[3];

        delta[0] = gridStep;
        delta[1] = gridStep;
        delta[2] = gridStep;

        axisLength[0][0] = gridStep;
        axisLength[0][1] = 0;
        axisLength[0][2] = 0;

        axisLength[1][0] = 0;
        axisLength[1][1] = gridStep;
        axisLength[1][2] = 0;

        axisLength[2][0] = 0;
        axisLength[2][1] = 0;
        axisLength[2][2] = gridStep;

        partOrigin[0] = (float) (this.coordinateBound(0, false, color) - this.margin);
        double xMax = this.coordinateBound(0, true, color) + this.margin;
        partOrigin[1] = (float) (this.coordinateBound(1, false, color) - this.margin);
        double yMax = this.coordinateBound(1, true, color) + this.margin;
        partOrigin[2] = (float) (this.coordinateBound(2, false, color) - this.margin);
        double zMax = this.coordinateBound(2, true, color) + this.margin;

        int xElem = (int) ((xMax - partOrigin[0]) / this.gridStep);
        int yElem = (int) ((yMax - partOrigin[1]) / this.gridStep);
        int zElem = (int) ((zMax - partOrigin[2]) / this.gridStep);

        int totalGridPoint = zElem * yElem * xElem;

        System.err.println("total gridpoint : " + totalGridPoint);
        System.err.println("Color: " + this.nodeColor.typeLabel(color));

        int ctr = 0;
        float[][][] data = new float[zElem][yElem][xElem];
        double prev = Double.MAX_VALUE;

        DecimalFormat fmt = new DecimalFormat("0.");

        for (int x = 0; x < xElem; x++)
        {
            position[0] = partOrigin[0] + x * gridStep;
            for (int y = 0; y < yElem; y++)
            {
                position[1] = partOrigin[1] + y * gridStep;
                for (int z = 0; z < zElem; z++)
                {
                    position[2] = partOrigin[2] + z * gridStep;

                    if (color == -1)
                        data[z][y][x] = (float) evaluateAt(position);
                    else
                    {
                        data[z][y][x] = (float) evaluateAtForColor(position, color, this.nodeColor);
                    }

                    ctr++;
                    double percent = (double) ctr / totalGridPoint * 100;

                    // The remainder modulo 10 drops each time the percentage passes a multiple of
                    // 10, so progress is printed roughly every 10 percent.
                    if ((percent % 10) < prev)
                    {
                        System.err.println(fmt.format(percent) + "%");
                    }

                    prev = percent % 10;
                }
            }
        }
        return new VolumetricData(axisLength, delta, partOrigin, data);
    }

    @Override
    boolean isNodeSelected(int idx)
    {
        // A product counts as selected when any of the atoms in its atom mask is selected.
        if (idx < this.atomGaussianCount)
            return this.selectionMask.get(idx);
        else  // A szorzat akkor kijelölt, ha bármelyik atomja kijelölt.
        {
            MolecularGaussianProduct product = (MolecularGaussianProduct) this.nodes.get(idx);
            BitSet d = new BitSet();
            d.or(product.atomMask);
            d.and(this.selectionMask);
            return (d.cardinality() > 0);
        }
    }

    /**
     * A single-atom mask maps straight to a node position, because the highest set bit is the atom
     * index; the found node's index must match that position. Larger masks are searched linearly
     * from the end of the atom block for an equal atomMask. An empty mask throws, and no match
     * returns null.
     */
    public MolecularGaussian findGaussian(BitSet atomGaussianMask)
    {
        if (atomGaussianMask.cardinality() == 0)
            throw new IllegalStateException();  // Gaussian 0 summáját kérik.

        if (atomGaussianMask.cardinality() == 1)  // Ekkor csak az atomi gaussianok között kell keresni.
        {
            AtomicGaussian g = (AtomicGaussian) this.nodes.get(atomGaussianMask.length() - 1);
            if (g.getIndex() != atomGaussianMask.length() - 1)
                throw new IllegalStateException();  // Rossz indexelésû store.
            return g;
        }

        for (int i = this.atomGaussianCount; i < this.nodes.size(); i++)
        {
            MolecularGaussianProduct g = (MolecularGaussianProduct) this.nodes.get(i);
            if (atomGaussianMask.equals(g.atomMask))
                return g;
        }
        
        return null;
    }

    @Override
    public Node findNode(BitSet atomGaussianMask)
    {
        return this.findGaussian(atomGaussianMask);
    }
}
