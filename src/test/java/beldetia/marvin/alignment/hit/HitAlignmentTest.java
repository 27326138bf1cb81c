package beldetia.marvin.alignment.hit;

import static beldetia.marvin.alignment.Reflect.call;
import static beldetia.marvin.alignment.RigidFitTest.fit;
import static beldetia.marvin.alignment.Reflect.get;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.Test;

import beldetia.core.util.BondTable;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.marvin.alignment.AlignRigidEasy;
import beldetia.marvin.alignment.AlignmentException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * HitAlignment: the map checks run before the aligner's licence check and are called through
 * align(map, hit); the work after it by calling alignPair's steps in its order.
 */
class HitAlignmentTest {

    private static double[] xyz(MolAtom a) {
        return new double[] {a.getX(), a.getY(), a.getZ()};
    }

    /** Query fragments N0 C1 C2 C3 O4 and C5 C6. */
    private static Molecule query3D() throws Exception {
        Molecule q = MolImporter.importMol("NC(C)CO.CC");
        q.clean(3, null);
        return q;
    }

    /**
     * Target fragments Cl0 C1 and O2 C3 C4 C5 N6; the second one a turned and shifted copy of the
     * query's first fragment.
     */
    private static Molecule target3D(Molecule query, int[] map) throws Exception {
        Molecule t = MolImporter.importMol("ClC.OCC(C)N");
        t.getAtom(0).setXYZ(20, 0, 0);
        t.getAtom(1).setXYZ(21.8, 0, 0);
        for (int i = 0; i < 5; i++) {
            MolAtom a = query.getAtom(i);
            // turned 90 degrees about z, then shifted
            t.getAtom(map[i]).setXYZ(-a.getY() + 5, a.getX() - 1, a.getZ() + 2);
        }
        t.setDim(3);
        return t;
    }

    private static final int[] MAP = {6, 4, 5, 3, 2, -1, -1};

    @Test
    void mapIsCheckedBeforeTheAlignment() throws Exception {
        Molecule query = query3D();
        HitAlignment h = new HitAlignment(query);
        Molecule target = target3D(query, MAP);
        // wrong length, index beyond the target, a query fragment spread over two target fragments
        assertThrows(InconsistentMapException.class, () -> h.align(new int[] {6, 4, 5}, target));
        assertThrows(InconsistentMapException.class, () -> h.align(new int[] {6, 4, 5, 3, 7, -1, -1}, target));
        assertThrows(InconsistentMapException.class, () -> h.align(new int[] {6, 4, 5, 3, 0, -1, -1}, target));
        Molecule flat = MolImporter.importMol("ClC.OCC(C)N");
        flat.clean(2, null);
        assertThrows(AlignmentException.class, () -> h.align(MAP, flat));
        // a consistent map gets through to the aligner, which is refused
        assertThrows(LicenseException.class, () -> h.align(MAP, target));
    }

    /**
     * The larger query fragment is paired with the target fragment both match; its fit moves
     * only that target fragment, onto the query.
     */
    @Test
    void matchedTargetFragmentIsLaidOnTheQuery() throws Exception {
        Molecule query = query3D();
        Molecule target = target3D(query, MAP);
        HitAlignment h = new HitAlignment(query);
        // the small query fragment C5 C6 also points into the O..N fragment
        int[] map = {6, 4, 5, 3, 2, 3, 4};
        call(null, HitAlignment.class, "getDim", target);
        List<Fragment> targetFragments = Fragment.findFrags(target);
        Collection<FragmentPair> pairs = call(h, HitAlignment.class, "matchFragments", targetFragments, map);
        assertEquals(1, pairs.size());
        FragmentPair pair = pairs.iterator().next();
        assertEquals(5, pair.getQuery().getAtomCount());
        assertSame(targetFragments.get(1), pair.getTarget());

        AlignRigidEasy aligner = get(h, "aligner");
        aligner.setReference(pair.getQuery().getCoords());
        aligner.setRotatable(pair.getTarget().getCoords());
        fit(aligner, pair.toLocalIndexPairs(map));
        pair.getTarget().updateCoords(aligner.getRotatedCoordinates());

        assertEquals(0, aligner.rmsd(), 1e-6);
        for (int i = 0; i < 5; i++) {
            assertArrayEquals(xyz(query.getAtom(i)), xyz(target.getAtom(map[i])), 1e-6);
        }
        assertArrayEquals(new double[] {20, 0, 0}, xyz(target.getAtom(0)), 0);
    }

    /**
     * A 2D target drawn mirrored is laid on by turning it over: it stays in the plane, the
     * normal of the remembered atom triple changes sign, and each wedge of the fragment flips.
     */
    @Test
    void mirrored2DTargetHasItsWedgesFlipped() throws Exception {
        Molecule query = MolImporter.importMol("C[C@H](N)C(=O)O");
        query.clean(2, null);
        Molecule target = query.cloneMolecule();
        for (int i = 0; i < target.getAtomCount(); i++) {
            MolAtom a = target.getAtom(i);
            a.setXYZ(-a.getX() + 4, a.getY() + 1, 0);
        }
        target.getBond(0).setFlags(MolBond.STEREO1_UP, MolBond.STEREO1_MASK);
        int[] map = {0, 1, 2, 3, 4, 5};
        HitAlignment h = new HitAlignment(query);
        Class<?> c = HitAlignment.class;
        assertEquals(2, (int) call(null, c, "getDim", target));
        FragmentPair pair = ((Collection<FragmentPair>) call(h, c, "matchFragments", Fragment.findFrags(target), map))
                .iterator().next();
        Fragment t = pair.getTarget();

        AlignRigidEasy aligner = get(h, "aligner");
        aligner.setReference(pair.getQuery().getCoords());
        double[][] td = t.getCoords();
        aligner.setRotatable(td);
        Object normQ = call(null, c, "normalOfMolecule", (Object) td);
        fit(aligner, pair.toLocalIndexPairs(map));
        double[][] td2 = aligner.getRotatedCoordinates();
        t.updateCoords(td2);
        for (double[] p : td2) {
            assertEquals(0, p[2], 1e-4);
        }
        Object normT = call(null, c, "normalOfAtoms", td2, get(normQ, "ao"), get(normQ, "a1"), get(normQ, "a2"));
        assertTrue((double) get(normQ, "z") * (double) get(normT, "z") < 0);
        BondTable bondTable = target.getBondTable();
        for (int i = 0; i < t.getAtomCount() - 1; i++) {
            for (int j = i + 1; j < t.getAtomCount(); j++) {
                int connect = bondTable.getBondIndex(t.get(i).getIndexInWhole(), t.get(j).getIndexInWhole());
                if (connect != -1) {
                    call(null, c, "flipWedge", target.getBond(connect));
                }
            }
        }
        assertEquals(MolBond.STEREO1_DOWN, target.getBond(0).getFlags() & MolBond.STEREO1_MASK);
        assertEquals(0, aligner.rmsd(), 1e-6);
    }
}
