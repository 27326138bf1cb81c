package beldetia.marvin.alignment;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.modules.mprop.VolumetricData;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/**
 * The public calls that need no licence: pharmacophore points, pocket split, binding-site complex,
 * graph invariants, Dreiding colors, the alignment model's own calls and the volume overlap grid.
 */
class PublicCallsTest {

    private static Molecule mol3d(String smiles) throws MolFormatException {
        Molecule m = MolImporter.importMol(smiles);
        m.clean(3, null);
        return m;
    }

    private static double dist(Molecule m, int i, int j) {
        MolAtom a = m.getAtom(i);
        MolAtom b = m.getAtom(j);
        return Math.sqrt(Math.pow(a.getX() - b.getX(), 2) + Math.pow(a.getY() - b.getY(), 2)
                + Math.pow(a.getZ() - b.getZ(), 2));
    }

    private static int count(Molecule m, int atno) {
        int n = 0;
        for (int i = 0; i < m.getAtomCount(); i++) {
            n += m.getAtom(i).getAtno() == atno ? 1 : 0;
        }
        return n;
    }

    @Test
    void pharmacophoreFindsDonorsAndAcceptorsOnTheirAtoms() throws Exception {
        // glycolamide: O0 hydroxyl, C2 carbonyl carbon, O3 carbonyl oxygen, N4 amide nitrogen
        Molecule m = mol3d("OCC(=O)N");
        Pharmacophore3D p = new Pharmacophore3D(m);
        Molecule points = p.getPharmacophore();
        int[] colors = p.getColors();

        // 5 heavy atoms, the 3 hydrogens on O and N, 2 lone pairs on each oxygen and none on the
        // amide nitrogen
        assertEquals(12, points.getAtomCount());
        assertEquals(12, colors.length);
        assertEquals(4, count(points, 130));
        assertTrue(Pharmacophore3D.isDonor(colors[0]) && Pharmacophore3D.isAcceptor(colors[0]));
        assertTrue(Pharmacophore3D.isAcceptor(colors[3]));
        assertFalse(Pharmacophore3D.isDonor(colors[3]));
        assertTrue(Pharmacophore3D.isDonor(colors[4]));
        assertFalse(Pharmacophore3D.isAcceptor(colors[4]));
        assertTrue(Pharmacophore3D.isHydrophobic(colors[2]));
        assertFalse(Pharmacophore3D.isDonor(colors[1]));
        for (int i = 0; i < points.getAtomCount(); i++) {
            assertEquals(points.getAtom(i).getAtno() == 130, Pharmacophore3D.isLP(colors[i]));
            assertEquals(points.getAtom(i).getAtno() == 1, Pharmacophore3D.isH(colors[i]));
        }
        // the heavy-atom features sit on the atoms of the input
        for (int i = 0; i < m.getAtomCount(); i++) {
            assertEquals(m.getAtom(i).getX(), points.getAtom(i).getX(), 1e-9);
            assertEquals(m.getAtom(i).getZ(), points.getAtom(i).getZ(), 1e-9);
        }
        assertTrue(p.toString().startsWith("1 ACC;DON|"), p.toString());
        assertTrue(p.toString().endsWith("|12 LP|"), p.toString());

        // create cleans input that is not 3D on a copy
        Molecule flat = MolImporter.importMol("OCC(=O)N");
        Molecule created = Pharmacophore3D.create(flat);
        assertEquals(3, created.getDim());
        assertEquals(12, created.getAtomCount());
        assertNotEquals(3, flat.getDim());
        assertEquals(5, flat.getAtomCount());
    }

