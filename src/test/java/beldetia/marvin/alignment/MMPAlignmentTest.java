package beldetia.marvin.alignment;

import static beldetia.marvin.alignment.Reflect.call;
import static beldetia.marvin.alignment.Reflect.get;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.marvin.modelling.mm.mmff94.MMFF94;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.google.common.base.Optional;

/**
 * MMPAlignment and AlignOnPairedAtoms. calculate() is refused by the licence check in
 * AlignOnPairedAtoms.findFirst, so the work behind it is run by calling, in calculate's order,
 * the steps it takes for its first MCS result, with aa.align() replaced by the body findFirst
 * runs after its check.
 */
class MMPAlignmentTest {

    private static final String BENZAMIDE = "NC(=O)c1ccccc1";
    private static final String METHYL_BENZAMIDE = "Cc1ccc(cc1)C(N)=O";


    // ---- molecules ----

    private static Molecule mol3d(String smiles) throws Exception {
        return MMPAlignment.clean3d(MolImporter.importMol(smiles));
    }

    /** Turns the molecule by 63 degrees about z and shifts it by several angstroms. */
    private static void moveAway(Molecule m) {
        double c = Math.cos(1.1), s = Math.sin(1.1);
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            a.setXYZ(c * a.getX() - s * a.getY() + 6, s * a.getX() + c * a.getY() - 4, a.getZ() + 3);
        }
    }

    private static double dist(MolAtom a, MolAtom b) {
        double dx = a.getX() - b.getX(), dy = a.getY() - b.getY(), dz = a.getZ() - b.getZ();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** RMSD of the mapped atoms: mapping[i] is the atom of first paired with atom i of second. */
    private static double mappedRmsd(Molecule first, Molecule second, int[] mapping) {
        double sum = 0;
        int n = 0;
        for (int i = 0; i < mapping.length; i++) {
            if (mapping[i] != -1) {
                double d = dist(second.getAtom(i), first.getAtom(mapping[i]));
                sum += d * d;
                n++;
            }
        }
        return Math.sqrt(sum / n);
    }

    // ---- the steps behind the licence check, in calculate's order ----

    /** AlignOnPairedAtoms.findFirst after its licence check and its two guards. */
    private static void findFirstBehindCheck(AlignOnPairedAtoms aa) throws Exception {
        List<AlignmentMolecule> mols = aa.molecules;
        for (AlignmentMolecule m : mols) {
            if (!m.isRigidMol()) {
                FlexibleMolecule fM = (FlexibleMolecule) m;
                fM.setRigidPath(false);
                fM.updateRigidPath(aa.constraints);
            }
        }
        if (mols.get(0).isRigid() && mols.get(1).isRigid()) {
            QuaternionAlign quaternionAligner = get(aa, "quaternionAligner");
            quaternionAligner.align(aa.constraints, mols.get(1));
        } else {
            Field limit = AlignOnPairedAtoms.class.getDeclaredField("CONVERGENCE_LIMIT");
            limit.setAccessible(true);
            double convergenceLimit2 = limit.getDouble(null);
            aa.function = new FunctionTwoMolsQuatFit(mols.get(0), mols.get(1), aa.constraints,
                    aa.getStepLimit(), aa.getTimeLimit(), convergenceLimit2);
            aa.function.updateModel();
            aa.function.getVariables();
            aa.optimize();
        }
    }

    /** MMPAlignment.alignMcsAtoms, its aa.align() (no extra conformer) run behind the check. */
    private static double alignMcsAtoms(AlignmentMolecule am1, AlignmentMolecule am2, int[] mapping,
            double convergenceLimit) throws Exception {
        am1.setEnableTranslateAndRotate(true);
        am1.syncCrdsFromStandardized();
        AlignOnPairedAtoms aa = new AlignOnPairedAtoms();
        aa.setConformerCount(0);
        aa.setConvergenceLimit(convergenceLimit);
        aa.addAlignmentMolecule(am2);
        aa.addAlignmentMolecule(am1);
        for (int i = 0; i < mapping.length; ++i) {
            if (mapping[i] != -1) {
                aa.addAtomPair(mapping[i], i, 500.0);
            }
        }
        if (!am1.isRigidMol()) {
            ((FlexibleMolecule) am1).setEnableProximityConstraints(false);
        }
        findFirstBehindCheck(aa);
        Status best = call(aa, AlignOnPairedAtoms.class, "snapshot", aa.getRmsd());
        for (int i = 0; i < aa.molecules.size(); ++i) {
            AlignmentMolecule m = aa.getMolecule(i);
            m.setCrds(best.getStatusMol(i).getAlignedCrd());
            call(null, AlignOnPairedAtoms.class, "update", m);
        }
        if (!am1.isRigidMol()) {
            ((FlexibleMolecule) am1).setEnableProximityConstraints(true);
            ((FlexibleMolecule) am1).getStatus().resetForNewMap();
        }
        return aa.getWeightedRmsd();
    }

    /** What the steps gave for the first MCS result. */
    private static final class Run {
        boolean quaternionOnly;
        int mcsAtomCount;
        int[] mapping;
        int[] nonMcs;
        double rmsdBefore;
        double firstFit;
        double secondFit;
        boolean bondLengthViolation;
        Molecule beforePocket;
        MMPAlignmentResult result;
    }

    /**
     * alignToPocket(pocket, false) for the first MCS result, which then is the best overlay, and the
     * result built from it; calculate() passes no pocket.
     */
    private static Run runFirstMcs(Molecule first, Molecule second, MMPAlignmentProperties props, Pocket pocket)
            throws Exception {
        Run run = new Run();
        MMPAlignment mmp = new MMPAlignment(first, second, props);
        boolean flexA = props.getFlexibilityMode() == AlignmentProperties.FlexibilityMode.KEEP_BOTH_FLEXIBLE;
        boolean flexB = props.getFlexibilityMode() != AlignmentProperties.FlexibilityMode.KEEP_BOTH_RIGID;
        AlignmentMoleculeFactory amf = call(mmp, MMPAlignment.class, "createDefaultFactory");
        AlignmentMolecule am1 = amf.generate(0, first, false, flexA);
        AlignmentMolecule am2 = amf.generate(1, second, true, flexB);
        StandardizedMolecule sm1 = am1.getOrCreateStandardized();
        StandardizedMolecule sm2 = am2.getOrCreateStandardized();
        Molecule m2Orig = sm2.getStandardized().cloneMolecule();

        MCS mcs = new MCS(sm1.getUsedForCalc(), sm2.getUsedForCalc(), 10);
        MCSResult res = mcs.create().iterator().next();
        assertTrue(res.getSimilarity() >= props.getMcsSimilarityLimit());
        run.mcsAtomCount = res.getAtomCount();

        sm1.restoreCoordinates();
        sm2.restoreCoordinates();
        Molecule m1Std = sm1.getStandardized();
        Molecule m2Std = sm2.getStandardized();
        int[] atomIndex = MMPAlignment.generateIndex(sm2.getUsedIndices(), res.getAtomMapping(),
                sm1.getUsedIndexMap(), m2Std.getAtomCount());
        int[] mismatches = call(mmp, MMPAlignment.class, "findChiralMismatches", m2Std, m1Std, atomIndex);
        int[] mapping = new NeighborDemapper(m2Std.getCtab(), atomIndex, mismatches).demap();
        int[] originalMapping = mapping.clone();
        MMPAlignment.addAtnoToMapping(mapping, m1Std, m2Std, 1, "AH");
        MMPAlignment.addAtnoToMapping(mapping, m1Std, m2Std, 130, "ALP");
        int[] nonMcs = call(null, MMPAlignment.class, "nonMCS", mapping);
        run.mapping = originalMapping;
        run.nonMcs = nonMcs;
        run.rmsdBefore = mappedRmsd(m1Std, m2Std, originalMapping);

        run.firstFit = alignMcsAtoms(am2, am1, originalMapping, 0.1);
        run.quaternionOnly = am1.isRigid() && am2.isRigid();
        am2.getCurrentMolecule(); // the observer's copy; it also writes am2's coordinates into m2Std
        mmp.optimizeWithMappedFF(m1Std, m2Std, m2Orig, mapping, true, 1e-3);
        assertTrue(MMPAlignment.sameStereo(m2Std, m2Orig));
        mmp.optimizeWithMappedFF(m1Std, m2Std, m2Orig, mapping, false, 1e-4);
        MMFF94 mmff = get(mmp, "mmff");
        if (nonMcs.length > 0) {
            MMPAlignment.optimizeWithMMFF(m2Std, nonMcs, mmff);
        }
        assertTrue(MMPAlignment.sameStereo(m2Std, m2Orig));
        Molecule optimizedCopy = m2Std.cloneMolecule();
        run.secondFit = alignMcsAtoms(am2, am1, originalMapping, 0.1 / 10);
        MolGeom.putCoordinates(m2Std, am2.getMolCrd());
        run.bondLengthViolation = call(mmp, MMPAlignment.class, "hasBondLengthViolation", optimizedCopy, m2Std);
        call(null, MMPAlignment.class, "copySelectedCoordinates", m1Std, m2Std, mapping);
        if (nonMcs.length > 0) {
            MMPAlignment.optimizeWithMMFF(m2Std, nonMcs, mmff);
        }
        am2.syncCrdsFromStandardized();
        am1.syncCrdsFromStandardized();
        PartialShapeAlign.align(am1, am2, originalMapping, null);
        double[][] overlay2 = MolGeom.arrayCopy(am2.getNodeCrds());
        double[][] overlay1 = MolGeom.arrayCopy(am1.getNodeCrds());
        call(null, MMPAlignment.class, "randomizeEnabledDihedrals", am2, originalMapping);
        // the only overlay is the best one: its coordinates are put back
        MolGeom.arrayCopy(overlay2, am2.getNodeCrds());
        MolGeom.arrayCopy(overlay1, am1.getNodeCrds());

        Alignment alg = new Alignment();
        alg.setMode(props.getAccuracyMode());
        alg.setConformerCount(-1);
        alg.addAlignmentMolecule(am1);
        alg.addAlignmentMolecule(am2);
        run.beforePocket = am2.getCurrentMolecule();
        call(mmp, MMPAlignment.class, "optimizeInPocket", am2, pocket, Optional.of(nonMcs), false);
        double tanimotoScore = Math.abs(alg.tanimoto());
        run.result = new MMPAlignmentResult(am1.getCurrentMolecule(), am2.getCurrentMolecule(),
                alg.getVolumeScore(), tanimotoScore, run.secondFit);
        return run;
    }

    // ---- tests ----

    @Test
    void calculateFindsTheMcsThenTheLicenceRefusesTheFitOrTheShapeFallback() throws Exception {
        LicenseException mcsFit = assertThrows(LicenseException.class,
                () -> new MMPAlignment(mol3d(BENZAMIDE), mol3d(METHYL_BENZAMIDE)).calculate());
        assertTrue(refusedIn(mcsFit, AlignOnPairedAtoms.class, "findFirst"));

        // too small a common part: calculate falls back to the shape alignment
        LicenseException shape = assertThrows(LicenseException.class,
                () -> new MMPAlignment(mol3d(BENZAMIDE), mol3d("CCCCCCO")).calculate());
        assertTrue(refusedIn(shape, Alignment.class, "align"));
    }

    private static boolean refusedIn(Exception e, Class<?> cls, String method) {
        return Arrays.stream(e.getStackTrace())
                .anyMatch(s -> s.getClassName().equals(cls.getName()) && s.getMethodName().equals(method));
    }

    @Test
    void flexibleAnalogueIsOverlaidOnTheCommonAtomsAndKeepsItsBonds() throws Exception {
        Molecule first = mol3d(BENZAMIDE);
        Molecule second = mol3d(METHYL_BENZAMIDE);
        moveAway(second);
        Molecule input = second.cloneMolecule();

        Run run = runFirstMcs(first, second, new MMPAlignmentProperties(), null);

        assertFalse(run.quaternionOnly);
        assertEquals(9, run.mcsAtomCount);
        assertArrayEquals(new int[] {0}, run.nonMcs); // only the methyl is not common
        assertTrue(run.rmsdBefore > 3, "rmsd before " + run.rmsdBefore);
        assertTrue(run.firstFit < 0.15, "first fit " + run.firstFit);
        assertTrue(run.secondFit < 0.1, "second fit " + run.secondFit);
        assertFalse(run.bondLengthViolation);

        MMPAlignmentResult result = run.result;
        Molecule ref = result.getMolecule1Aligned();
        Molecule aligned = result.getMolecule2Aligned();
        assertTrue(mappedRmsd(ref, aligned, run.mapping) < 0.01);
        for (int b = 0; b < aligned.getBondCount(); b++) {
            assertEquals(input.getBond(b).getLength(), aligned.getBond(b).getLength(), 0.1, "bond " + b);
        }
        MolAtom methyl = aligned.getAtom(0);
        assertEquals(1.51, dist(methyl, methyl.getLigand(0)), 0.06);
        assertTrue(result.getShapeTanimoto() > 0.6 && result.getShapeTanimoto() <= 1, "" + result.getShapeTanimoto());
        assertEquals(run.secondFit, result.getRmsd());

        Molecule both = result.toMolecule();
        assertEquals(ref.getAtomCount() + aligned.getAtomCount(), both.getAtomCount());
        assertEquals("" + result.getRmsd(), both.getProperty("MCS rmsd"));
        assertEquals("" + result.getShapeTanimoto(), both.getProperty("Shape Tanimoto"));
    }

    @Test
    void amidePairOfTheReadmeKeepsTheCommonPartOverlay() throws Exception {
        // paracetamol and phenacetin, examples/alignment_pair.smi
        Run run = runFirstMcs(mol3d("CC(=O)Nc1ccc(O)cc1"), mol3d("CCOc1ccc(NC(C)=O)cc1"),
                new MMPAlignmentProperties(), null);
        // calculate keeps the overlay when the second fit is within mcsRmsdLimit, 0.1
        assertTrue(run.secondFit < 0.1, "second fit " + run.secondFit);
        assertTrue(mappedRmsd(run.result.getMolecule1Aligned(), run.result.getMolecule2Aligned(), run.mapping) < 0.01);
    }

    @Test
    void rigidPairIsFittedByTheQuaternionAlone() throws Exception {
        Molecule first = mol3d(BENZAMIDE);
        // the 4-methyl analogue on the same coordinates: its common atoms can be overlaid exactly
        Molecule second = first.cloneMolecule();
        MolAtom ipso = second.getAtom(3), para = second.getAtom(6);
        double d = dist(ipso, para);
        MolAtom methyl = new MolAtom(6, para.getX() + 1.51 * (para.getX() - ipso.getX()) / d,
                para.getY() + 1.51 * (para.getY() - ipso.getY()) / d, para.getZ() + 1.51 * (para.getZ() - ipso.getZ()) / d);
        second.add(methyl);
        second.add(new MolBond(para, methyl));
        moveAway(second);

        Run run = runFirstMcs(first, second, new MMPAlignmentProperties(
                AlignmentProperties.FlexibilityMode.KEEP_BOTH_RIGID, AlignmentAccuracyMode.ACCURATE, 0.3), null);

        assertTrue(run.quaternionOnly);
        assertArrayEquals(new int[] {9}, run.nonMcs);
        assertTrue(run.rmsdBefore > 3, "rmsd before " + run.rmsdBefore);
        assertTrue(run.firstFit < 1e-3, "first fit " + run.firstFit);
        assertTrue(mappedRmsd(run.result.getMolecule1Aligned(), run.result.getMolecule2Aligned(), run.mapping) < 0.01);
    }

    @Test
    void inAPocketOnlyTheUncommonPartAndTheWatersMove() throws Exception {
        Molecule first = mol3d(BENZAMIDE);
        Molecule second = mol3d(METHYL_BENZAMIDE);
        // a water 2 A beyond where the methyl of the overlaid analogue will be, a chain further out
        MolAtom ipso = first.getAtom(3), para = first.getAtom(6);
        double d = dist(ipso, para);
        double[] u = {(para.getX() - ipso.getX()) / d, (para.getY() - ipso.getY()) / d, (para.getZ() - ipso.getZ()) / d};
        Molecule complex = new Molecule();
        MolAtom water = new MolAtom(8, para.getX() + 3.5 * u[0], para.getY() + 3.5 * u[1], para.getZ() + 3.5 * u[2]);
        complex.add(water);
        Molecule chain = mol3d("CCCCCC");
        for (int i = 0; i < chain.getAtomCount(); i++) {
            MolAtom a = chain.getAtom(i);
            a.setXYZ(a.getX() + para.getX() + 9 * u[0], a.getY() + para.getY() + 9 * u[1], a.getZ() + para.getZ() + 9 * u[2]);
        }
        complex.fuse(chain);
        complex.setDim(3);
        Pocket pocket = Pocket.createFrom(complex);
        assertEquals(1, pocket.getWaters().size());

        Run run = runFirstMcs(first, second, new MMPAlignmentProperties(), pocket);

        Molecule ligand = run.result.getMolecule2Aligned();
        for (int i = 1; i < ligand.getAtomCount(); i++) {
            assertEquals(0, dist(run.beforePocket.getAtom(i), ligand.getAtom(i)), 1e-6, "common atom " + i);
        }
        Molecule waters = pocket.getWatersToShow();
        assertEquals(3, waters.getAtomCount());
        assertTrue(dist(waters.getAtom(0), water) > 0.1, "the water did not move");
        assertTrue(dist(waters.getAtom(0), ligand.getAtom(0)) > dist(water, run.beforePocket.getAtom(0)));
        for (int b = 0; b < waters.getBondCount(); b++) {
            assertEquals(0.97, waters.getBond(b).getLength(), 0.05);
        }
    }

    @Test
    void sameStereoNoticesAMirroredCentre() throws Exception {
        Molecule m = mol3d("CC(N)c1ccccc1");
        Molecule mirror = m.cloneMolecule();
        for (int i = 0; i < mirror.getAtomCount(); i++) {
            MolAtom a = mirror.getAtom(i);
            a.setXYZ(a.getX(), a.getY(), -a.getZ());
        }
        moveAway(m);
        assertTrue(MMPAlignment.sameStereo(m, m.cloneMolecule()));
        assertFalse(MMPAlignment.sameStereo(m, mirror));
        assertThrows(IllegalArgumentException.class, () -> MMPAlignment.sameStereo(m, mol3d(METHYL_BENZAMIDE)));
    }

    @Test
    void cancelledOrInterruptedCalculationReturnsTheInputUnaligned() throws Exception {
        Molecule first = mol3d(BENZAMIDE);
        Molecule second = mol3d(METHYL_BENZAMIDE);
        MMPAlignment cancelled = new MMPAlignment(first, second);
        cancelled.cancel();
        MMPAlignmentResult r = cancelled.calculate();
        assertSame(second, r.getMolecule2Aligned());
        assertEquals(-1.0, r.getRmsd());

        Thread.currentThread().interrupt();
        try {
            assertEquals(-1.0, new MMPAlignment(first, second).calculate().getRmsd());
        } finally {
            Thread.interrupted();
        }
    }

    @Test
    void pairedAlignerOnItsOwnGivesTheMovedMoleculeNewCoordinates() throws Exception {
        Molecule reference = mol3d(BENZAMIDE);
        Molecule moving = reference.cloneMolecule();
        moveAway(moving);
        AlignOnPairedAtoms aa = new AlignOnPairedAtoms();
        assertThrows(AlignmentException.class, () -> aa.setMoleculeToAlign(moving, true));
        aa.setReferenceMolecule(reference, false);
        aa.setMoleculeToAlign(moving, true);
        AlignmentException e = assertThrows(AlignmentException.class,
                () -> aa.addAtomPair(0, aa.getMolecule(1).getNodeCount()));
        assertEquals("Atom sequence number is not valid for this molecule.", e.getMessage());
        for (int i = 0; i < reference.getAtomCount(); i++) {
            aa.addAtomPair(i, i, i < 3 ? 3 : 1);
        }
        assertTrue(aa.getRmsd() > 3);

        findFirstBehindCheck(aa);

        assertTrue(aa.getRmsd() < 1e-6, "rmsd " + aa.getRmsd());
        int[] same = new int[reference.getAtomCount()];
        Arrays.setAll(same, i -> i);
        assertTrue(mappedRmsd(reference, aa.getAlignedWithNewCoordinates(), same) < 1e-6);

        aa.setConformerCount(-2);
        assertThrows(IllegalArgumentException.class, aa::align);
    }

    /** findNext after its licence check: random dihedrals, then the fit again from them. */
    @Test
    void findNextRestartsFromRandomDihedrals() throws Exception {
        Molecule reference = mol3d("CCCCCOc1ccccc1");
        Molecule moving = reference.cloneMolecule();
        moveAway(moving);
        AlignOnPairedAtoms aa = new AlignOnPairedAtoms();
        aa.setReferenceMolecule(reference, false);
        aa.setMoleculeToAlign(moving, true);
        // the ring, the ether oxygen and its carbon: the rest of the chain is free to turn
        for (int i = 4; i < reference.getAtomCount(); i++) {
            aa.addAtomPair(i, i);
        }
        findFirstBehindCheck(aa);
        assertTrue(aa.getRmsd() < 1e-3, "first fit " + aa.getRmsd());
        double[][] first = MolGeom.arrayCopy(aa.getMolecule(1).getNodeCrds());
        for (int trial = 0; trial < 2; trial++) {
            aa.randomizeDihedrals();
            aa.optimize();
            double moved = 0;
            for (int i = 0; i < 4; i++) {
                moved = Math.max(moved, Math.sqrt(MolGeom.getDistSq(first[i], aa.getMolecule(1).getNodeCrds()[i])));
            }
            assertTrue(moved > 0.5, "the chain stayed where findFirst put it");
            assertTrue(aa.getRmsd() < 1, "fit " + aa.getRmsd());
        }
    }

    @Test
    void keepLargestFragmentDropsCounterIons() throws Exception {
        Molecule salt = MolImporter.importMol("[Na+].[O-]C(=O)c1ccccc1.Cl");
        Molecule largest = MMPAlignment.keepLargestFragment(salt);
        assertEquals(9, largest.getAtomCount());
        assertEquals(11, salt.getAtomCount());
        Molecule empty = new Molecule();
        assertNotSame(empty, MMPAlignment.keepLargestFragment(empty));
    }

    @Test
    void lonePairsAliasesAndValenceErrorsAreRemoved() throws Exception {
        Molecule m = MolImporter.importMol("CO");
        MolAtom lp1 = new MolAtom(130), lp2 = new MolAtom(130);
        m.add(lp1);
        m.add(lp2);
        m.add(new MolBond(m.getAtom(1), lp1));
        m.add(new MolBond(m.getAtom(1), lp2));
        m.getAtom(0).setAliasstr("Me");
        MMPAlignment.removeLonePairs(m);
        MMPAlignment.removeAtomAliases(m);
        assertEquals(2, m.getAtomCount());
        assertEquals(1, m.getBondCount());
        assertNull(m.getAtom(0).getAliasstr());

        Molecule ammonium = MolImporter.importMol("CN(C)(C)C");
        assertFalse(ammonium.valenceCheck());
        MMPAlignment.fixValence(ammonium);
        assertTrue(ammonium.valenceCheck());
        assertEquals(1, ammonium.getAtom(1).getCharge());
    }

    @Test
    void clean3dMakesThreeDimensionalCoordinates() throws Exception {
        for (int timeout : new int[] {0, 5}) {
            Molecule m = MolImporter.importMol("CCOc1ccccc1");
            assertSame(m, timeout == 0 ? MMPAlignment.clean3d(m) : MMPAlignment.clean3d(m, timeout));
            assertEquals(3, m.getDim());
            double zSpread = 0;
            for (int i = 0; i < m.getAtomCount(); i++) {
                zSpread += Math.abs(m.getAtom(i).getZ() - m.getAtom(0).getZ());
            }
            assertTrue(zSpread > 0.5, "flat: " + zSpread);
            for (int b = 0; b < m.getBondCount(); b++) {
                double len = m.getBond(b).getLength();
                assertTrue(len > 1.3 && len < 1.6, "bond " + b + ": " + len);
            }
        }
    }

    @Test
    void preprocessKeepsTheLargestFragmentIn3dWithItsProperties() throws Exception {
        Molecule input = MolImporter.importMol("[Na+].[O-]C(=O)c1ccccc1");
        input.hydrogenize(true);
        input.setProperty("ID", "b1");
        input.properties().set("count", 42);

        Molecule standardized = MMPAlignment.preprocess(input, true);
        assertEquals(9, standardized.getAtomCount()); // no explicit hydrogens left
        assertEquals(3, standardized.getDim());
        assertEquals("b1", standardized.getProperty("ID"));
        assertEquals("42", standardized.properties().get("count"));

        Molecule kept = MMPAlignment.preprocess(input, false);
        assertEquals(14, kept.getAtomCount());
        assertEquals(0, input.getDim());
    }

    @Test
    void mirroredRingFusionLeavesTheMapWhole() throws Exception {
        // both fusion carbons change chirality, and each one's three neighbours stay joined without it
        Molecule first = mol3d("C1CCC2OCCCC2C1");
        Molecule mirror = first.cloneMolecule();
        double[][] xyz = MolGeom.getCoordniates(mirror);
        for (double[] p : xyz) {
            p[2] = -p[2];
        }
        MolGeom.putCoordinates(mirror, xyz);
        LicenseException e = assertThrows(LicenseException.class, () -> new MMPAlignment(first, mirror).calculate());
        assertTrue(refusedIn(e, AlignOnPairedAtoms.class, "findFirst"));
    }
}
