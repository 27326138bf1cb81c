package beldetia.marvin.alignment;

import static beldetia.marvin.alignment.Reflect.call;
import static beldetia.marvin.alignment.Reflect.get;
import static beldetia.marvin.alignment.Reflect.set;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Rotatable bonds, dihedral rotation, the atropisomer barrier scan and the min/max distance of two
 * atoms of a flexible molecule.
 */
class ConformationTest {

    private static Molecule mol(String smiles) throws Exception {
        return MolImporter.importMol(smiles);
    }

    private static int bond(Molecule m, int a1, int a2) {
        return m.getBondTable().getBondIndex(a1, a2);
    }

    // ---- RotatableBondDetector

    @Test
    void rotatableBondsFollowTheRules() throws Exception {
        // 0 C, 1 C(=O2), 3 N, 4 C, 5 C=6 C, 7 C, 8-13 benzene, 14 C, 15 C#16 N
        Molecule m = mol("CC(=O)NCC=CCc1ccccc1CC#N");
        m.aromatize(1);
        assertEquals(MolBond.AROMATIC, m.getBond(bond(m, 8, 9)).getType());
        RotatableBondDetector rules = new RotatableBondDetector(m, false);
        RotatableBondDetector noRules = new RotatableBondDetector(m, true);

        for (int[] b : new int[][] {{3, 4}, {4, 5}, {6, 7}, {7, 8}, {13, 14}}) {
            assertTrue(rules.isRotatableBond(bond(m, b[0], b[1])), b[0] + "-" + b[1]);
        }
        // amide and double bond: only without the rules
        assertFalse(rules.isRotatableBond(bond(m, 1, 3)));
        assertFalse(rules.isRotatableBond(bond(m, 5, 6)));
        assertTrue(noRules.isRotatableBond(bond(m, 1, 3)));
        assertTrue(noRules.isRotatableBond(bond(m, 5, 6)));
        // terminal, aromatic ring, next to a triple bond, triple: never
        for (int[] b : new int[][] {{0, 1}, {1, 2}, {8, 9}, {14, 15}, {15, 16}}) {
            assertFalse(rules.isRotatableBond(bond(m, b[0], b[1])), b[0] + "-" + b[1]);
            assertFalse(noRules.isRotatableBond(bond(m, b[0], b[1])), b[0] + "-" + b[1]);
        }
        assertEquals(5, rules.countRotatableBonds());
        assertEquals(7, noRules.countRotatableBonds());
    }

    @Test
    void arylNitrogenBondRotatesOnlyWithAnAmideSubstituent() throws Exception {
        // 0 C, 1 N(C2), 3-8 benzene, 9 N+(=O10)O11-
        Molecule m = mol("CN(C)c1ccc(cc1)[N+](=O)[O-]");
        m.aromatize(1);
        RotatableBondDetector d = new RotatableBondDetector(m, false);
        assertFalse(d.isRotatableBond(bond(m, 1, 3)), "dimethylamino on the ring");
        assertFalse(d.isRotatableBond(bond(m, 6, 9)), "nitro on the ring");

        Molecule anilide = mol("CC(=O)Nc1ccccc1");
        anilide.aromatize(1);
        anilide.hydrogenize(true);
        RotatableBondDetector a = new RotatableBondDetector(anilide, false);
        assertTrue(a.isRotatableBond(bond(anilide, 3, 4)), "NH(C=O) on the ring");
        assertFalse(a.isRotatableBond(bond(anilide, 1, 3)), "amide");
    }

    // ---- DihedralRotator