    @Test
    void typeLabelsFollowTheirOrderAndRingCentersOverride() {
        assertEquals("ACC;DON", Pharmacophore3D.typeLabel(Pharmacophore3D.ACCP | Pharmacophore3D.DONR));
        int all = Pharmacophore3D.DONR | Pharmacophore3D.ACCP | Pharmacophore3D.AROMATIC_ATOM
                | Pharmacophore3D.HYDR | Pharmacophore3D.POS | Pharmacophore3D.NEG | Pharmacophore3D.LP
                | Pharmacophore3D.H;
        assertEquals("ARM;ACC;DON;NEG;POS;H;HYD;LP", Pharmacophore3D.typeLabel(all));
        assertEquals("AROMRINGC", Pharmacophore3D.typeLabel(Pharmacophore3D.AROMATIC_RINGCENTER | all));
        assertEquals("ALIPHRINGC", Pharmacophore3D.typeLabel(
                Pharmacophore3D.ALIPHATIC_RINGCENTER | Pharmacophore3D.AROMATIC_RINGCENTER));
        assertEquals("", Pharmacophore3D.typeLabel(Pharmacophore3D.SHAPE));

        int shaped = Pharmacophore3D.labelWithShape(Pharmacophore3D.ACCP);
        assertTrue(Pharmacophore3D.isShape(shaped));
        assertEquals(Pharmacophore3D.ACCP, Pharmacophore3D.withoutType(shaped, Pharmacophore3D.SHAPE));
        // clearing a bit that is not set leaves the color as it was
        assertEquals(Pharmacophore3D.DONR, Pharmacophore3D.withoutType(Pharmacophore3D.DONR, Pharmacophore3D.HYDR));
    }

    @Test
    void pocketSplitsComplexIntoProteinAndWaters() throws Exception {
        // a peptide, a lone water oxygen, a water with explicit hydrogens and an ethanol whose
        // first atom is its oxygen
        Molecule complex = MolImporter.importMol("NCC(=O)NCC(=O)O.O.[H]O[H].OCC");
        Pocket pocket = Pocket.createFrom(complex);

        assertEquals(2, pocket.getWaters().size());
        for (Molecule water : pocket.getWaters()) {
            assertEquals(3, water.getAtomCount());
            assertEquals(1, count(water, 8));
            assertEquals(2, count(water, 1));
        }
        assertEquals(9 + 3, pocket.getProtein().getAtomCount());

        Molecule orig = pocket.getWatersOrig();
        assertEquals(6, orig.getAtomCount());
        orig.removeAtom(0);
        assertEquals(6, pocket.getWatersOrig().getAtomCount());

        Molecule shown = pocket.getWatersToShow();
        assertEquals(6, shown.getAtomCount());
        assertSame(shown, pocket.getWatersToShow());
        Molecule other = new Molecule();
        pocket.setWatersToShow(other);
        assertSame(other, pocket.getWatersToShow());
    }

    @Test
    void bindingSiteJoinsBothMoleculesAndRelaxesWhenAsked() throws Exception {
        Molecule acid = mol3d("CC(=O)O");
        Molecule amine = mol3d("CN");
        for (MolAtom a : amine.getAtomArray()) {
            a.setXYZ(a.getX() + 4, a.getY(), a.getZ());
        }
        // stretch the C=O bond (atoms 1 and 2) to 1.6 A
        MolAtom c = acid.getAtom(1);
        MolAtom o = acid.getAtom(2);
        double f = 1.6 / dist(acid, 1, 2);
        o.setXYZ(c.getX() + f * (o.getX() - c.getX()), c.getY() + f * (o.getY() - c.getY()),
                c.getZ() + f * (o.getZ() - c.getZ()));

        BindingSite2D site = new BindingSite2D(acid, amine);
        Molecule joined = site.calculate(false);
        // acid and its 4 hydrogens, then the amine and its 5 hydrogens
        int[] atnos = new int[joined.getAtomCount()];
        for (int i = 0; i < atnos.length; i++) {
            atnos[i] = joined.getAtom(i).getAtno();
        }
        assertArrayEquals(new int[] {6, 6, 8, 8, 1, 1, 1, 1, 6, 7, 1, 1, 1, 1, 1}, atnos);
        assertEquals(1.6, dist(joined, 1, 2), 1e-9);

        Molecule relaxed = site.calculate(true);
        assertEquals(15, relaxed.getAtomCount());
        assertTrue(dist(relaxed, 1, 2) > 1.1 && dist(relaxed, 1, 2) < 1.35, "C=O " + dist(relaxed, 1, 2));
        // the inputs were copied
        assertEquals(4, acid.getAtomCount());
        assertEquals(1.6, dist(acid, 1, 2), 1e-9);

        // a coordinate that is not a number stops the optimization
        Molecule broken = mol3d("CO");
        broken.getAtom(0).setXYZ(Double.NaN, 0, 0);
        assertThrows(IllegalStateException.class, () -> new BindingSite2D(broken, amine).calculate(true));
    }

