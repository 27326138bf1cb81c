package beldetia.marvin.alignment;

import static beldetia.marvin.alignment.Reflect.call;
import static beldetia.marvin.alignment.Reflect.get;
import static beldetia.marvin.alignment.Reflect.set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.BitSet;
import java.util.Random;

import org.junit.jupiter.api.Test;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.marvin.alignment.AlignmentProperties.OrientationType;
import beldetia.marvin.alignment.VolumeOverlap.MODE;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class AlignmentTest {

    /** The steps Alignment.align() runs after its licence check, in the same order. */
    public static void alignBehindCheck(Alignment a) throws Exception {
        set(a, "bestStatus", null);
        set(a, "progressStep", 0);
        assertTrue(a.molecules.size() >= 2);
        OrientationType orientationType = a.getOrientationType();
        assertTrue(orientationType != OrientationType.MCS && a.getNodeType().isGaussLike());
        int movable = 0;
        for (AlignmentMolecule am : a.molecules) {
            if (am.isEnableTranslateAndRotate()) {
                ++movable;
            }
        }
        assertTrue(movable > 0);
        assertTrue(orientationType == OrientationType.ALIGN_AS_IS || a.molecules.size() - movable <= 1);
        if ((int) get(a, "conformerCount") == -1) {
            set(a, "conformerCount", a.getConformerCount());
        }
        a.initFunction();
        if (orientationType == OrientationType.ALIGN_AS_IS) {
            call(a, Alignment.class, "runAlignmentPass");
        } else {
            assertEquals(2, a.molecules.size(), "this driver follows the two-molecule branch");
            Orientation orient = call(a, Alignment.class, "createOrientation", a.getMolecule(0), a.getMolecule(1));
            int conformerCount = (int) get(a, "conformerCount");
            for (int conf = 0; conf < conformerCount; ++conf) {
                orient.saveCoordinates();
                while (orient.nextOrientation()) {
                    call(a, Alignment.class, "addConstraints", orient);
                    call(a, Alignment.class, "runAlignmentPass");
                    call(a, Alignment.class, "removeConstraints", orient);
                }
                orient.reset();
                if (!orient.randomize()) {
                    break;
                }
            }
        }
        Status best = get(a, "bestStatus");
        assertNotNull(best, "no pass produced a status");
        for (int i = 0; i < a.molecules.size(); i++) {
            AlignmentMolecule am = a.getMolecule(i);
            am.setCrds(best.getStatusMol(i).getAlignedCrd());
            call(a, Alignment.class, "prepareMolecule", am);
        }
        AlignmentAccuracyMode accuracyMode = get(a, "accuracyMode");
        if (accuracyMode != AlignmentAccuracyMode.FAST && (boolean) get(a, "useSelectedFlex")) {
            call(a, Alignment.class, "runStage", "ATOMIC/FLEX", 0.1, false, 2.0, 100, MODE.ATOMIC, false);
            set(a, "bestStatus", a.function.getStatusOpt().clone());
            call(a, Alignment.class, "saveBestCoordinates");
        }
        if (accuracyMode == AlignmentAccuracyMode.ACCURATE) {
            call(a, Alignment.class, "runStage", "FULL/FLEX", 0.1, false, 2.0, 100, MODE.FULL, false);
            set(a, "bestStatus", a.function.getStatusOpt().clone());
            call(a, Alignment.class, "saveBestCoordinates");
        }
        a.setProgressComplete();
    }

    private static Molecule mol3d(String smiles) throws Exception {
        Molecule m = MolImporter.importMol(smiles);
        m.hydrogenize(true);
        m.clean(3, null);
        return m;
    }

    /** A copy of m shifted and turned about the z axis. */
    private static Molecule movedAndTurned(Molecule m, double angle, double dx, double dy, double dz) {
        Molecule c = m.cloneMolecule();
        double cos = Math.cos(angle), sin = Math.sin(angle);
        for (int i = 0; i < c.getAtomCount(); i++) {
            MolAtom at = c.getAtom(i);
            double x = at.getX(), y = at.getY();
            at.setXYZ(cos * x - sin * y + dx, sin * x + cos * y + dy, at.getZ() + dz);
        }
        return c;
    }

    /** Root mean square distance of same-index atoms. */
    private static double atomRmsd(Molecule m1, Molecule m2) {
        assertEquals(m1.getAtomCount(), m2.getAtomCount());
        double sum = 0;
        for (int i = 0; i < m1.getAtomCount(); i++) {
            sum += MolGeom.getDistSq(crd(m1.getAtom(i)), crd(m2.getAtom(i)));
        }
        return Math.sqrt(sum / m1.getAtomCount());
    }

    private static double[] crd(MolAtom a) {
        return new double[] {a.getX(), a.getY(), a.getZ()};
    }

    /** Acetaminophen ether acid: a ring, substituents, five heteroatoms (enough for the selected stages). */
    private static final String DRUG = "CC(=O)Nc1ccc(OCC(=O)O)cc1";

    @Test
    void alignIsRefusedWithoutLicence() throws Exception {
        Molecule m = MolImporter.importMol("c1ccccc1O");
        Alignment a = new Alignment();
        a.addMolecule(m, false, false);
        a.addMolecule(m, false, true);
        assertThrows(LicenseException.class, a::align);
    }

    @Test
    void movedCopyComesBackOverlaid() throws Exception {
        Molecule m = mol3d(DRUG);
        Molecule moved = movedAndTurned(m, 1.2, 3, -2, 1.5);
        for (int atom : new int[] {1, 4, 7, 10}) {
            m.getAtom(atom).setAtomMap(atom + 1);
            moved.getAtom(atom).setAtomMap(atom + 1);
        }
        Alignment a = new Alignment();
        a.addMolecule(m, false, false);
        a.addMolecule(moved, false, true);
        a.addConstraintsFromUserMappedAtoms();
        assertEquals(4, a.constraints.size());
        assertTrue(a.getRmsd() > 1);

        alignBehindCheck(a);

        assertTrue((boolean) get(a, "useSelectedFlex"), "selected stages ran");
        assertEquals(4, a.constraints.size());
        assertEquals(0, a.getRmsd(), 1e-3);
        assertEquals(0, atomRmsd(a.getMoleculeWithAlignedCoordinates(0), a.getMoleculeWithAlignedCoordinates(1)), 1e-3);
        assertEquals(1, a.tanimoto(), 1e-3);
        assertTrue(a.getVolumeScore() < 0);
        assertEquals(2 * m.getAtomCount(), a.getAlignedMoleculesAsFragments().getAtomCount());
    }

    @Test
    void flexibleCopyScoresAboveDifferentMolecule() throws Exception {
        Molecule m = mol3d(DRUG);
        Alignment copy = new Alignment();
        copy.setMode(AlignmentAccuracyMode.ACCURATE);
        copy.setFlexibleRingSize(8); // with ring-centre nodes
        copy.addMolecule(m, true, false);
        copy.addMolecule(movedAndTurned(m, -2, 1, 4, -1), true, true);
        assertTrue(copy.getMolecule(1) instanceof FlexibleMolecule);
        alignBehindCheck(copy);
        double copyTanimoto = copy.tanimoto();
        assertEquals(1, copyTanimoto, 1e-3);

        Alignment other = new Alignment();
        other.setMode(AlignmentAccuracyMode.ACCURATE);
        other.addMolecule(m, false, false);
        other.addMolecule(mol3d("OC(=O)c1ccccc1OC(C)=O"), false, true);
        alignBehindCheck(other);
        double otherTanimoto = other.tanimoto();
        assertTrue(otherTanimoto > 0.2 && otherTanimoto < 0.9, "tanimoto " + otherTanimoto);
    }

    /** PairedAlignShape.calculate(): PairwiseAlignment.similarity's steps around align(), then the result. */
    @Test
    void pairedAlignShapeGivesOverlaidResult() throws Exception {
        Molecule m = mol3d(DRUG);
        PairedAlignShape shape = new PairedAlignShape(m, movedAndTurned(m, 0.8, -2, 1, 3), false, false,
                AlignmentAccuracyMode.NORMAL);
        PairwiseAlignment aligner = get(shape, "aligner");
        AlignmentMolecule target = get(shape, "targetMolecule");
        Alignment alignment = get(aligner, "alignment");
        target.setMolID(1);
        target.initVariables(true);
        target.createDofIterator();
        assertEquals(1, alignment.molecules.size());
        alignment.addAlignmentMolecule(target);
        alignBehindCheck(alignment);
        double score = alignment.getVolumeScore();
        ShapeAlignmentResult result = new ShapeAlignmentResult(aligner.getAlignedQuery(), aligner.getAlignedTarget(),
                score, aligner.getShapeTanimoto());

        assertEquals(1, result.getShapeTanimoto(), 1e-3);
        assertTrue(result.getVolumeIntersection() < 0);
        assertEquals(0, atomRmsd(result.getMolecule1Aligned(), result.getMolecule2Aligned()), 1e-3);
        assertEquals(0, atomRmsd(m, result.getMolecule1Aligned()), 1e-9, "the query stays in place");

        // flipQuery: a flexible, movable query
        PairedAlignShape flipped = new PairedAlignShape(m, m, true, false, AlignmentAccuracyMode.NORMAL);
        AlignmentMolecule query = ((Alignment) get(get(flipped, "aligner"), "alignment")).getMolecule(0);
        assertTrue(!query.isRigid() && query.isEnableTranslateAndRotate());
    }

    @Test
    void mapNumberErrors() throws Exception {
        Molecule m = MolImporter.importMol("CC(=O)Nc1ccc(O)cc1");
        Molecule duplicate = m.cloneMolecule();
        duplicate.getAtom(1).setAtomMap(5);
        duplicate.getAtom(4).setAtomMap(5);
        Alignment a = new Alignment();
        a.addMolecule(m, false, false);
        a.addMolecule(duplicate, false, true);
        AlignmentException e = assertThrows(AlignmentException.class, a::addConstraintsFromUserMappedAtoms);
        assertTrue(e.getMessage().contains("same atom mapping"), e.getMessage());

        Molecule lonely = m.cloneMolecule();
        lonely.getAtom(1).setAtomMap(3);
        Molecule partner = m.cloneMolecule();
        partner.getAtom(1).setAtomMap(4);
        Alignment b = new Alignment();
        b.addMolecule(lonely, false, false);
        b.addMolecule(partner, false, true);
        e = assertThrows(AlignmentException.class, b::addConstraintsFromUserMappedAtoms);
        assertTrue(e.getMessage().endsWith("map id: 3"), e.getMessage());
        assertTrue(b.constraints.isEmpty());
    }

    @Test
    void randomizeRotatableDihedralsTurnsBondsButKeepsLengths() throws Exception {
        Molecule m = mol3d(DRUG);
        Molecule r = Alignment.randomizeRotatableDihedrals(m, new Random(7));
        double[][] c0 = MolGeom.getCoordniates(m);
        double[][] c1 = MolGeom.getCoordniates(r);
        int[][] ctab = m.getCtab();
        double maxTurn = 0;
        for (int b = 0; b < ctab.length; b++) {
            for (int c : ctab[b]) {
                assertEquals(Math.sqrt(MolGeom.getDistSq(c0[b], c0[c])), Math.sqrt(MolGeom.getDistSq(c1[b], c1[c])), 1e-9);
                for (int a : ctab[b]) {
                    for (int d : ctab[c]) {
                        if (a != c && d != b && a != d) {
                            maxTurn = Math.max(maxTurn, Math.abs(MolGeom.dihedralDifference(
                                    MolGeom.getDihedral(a, b, c, d, c0, false), MolGeom.getDihedral(a, b, c, d, c1, false))));
                        }
                    }
                }
            }
        }
        assertTrue(Math.toDegrees(maxTurn) > 30, "largest dihedral change " + Math.toDegrees(maxTurn));

        Molecule rigid = mol3d("c1ccc2ccccc2c1");
        assertSame(rigid, Alignment.randomizeRotatableDihedrals(rigid, new Random(7)));
    }

    /**
     * The full-mode overlap an alignment pass minimizes: with every same-type weight 0.5 it is
     * half the unweighted one, also after a gradient step.
     */
    @Test
    void fullOverlapWithUserWeightsIsWeightedOnce() throws Exception {
        Molecule m = mol3d(DRUG);
        Molecule moved = movedAndTurned(m, 0.3, 0.5, -0.2, 0.1);
        double[] values = new double[2];
        for (int w = 0; w < 2; w++) {
            Alignment a = new Alignment();
            a.addMolecule(m, false, false);
            a.addMolecule(moved, false, true);
            for (int t : w == 0 ? new int[0] : ((NodeSum) a.getMolecule(0).nodes).getDifferentTypes()) {
                a.getNodeColor().addWeight(t, t, 0.5);
            }
            a.initFunction();
            FunctionMoreMols f = (FunctionMoreMols) a.function;
            f.setMode(MODE.FULL);
            f.updateModel();
            f.getFunctionGradient();
            values[w] = f.getFunctionValue();
        }
        assertEquals(0.5 * values[0], values[1], 1e-9 * Math.abs(values[0]));
    }

    /** align()'s dry run for more than two molecules counts a pass for every orientation combination. */
    @Test
    void threeMoleculesTryEveryOrientationCombination() throws Exception {
        Molecule m = mol3d(DRUG);
        Alignment a = new Alignment();
        a.setOrientationType(OrientationType.SIMPLE);
        a.addMolecule(m, false, false);
        a.addMolecule(movedAndTurned(m, 1.2, 3, -2, 1.5), false, true);
        a.addMolecule(movedAndTurned(m, -0.7, -1, 2, 4), false, true);
        a.initFunction();
        set(a, "orientationCount", 0);
        set(a, "optimizing", false);
        Orientation[] orient = new Orientation[2];
        call(a, Alignment.class, "initOrientations", orient, 0);
        assertEquals(2 * 2, (int) get(a, "orientationCount"));
    }

    /** After an alignment in MCS mode, new molecules are scored on their own coordinates. */
    @Test
    void newMoleculesAfterMcsAlignmentAreScoredAnew() throws Exception {
        Molecule m = mol3d(DRUG);
        Molecule other = mol3d("OC(=O)c1ccccc1OC(C)=O");
        Alignment a = new Alignment(AlignmentProperties.GAUSS_FAST_EXTENDED_ATOMTYPE_MCS);
        a.addMolecule(m, false, false);
        a.addMolecule(other, false, true);
        // what align()'s MCS branch keeps after its licence check
        set(a, "mmpResult", new MMPAlignmentResult(m, other, -20, 0.4, 0.8));
        assertEquals(0.4, a.tanimoto());

        a.removeAllMolecules();
        a.setOrientationType(OrientationType.ALL_PERM);
        a.addMolecule(m, false, false);
        a.addMolecule(m, false, true);
        assertEquals(1, a.tanimoto(), 1e-3);
    }

    @Test
    void pharmacophoreModelOverlapsTheLonePairsItAdds() throws Exception {
        // no explicit hydrogens: the carbon hydrogens added below the lone pairs are dropped again
        Molecule m = MolImporter.importMol("CCO");
        m.clean(3, null);
        Alignment a = new Alignment(AlignmentProperties.GAUSS_FAST_PHARMACOPHORE);
        a.addMolecule(m, false, true);
        AlignmentMolecule am = a.getMolecule(0);
        BitSet inCorrections = new BitSet();
        for (ShapeElement e : am.getNodes()) {
            if (e instanceof ShapeElementCorrection) {
                inCorrections.or(e.markAtoms(new BitSet()));
            }
        }
        Molecule std = am.getOrCreateStandardized().getStandardized();
        int lonePairs = 0;
        for (int i = 0; i < std.getAtomCount(); i++) {
            if (std.getAtom(i).getAtno() == 130) {
                assertTrue(inCorrections.get(i), "lone pair " + i);
                lonePairs++;
            }
        }
        assertEquals(2, lonePairs);
    }
}
