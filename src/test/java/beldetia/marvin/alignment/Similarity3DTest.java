package beldetia.marvin.alignment;

import static beldetia.marvin.alignment.Reflect.call;
import static beldetia.marvin.alignment.Reflect.get;
import static beldetia.marvin.alignment.Reflect.set;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;

/**
 * Similarity3D and PairwiseSimilarity3D. The licence stand-in refuses Similarity3D.similarity, so
 * the work behind the check is driven step by step, in the order similarity runs it, on
 * molecules built with the settings PairwiseSimilarity3D gives its factory.
 */
class Similarity3DTest {

    private static final String QUERY = "OCc1ccc(N)cc1C(=O)NC";
    private static final String OTHER = "NCCc1ccc(O)cc1OC";
    private static final String BIG = "CN1CCN(CC1)c1ccc(cc1)C(=O)Nc1ccc(C)c(Nc2nccc(n2)-c2cccnc2)c1";
    private static final String BIG_ANALOG = "CN1CCN(CC1)c1ccc(cc1)C(=O)Nc1ccc(C)c(Nc2ncccn2)c1";

    private static Molecule mol(String smiles) throws Exception {
        Molecule m = MolImporter.importMol(smiles);
        m.clean(3, null);
        return m;
    }

    /** A copy turned by one radian about z and shifted. */
    private static Molecule moved(Molecule m) {
        Molecule c = m.cloneMolecule();
        double cos = Math.cos(1.0), sin = Math.sin(1.0);
        for (int i = 0; i < c.getAtomCount(); i++) {
            MolAtom a = c.getAtom(i);
            double x = a.getX(), y = a.getY();
            a.setXYZ(cos * x - sin * y + 3, sin * x + cos * y - 2, a.getZ() + 1);
        }
        return c;
    }

    /** The factory and the query exactly as PairwiseSimilarity3D builds them. */
    private static AlignmentMoleculeFactory factory(PairwiseSimilarity3D ps) throws Exception {
        return get(ps, "moleculeFactory");
    }

    /** PairwiseSimilarity3D.computeSimilarity up to sim.similarity: a fresh, configured Similarity3D. */
    private static Similarity3D similarityFor(String querySmiles, boolean fastMode, int limit) throws Exception {
        PairwiseSimilarity3D ps = new PairwiseSimilarity3D(fastMode);
        ps.setQuery(mol(querySmiles));
        @SuppressWarnings("unchecked")
        com.google.common.base.Optional<AlignmentMolecule> q =
                (com.google.common.base.Optional<AlignmentMolecule>) get(ps, "query");
        Similarity3D sim = new Similarity3D(q.get());
        sim.setFastMode(fastMode);
        sim.keepQueryRigid(true);
        sim.setPairResultArraySizeLimit(limit);
        return sim;
    }

    /** The target as PairwiseSimilarity3D.similarity(Molecule) makes it (flexible, movable). */
    private static AlignmentMolecule target(Molecule m) throws Exception {
        return factory(new PairwiseSimilarity3D()).generate(1, m, true, true);
    }