    private static Set<Set<Integer>> groups(int[][] partition) {
        Set<Set<Integer>> result = new HashSet<>();
        for (int[] group : partition) {
            Set<Integer> g = new TreeSet<>();
            for (int i : group) {
                g.add(i);
            }
            result.add(g);
        }
        return result;
    }

    @Test
    void equivalentAtomsOfSymmetricMoleculeShareInvariants() throws Exception {
        // malonic acid: O0 C1 O2 C3 C4 O5 O6, mirror symmetric around C3
        Molecule malonic = MolImporter.importMol("OC(=O)CC(=O)O");
        GraphInvariants g = GrInvFactory.createInvariant(malonic);
        int[] inv = g.getInvariants();
        assertEquals(inv[0], inv[6]);
        assertEquals(inv[1], inv[4]);
        assertEquals(inv[2], inv[5]);
        assertEquals(Set.of(Set.of(0, 6), Set.of(1, 4), Set.of(2, 5), Set.of(3)), groups(g.getPartition()));

        // giving hydroxyl O0 its own number breaks the symmetry, on a new instance
        int[] split = g.distinguish(0).getInvariants();
        assertNotEquals(split[0], split[6]);
        assertEquals(inv[0], g.getInvariants()[6]);

        // the same by atom numbers for the first atoms only, which leave the caller's molecule alone
        int[] byNumbers = GrInvFactory.createInvariant(malonic, new int[] {9}).getInvariants();
        assertEquals(7, byNumbers.length);
        assertNotEquals(byNumbers[0], byNumbers[6]);
        assertEquals(8, malonic.getAtom(0).getAtno());

        assertEquals(Set.of(Set.of(0, 2), Set.of(1)), groups(GraphInvariantsImpl.computePartition(new int[] {5, 3, 5})));
    }

    @Test
    void atomsAreColoredByDreidingType() throws Exception {
        Molecule acetate = MolImporter.importMol("CC(=O)[O-]");
        int[] atoms = {0, 2, 3};
        // C_3, O_2, O_3; the extended types give the charged oxygen O_M
        assertArrayEquals(new int[] {5, 15, 13}, AtomColors.colorByDreidingType(atoms, acetate, false));
        assertArrayEquals(new int[] {5, 15, 59}, AtomColors.colorByDreidingType(atoms, acetate, true));

        // an unknown (pseudo) atom is told apart by its atomic number
        Molecule withPseudo = MolImporter.importMol("C");
        MolAtom pseudo = new MolAtom(200);
        withPseudo.add(pseudo);
        withPseudo.add(new MolBond(withPseudo.getAtom(0), pseudo));
        assertArrayEquals(new int[] {999 + 200}, AtomColors.colorByDreidingType(new int[] {1}, withPseudo, false));
    }