    @Test
    void dihedralRotatorTurnsOneSideAndKeepsBondLengths() throws Exception {
        Molecule m = mol("CCCC");
        m.hydrogenize(true);
        m.clean(3, null);
        double[] lengths = new double[m.getBondCount()];
        for (int i = 0; i < lengths.length; i++) {
            lengths[i] = m.getBond(i).getLength();
        }
        double[][] before = MolGeom.getCoordniates(m);
        double d0 = MolGeom.getDihedral(0, 1, 2, 3, before, true);

        DihedralRotator rotator = new DihedralRotator(m);
        rotator.rotateBy(40, 0, 1, 2, 3);
        double d1 = MolGeom.getDihedral(0, 1, 2, 3, MolGeom.getCoordniates(m), true);
        assertEquals(0, Math.IEEEremainder(d1 - d0 - 40, 360), 1e-6);
        assertArrayEquals(before[0], MolGeom.getCoordniates(m)[0], 1e-9, "the j side stays");

        rotator.rotateTo(-75, 0, 1, 2, 3);
        assertEquals(-75, MolGeom.getDihedral(0, 1, 2, 3, MolGeom.getCoordniates(m), true), 1e-6);
        for (int i = 0; i < lengths.length; i++) {
            assertEquals(lengths[i], m.getBond(i).getLength(), 1e-9);
        }
    }

    // ---- licence refusals

    @Test
    void licensedEntryPointsRefuse() throws Exception {
        Molecule m = mol("c1ccccc1-c1ccccc1");
        AtropIsomerDetector detector = new AtropIsomerDetector();
        assertThrows(LicenseException.class, () -> detector.calculate(m));
        assertThrows(LicenseException.class, MinMaxDistance::new);
    }

    // ---- AtropIsomerDetector, the steps of calculate after its licence check

    /**
     * The relaxed-energy barriers of the dihedrals calculate scans (methyl rotors skipped); the
     * dihedral count of the model is the last element.
     */
    private static List<Double> barriers(String smiles) throws Exception {
        AtropIsomerDetector detector = new AtropIsomerDetector();
        Molecule mCopy = mol(smiles).cloneMolecule();
        mCopy.hydrogenize(true);
        if (mCopy.getDim() != 3) {
            mCopy.clean(3, null);
        }
        AlignmentMoleculeFactory factory = get(detector, "factory");
        AlignmentMolecule alignmentMolecule = factory.generate(0, mCopy, false, true);
        set(detector, "resultMolecule", alignmentMolecule.getMoleculeOrig());
        FlexibleMolecule fm = (FlexibleMolecule) alignmentMolecule;
        fm.setOneSideRotationForAllDihedrals(true);
        set(detector, "function", new FunctionOneFlexibleMol(fm));

        int steps = AtropIsomerDetector.Accuracy.NORMAL.getSteps();
        List<Double> result = new ArrayList<>();
        for (Dihedral dihedral : fm.getDihedrals()) {
            if (dihedral.bSideAtoms.cardinality() < 2 || dihedral.cSideAtoms.cardinality() < 2
                    || (Boolean) call(detector, "isMethylCarbon",
                            dihedral.secondNode.getFirstAtomSeq(), dihedral.bSideAtoms)
                    || (Boolean) call(detector, "isMethylCarbon",
                            dihedral.thirdNode.getFirstAtomSeq(), dihedral.cSideAtoms)) {
                continue;
            }
            dihedral.setEnabled(false);
            double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
            for (int j = 0; j < steps; j++) {
                dihedral.rotateBy(2 * Math.PI / steps);
                double value = (Double) call(detector, "optimizeEnergy");
                min = Math.min(min, value);
                max = Math.max(max, value);
            }
            dihedral.setEnabled(true);
            result.add(max - min);
        }
        result.add((double) fm.getDihedrals().size());
        return result;
    }