    /** Similarity3D.similarity(AlignmentMolecule) after its licence check, statement by statement. */
    private static double similarityBehindCheck(Similarity3D s, AlignmentMolecule target) throws Exception {
        AlignmentBase base = get(s, "alignmentBase");
        AlignmentMolecule query = get(s, "queryMolecule");
        if (base.molecules.isEmpty()) {
            throw new AlignmentException("specify query!");
        }
        call(null, Similarity3D.class, "initTarget", target);
        if (base.molecules.size() == 1) {
            base.addAlignmentMolecule(target);
        } else {
            base.molecules.set(1, target);
        }
        set(s, "targetMolecule", base.getMolecule(1));
        if (!target.getColoringScheme().equals(query.getColoringScheme())) {
            throw new AlignmentException("Query and target color mismatch!");
        }
        set(s, "targetMolecule", target);
        if (!target.isRigid()) {
            FlexibleMolecule flex = (FlexibleMolecule) target;
            flex.setProximityEnabledNodes(flex.getProximityEnabledNodes());
        }
        DistanceRangeStore store = target.distanceRangeStore();
        set(s, "targetRangeStore", store);
        if (store == null) {
            return (Double) call(s, "singleResultSimilarity");
        }
        Object selected = call(s, "selectQueryNodes");
        set(s, "selectedNodes", selected);
        int n = Array.getLength(selected);
        int[] assignment = new int[store.getNodes().length];
        Arrays.fill(assignment, -1);
        set(s, "targetAssignment", assignment);
        int minMatchedNodes = Math.max((int) Math.ceil(n / 2.0), 2);
        set(s, "minMatchedNodes", minMatchedNodes);
        int[] counterMax = new int[n];
        for (int i = 0; i < n; ++i) {
            counterMax[i] = (Integer) call(Array.get(selected, i), "getCount") + 1;
        }
        Class<?> pairResult = Class.forName(Similarity3D.class.getName() + "$PairResult");
        Object results = Array.newInstance(pairResult, (Integer) get(s, "pairResultSizeLimit"));
        set(s, "pairResults", results);
        set(s, "pairResultCount", 0);
        set(s, "weakestPairIndex", 0);
        do {
            call(s, "initBacktracking", (Object) counterMax);
            Backtracking bt = get(s, "backtracking");
            boolean ok = bt.findFirst();
            while (ok) {
                call(s, "recordPairResult");
                ok = bt.findNext();
            }
            if ((Integer) get(s, "pairResultCount") == 0) {
                set(s, "minMatchedNodes", --minMatchedNodes);
            }
        } while ((Integer) get(s, "pairResultCount") == 0 && minMatchedNodes > 1);
        int count = (Integer) get(s, "pairResultCount");
        if (count == 0) {
            return (Double) call(s, "singleResultSimilarity");
        }
        boolean fastMode = (Boolean) get(s, "fastMode");
        int best = -1;
        double maxOverlap = -1d;
        double bestHistogram = -1d;
        for (int i = 0; i < count; ++i) {
            Object pr = Array.get(results, i);
            double histogram = (Double) get(pr, "histogramValue");
            if (!fastMode) {
                call(s, "applyConstraints", (Object) get(pr, "constraints"));
                call(s, "fitAlignment", true);
                target.setEnableTranslateAndRotate(true);
                call(s, "initOverlapFunction");
                double overlap = (Double) call(s, "computeVolumeOverlap");
                set(pr, "shapeOverlap", overlap);
                if (bestHistogram == -1d || bestHistogram < histogram) {
                    bestHistogram = histogram;
                }
                if (best == -1 || maxOverlap < overlap) {
                    maxOverlap = overlap;
                    best = i;
                    call(pr, "saveCoordinates");
                    set(pr, "tanimoto", call(s, "computeTanimoto"));
                }
            } else if (bestHistogram == -1d || bestHistogram < histogram) {
                bestHistogram = histogram;
                best = i;
                call(pr, "saveCoordinates");
            }
        }
        set(s, "bestPairResultIndex", best);
        set(s, "bestHistogram", bestHistogram);
        return (Double) get(Array.get(results, best), "histogramValue");
    }

    private static double dist(Molecule m, int i, int j) {
        MolAtom a = m.getAtom(i), b = m.getAtom(j);
        return Math.sqrt(Math.pow(a.getX() - b.getX(), 2) + Math.pow(a.getY() - b.getY(), 2) + Math.pow(a.getZ() - b.getZ(), 2));
    }

    private static double heavyAtomRmsd(Molecule a, Molecule b) {
        double sum = 0;
        int n = 0;
        for (int i = 0; i < a.getAtomCount(); i++) {
            if (a.getAtom(i).getAtno() == 1) {
                continue;
            }
            MolAtom x = a.getAtom(i), y = b.getAtom(i);
            double dx = x.getX() - y.getX(), dy = x.getY() - y.getY(), dz = x.getZ() - y.getZ();
            sum += dx * dx + dy * dy + dz * dz;
            n++;
        }
        return Math.sqrt(sum / n);
    }