    @Test
    void alignmentMoleculePublicCalls() throws Exception {
        // ethyl benzoate: the two oxygens, the ring center and the four shape points (one of them
        // an oxygen) are the six selected nodes
        Molecule m = mol3d("CCOC(=O)c1ccccc1");
        AlignmentMoleculeFactory factory = new AlignmentMoleculeFactory();
        factory.setFlexibleRingSize(6);
        factory.setGenerateDistanceRanges(true);
        AlignmentMolecule am = factory.generate(0, m, true, false);

        assertTrue(am.getVolume() > 0);
        double own = am.ownOverlap(AlignmentAccuracyMode.NORMAL);
        assertNotEquals(0.0, own);

        DistanceRangeStore store = am.distanceRangeStore();
        assertEquals(15, store.getRanges().length);
        // histograms for the ester oxygens, the aromatic ring center and the shape points
        assertArrayEquals(new int[] {14, 16, 512, 2048}, (int[]) Reflect.get(store, "selectedTypes"));
        for (DistanceRange range : store.getRanges()) {
            // a rigid molecule has one distance per pair, widened by the tolerance on both sides
            assertEquals(2 * DistanceRangeStore.TOLERANCE, range.getMax() - range.getMin(), 1e-9);
        }
        assertNull(new AlignmentMoleculeFactory().generate(0, m, true, false).distanceRangeStore());

        // the ring center is appended as an atom on the centroid of ring atoms 5..10
        Molecule shown = am.showSelectedNodes();
        assertEquals(12, shown.getAtomCount());
        MolAtom center = shown.getAtom(11);
        double x = 0;
        for (int i = 5; i <= 10; i++) {
            x += shown.getAtom(i).getX() / 6;
        }
        assertEquals(x, center.getX(), 1e-6);

        // through bytes and back; the transient state is rebuilt as the alignments do
        AlignmentMolecule back = AlignmentMolecule.create(am.toData());
        assertEquals(am.getNodeCount(), back.getNodeCount());
        assertEquals(am.getVolume(), back.getVolume(), 1e-9);
        assertEquals(15, back.distanceRangeStore().getRanges().length);
        back.initVariables(true);
        back.createDofIterator();
        assertEquals(own, back.ownOverlap(AlignmentAccuracyMode.NORMAL), 1e-9);

        assertThrows(IllegalStateException.class, () -> AlignmentMolecule.create(new byte[] {1, 2, 3}));
    }

    @Test
    void atomTypeSchemeColorsNodesByElement() throws Exception {
        AlignmentMoleculeFactory factory = new AlignmentMoleculeFactory();
        factory.setColor(AlignmentProperties.ColoringScheme.ATOM_TYPES);
        // paracetamol: methyl, carbonyl carbon, oxygen, amide nitrogen, two ring carbons
        AlignmentMolecule am = factory.generate(0, mol3d("CC(=O)Nc1ccc(O)cc1"), true, false);
        NodeColor color = factory.getColor();
        String[] labels = {"", "", "O", "N", "", ""};
        for (int i = 1; i < labels.length; i++) {
            ShapeElementNode node = (ShapeElementNode) am.getNodes().get(i);
            assertEquals(labels[i], color.typeLabel(color.withoutShapeLabel(node.getType())), "atom " + i);
            assertEquals(!labels[i].isEmpty() || color.isShapeLabelled(node.getType()), node.isSelected(), "atom " + i);
        }
        assertEquals("O;SHAPE", color.typeLabel(color.withShapeLabel(8)));
    }

    @Test
    void volumeOverlapGridGivesOneGridPerWeightedTypePair() throws Exception {
        Molecule m = mol3d("CCOC(=O)c1ccccc1");
        AlignmentMoleculeFactory factory = new AlignmentMoleculeFactory();
        AlignmentMolecule am1 = factory.generate(0, m, true, false);
        AlignmentMolecule am2 = factory.generate(1, m, true, false);
        VolumeOverlapGrid grid = new VolumeOverlapGrid(am1, am2);
        grid.setBin(1f);

        Molecule target = new Molecule();
        assertSame(target, grid.fillVolData(target));
        // the atom-type coloring weighs only equal types, so each type pairs with itself
        int[] types = ((NodeSum) am1.nodes).getDifferentTypes();
        assertEquals(types.length, target.properties().getKeys().length);
        for (int t : types) {
            assertInstanceOf(VolumetricData.class, target.properties().get("VOLUMETRIC_DATA:" + t + "_" + t));
        }

        // on an atom of a type the grid value is positive, far away and for an unweighted pair 0
        ShapeElementAtomic atom = (ShapeElementAtomic) am1.nodes.get(1);
        int t = atom.getType();
        int other = ((ShapeElementAtomic) am1.nodes.get(2)).getType();
        double[] onAtom = atom.getCrd().clone();
        assertTrue(grid.pairValue(onAtom, t, t) > 0);
        assertEquals(0.0, grid.pairValue(new double[] {100, 100, 100}, t, t), 1e-9);
        assertEquals(0.0, grid.pairValue(onAtom, t, other));
    }