    @Test
    void orthoSubstitutedBiarylIsReportedAtTheDefaultLimitAndBiphenylNot() throws Exception {
        // both cleaned by the library, as calculate cleans them
        List<Double> biphenyl = barriers("c1ccccc1-c1ccccc1");
        List<Double> tetramethyl = barriers("Cc1cccc(C)c1-c1c(C)cccc1C");
        // one scanned aryl-aryl dihedral each, out of 1 and 5: the methyl rotors are skipped
        assertEquals(2, biphenyl.size());
        assertEquals(1.0, biphenyl.get(1));
        assertEquals(2, tetramethyl.size());
        assertEquals(5.0, tetramethyl.get(1));
        // calculate keeps a dihedral whose barrier exceeds the limit
        double limit = (Double) get(new AtropIsomerDetector(), "barrierLimit");
        assertTrue(biphenyl.get(0) > 0 && biphenyl.get(0) < limit, "biphenyl " + biphenyl);
        assertTrue(tetramethyl.get(0) > limit, "tetramethylbiphenyl " + tetramethyl);
    }

    // ---- MinMaxDistance, the steps of its constructor, setMolecule, calcMinDist, calcMaxDist

    private static void minimize(AlignmentBase base, FlexibleMolecule fm, MinMaxConstraint c)
            throws Exception {
        if (base.function == null) {
            base.function = new FunctionMinMax(fm, base.stepLimit, base.timeLimit, 0, c, base.maxGradLimit);
        }
        fm.updateDihedrals();
        fm.crdSafeRefresh();
        fm.updateConstraints();
        base.function.resetCounters();
        base.optimize();
    }

    @Test
    void chainEndsReachFartherApartThanTheirClosestApproach() throws Exception {
        Molecule m = mol("CCCCCCCC");
        m.clean(3, null);
        AlignmentBase base = new AlignmentBase();
        base.setProperty(AlignmentProperties.PAIRED);
        MinMaxConstraint c = new MinMaxConstraint(MinMaxDistance.WEIGHT);
        base.convergenceLimit = 0.01;
        base.maxGradLimit = 1e-7;
        base.stepLimit = 500;
        base.addMolecule(m, true, false);
        FlexibleMolecule fm = (FlexibleMolecule) base.molecules.get(0);
        c.setAtom1((ShapeElementNode) fm.getNode(0));
        c.setAtom2((ShapeElementNode) fm.getNode(7));
        assertTrue(fm.isThereFlexiblePathBetween(0, 7));

        // calcMinDist
        double dist0 = ((ShapeElementNode) c.getNode1()).getVanDerWaalsRadius()
                + ((ShapeElementNode) c.getNode2()).getVanDerWaalsRadius();
        c.setDist0(dist0 * MinMaxDistance.WEIGHT);
        fm.removeAllIntraMolConstr();
        fm.addIntraMolConstr(c);
        minimize(base, fm, c);
        double min = c.getDist();
        Random random = new Random(1);
        for (int i = 0; i < 2; i++) {
            fm.randomizeDihedrals(random);
            minimize(base, fm, c);
            min = Math.min(min, c.getDist());
        }
        // calcMaxDist
        fm.removeAllIntraMolConstr();
        fm.addIntraMolConstr(c);
        fm.extend();
        c.setDist0(-1);
        minimize(base, fm, c);
        double max = c.getDist();

        assertEquals(dist0, min, 0.5, "min");
        assertTrue(max > 8.0 && max < 9.5, "max " + max);
    }

    @Test
    void minimizationGoesOnWhileOneGradientComponentIsSteep() throws Exception {
        Molecule m = mol("CCCCCC");
        m.clean(3, null);
        AlignmentBase base = new AlignmentBase();
        base.addMolecule(m, true, false);
        // MinMaxDistance's limits; the check starts after the second gradient
        Function f = new FunctionOneFlexibleMol((FlexibleMolecule) base.molecules.get(0), 500, -1, 0, 1e-7);
        f.getFunctionGradient();
        f.getFunctionGradient();
        // the function still falls steeply along the last dihedral and not along the others
        java.util.Arrays.fill(f.gradient, 0);
        f.gradient[f.gradient.length - 1] = -5;
        assertFalse(f.isCancelled());
        f.gradient[f.gradient.length - 1] = -5e-8;
        assertTrue(f.isCancelled());
    }
}