    @Test
    void similarityIsRefusedWithoutLicenceAndLeavesNoResult() throws Exception {
        PairwiseSimilarity3D ps = new PairwiseSimilarity3D();
        ps.setQuery(mol(QUERY));
        // A flexible AlignmentMolecule target is copied first; the copy must reach the check.
        AlignmentMolecule target = target(mol(QUERY));
        assertTrue(target instanceof FlexibleMolecule);
        assertThrows(LicenseException.class, () -> ps.similarity(target));
        assertThrows(IllegalStateException.class, ps::getShapeTanimoto);
        assertThrows(IllegalStateException.class, ps::getAlignedQuery);
        assertThrows(IllegalStateException.class, ps::getAlignedMoleculesAsFragments);
    }

    @Test
    void errorPathsWithoutQueryOrResult() throws Exception {
        PairwiseSimilarity3D ps = new PairwiseSimilarity3D();
        AlignmentException e = assertThrows(AlignmentException.class, () -> ps.similarity(mol(QUERY)));
        assertEquals("Add the query first", e.getMessage());
        assertThrows(IllegalStateException.class, ps::getAlignedTarget);

        Similarity3D sim = similarityFor(QUERY, false, 4);
        assertEquals(0.0, sim.getBestTanimoto());
        assertEquals(0.0, sim.getBestVolumeOverlap());
    }

    @Test
    void movedCopyScoresNearOneAndAnotherMoleculeLower() throws Exception {
        Molecule query = mol(QUERY);
        Similarity3D sim = similarityFor(QUERY, false, 4);
        // similarity(byte[]) is similarity(AlignmentMolecule.create(bytes))
        AlignmentMolecule copy = AlignmentMolecule.create(target(moved(query)).toData());
        double histogram = similarityBehindCheck(sim, copy);

        assertTrue(histogram > 0, "histogram " + histogram);
        assertEquals(1.0, sim.getBestTanimoto(), 0.02);
        assertTrue(sim.getBestVolumeOverlap() > 0);
        assertTrue(sim.getBestHistogram() >= histogram);
        Molecule fragments = sim.getAlignedMoleculesAsFragments();
        Molecule alignedQuery = sim.getAlignedQuery();
        Molecule alignedTarget = sim.getAlignedTarget();
        assertEquals(alignedQuery.getAtomCount() + alignedTarget.getAtomCount(), fragments.getAtomCount());
        assertTrue(heavyAtomRmsd(alignedQuery, alignedTarget) < 0.3);

        Similarity3D other = similarityFor(QUERY, false, 4);
        similarityBehindCheck(other, target(mol(OTHER)));
        double tanimoto = other.getBestTanimoto();
        assertTrue(tanimoto > 0.2 && tanimoto < 0.8, "tanimoto " + tanimoto);
    }

    private static double[] storedHistograms(Similarity3D s) throws Exception {
        Object results = get(s, "pairResults");
        double[] values = new double[(Integer) get(s, "pairResultCount")];
        for (int i = 0; i < values.length; i++) {
            values[i] = (Double) get(Array.get(results, i), "histogramValue");
        }
        Arrays.sort(values);
        return values;
    }

    @Test
    void fastModeKeepsTheHighestHistogramsWithinTheResultLimit() throws Exception {
        // a rigid target, as with setTargetRigidForced(true), so every matching gets the same fit
        AlignmentMolecule target = factory(new PairwiseSimilarity3D()).generate(1, mol(BIG_ANALOG), true, false);
        Similarity3D all = similarityFor(BIG, true, 1000);
        similarityBehindCheck(all, target.cloneMolecule());
        double[] every = storedHistograms(all);
        assertTrue(every.length > 8, "matchings " + every.length);

        Similarity3D fast = similarityFor(BIG, true, 4);
        double histogram = similarityBehindCheck(fast, target.cloneMolecule());
        assertArrayEquals(Arrays.copyOfRange(every, every.length - 4, every.length), storedHistograms(fast), 1e-9);
        assertEquals(every[every.length - 1], histogram, 1e-9);
        assertEquals(histogram, fast.getBestHistogram(), 1e-9);
    }