    @Test
    void utilErrorPaths() {
        IllegalArgumentException bad = assertThrows(IllegalArgumentException.class, () -> Util.parse("C1CC"));
        assertInstanceOf(MolFormatException.class, bad.getCause());

        NullPointerException nul = assertThrows(NullPointerException.class,
                () -> Util.toPrimitiveArray(Arrays.asList(1, null)));
        assertEquals("Element 1 is null.", nul.getMessage());

        Molecule two = Util.parse("CO");
        assertThrows(IllegalArgumentException.class, () -> Util.write3DCoordinates(two, new double[1][3]));
        List<double[]> rows = List.of(new double[] {1, 2, 3}, new double[] {1, 2});
        assertThrows(IllegalArgumentException.class,
                () -> Util.write3DCoordinates(two, rows.toArray(new double[0][])));
        // rows before the faulty one were already written
        assertEquals(3, two.getAtom(0).getZ(), 1e-9);
    }

    @Test
    void distinguishReachesAtomsBeyondPartialAtomNumbers() throws Exception {
        // isobutane, C1 the center: numbers for the first three atoms leave methyl C3 a carbon
        GraphInvariants g = GrInvFactory.createInvariant(MolImporter.importMol("CC(C)C"), new int[] {5, 5, 5});
        // the chosen methyl gets a number no other atom has, not that of C3
        int[] first = g.distinguish(0).getInvariants();
        assertNotEquals(first[0], first[3]);
        assertEquals(Set.of(Set.of(0, 2), Set.of(1), Set.of(3)), groups(g.distinguish(3).getPartition()));
    }

    @Test
    void sampledDreidingSetKeepsTheOriginalAtoms() throws Exception {
        // ethanol: hydrogens are added for typing only, so every second of C0 C1 O2 is kept
        Molecule ethanol = MolImporter.importMol("CCO");
        DistanceRangeSet set = AtomColors.createDreidingSet(ethanol, 2, true, false, true);
        assertArrayEquals(new short[] {0, 2}, set.getFirstIds());
        assertArrayEquals(new short[] {5, 13}, set.getSecondIds());
        assertEquals(3, ethanol.getAtomCount());
    }

    /** Hard-sphere nodes: the overlap of an atom with itself fills its whole van der Waals sphere. */
    @Test
    void sphericNodeOverlapFillsTheSphere() throws Exception {
        AlignmentMoleculeFactory factory = new AlignmentMoleculeFactory();
        factory.setNodeType(AlignmentProperties.NodeType.SPHERIC);
        AlignmentMolecule am = factory.generate(0, mol3d("[Ar]"), true, false);
        VolumeOverlapGrid grid = new VolumeOverlapGrid(am, am);
        ShapeElementAtomic atom = (ShapeElementAtomic) am.nodes.get(0);
        int t = atom.getType();
        double r = atom.getVanDerWaalsRadius();
        double[] inside = atom.getCrd().clone();
        inside[0] += 0.9 * r;
        double[] outside = atom.getCrd().clone();
        outside[0] += 1.1 * r;
        assertTrue(grid.pairValue(inside, t, t) > 0);
        assertEquals(0.0, grid.pairValue(outside, t, t));
    }

    /** A node list with a ring center has no correction for two atoms far apart: null. */
    @Test
    void nodeLookupOfUnpairedAtomsIsNull() throws Exception {
        AlignmentMoleculeFactory factory = new AlignmentMoleculeFactory();
        factory.setFlexibleRingSize(6);
        AlignmentMolecule am = factory.generate(0, mol3d("CCOC(=O)c1ccccc1"), true, false);
        assertTrue(((NodeSum) am.nodes).getRingCenterCount() > 0);
        java.util.BitSet atoms = new java.util.BitSet();
        atoms.set(0);
        atoms.set(8);
        assertNull(am.nodes.get(atoms));
    }
}