    @Test
    void noSurvivingMatchFallsBackToShapeAlignment() throws Exception {
        Similarity3D sim = similarityFor("CC(=O)Nc1ccc(O)cc1", false, 4);
        Molecule target = mol("OCCCCCCCCCCCCO");
        // a rigid target, as with setTargetRigidForced(true)
        AlignmentMolecule rigid = factory(new PairwiseSimilarity3D()).generate(1, target, true, false);
        assertEquals(-1.0, similarityBehindCheck(sim, rigid));
        assertEquals(target.getAtomCount(), sim.getAlignedTarget().getAtomCount());

        // a target without distance ranges takes the same fallback at once
        sim = similarityFor("CC(=O)Nc1ccc(O)cc1", false, 4);
        AlignmentMoleculeFactory noRanges = factory(new PairwiseSimilarity3D());
        noRanges.setGenerateDistanceRanges(false);
        assertEquals(-1.0, similarityBehindCheck(sim, noRanges.generate(1, mol("CCOc1ccc(NC(C)=O)cc1"), true, false)));
        Molecule aligned = sim.getAlignedTarget();
        double tanimoto = sim.getBestTanimoto();
        assertTrue(tanimoto > 0.5 && tanimoto < 1, "tanimoto " + tanimoto);
        // the fragments hold the aligned pose, not the input
        Molecule fragments = sim.getAlignedMoleculesAsFragments();
        MolAtom last = fragments.getAtom(fragments.getAtomCount() - 1);
        MolAtom alignedLast = aligned.getAtom(aligned.getAtomCount() - 1);
        assertEquals(0, Math.abs(last.getX() - alignedLast.getX()) + Math.abs(last.getY() - alignedLast.getY())
                + Math.abs(last.getZ() - alignedLast.getZ()), 1e-6);
    }

    /** PairwiseSimilarity3D.similarity(AlignmentMolecule) with a forced rigid target, behind the check. */
    @Test
    void forcedRigidFlexibleTargetKeepsItsShape() throws Exception {
        Molecule input = moved(mol(OTHER));
        PairwiseSimilarity3D ps = new PairwiseSimilarity3D();
        ps.setTargetRigidForced(true);
        AlignmentMolecule mol = target(input).cloneMolecule();
        mol.setMolID(1);
        mol.initVariables(true);
        assertTrue(mol instanceof FlexibleMolecule);
        mol.getStatus().setStatus(64);
        Similarity3D sim = similarityFor(QUERY, false, 4);
        similarityBehindCheck(sim, mol);

        Molecule aligned = sim.getAlignedTarget();
        double bent = 0;
        for (int i = 0; i < input.getAtomCount(); i++) {
            for (int j = i + 1; j < input.getAtomCount(); j++) {
                bent = Math.max(bent, Math.abs(dist(input, i, j) - dist(aligned, i, j)));
            }
        }
        assertEquals(0, bent, 1e-3);
    }

    @Test
    void histogramTanimotoCountsBinsOutsideTheOverlap() {
        AtomicHistogram a = new AtomicHistogram(9, new int[] {1, 2, 3}, 0.3, 2);
        AtomicHistogram b = new AtomicHistogram(9, new int[] {2, 2, 2, 2}, 0.3, 3);
        // bins 2..6: minima 0+2+2+0+0 = 4, maxima 1+2+3+2+2 = 10
        assertEquals(0.4, a.tanimoto(b), 1e-12);
        assertEquals(0.4, b.tanimoto(a), 1e-12);
        assertEquals(1.0, a.tanimoto(a), 1e-12);
        assertEquals(0.0, a.tanimoto(new AtomicHistogram(9, new int[] {5}, 0.3, 9)));
    }

    @Test
    void copyFromBytesKeepsFlexibleEnergyTerms() throws Exception {
        Molecule m = mol("OC1CCC(CC1)CCN");
        m.hydrogenize(true);
        m.clean(3, null);
        // all atom pairs take part in the proximity term here, not only the selected ones
        FlexibleMolecule original = (FlexibleMolecule) new AlignmentMoleculeFactory().generate(0, m, false, true);
        FlexibleMolecule copy = (FlexibleMolecule) AlignmentMolecule.create(original.toData());
        copy.initVariables(true);
        original.randomizeDihedrals(new Random(1));
        copy.randomizeDihedrals(new Random(1));
        original.update();
        copy.update();
        assertTrue(original.functionValue() > 0);
        assertEquals(original.functionValue(), copy.functionValue(), 1e-9);
    }
}
