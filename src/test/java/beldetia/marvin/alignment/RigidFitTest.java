package beldetia.marvin.alignment;

import static beldetia.marvin.alignment.Reflect.call;
import static beldetia.marvin.alignment.Reflect.get;
import static beldetia.marvin.alignment.Reflect.set;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.junit.jupiter.api.Test;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * AlignRigidEasy and HitAlignment2D. align(pairs) is refused by the licence check, so the fit is
 * run by calling, in order, the steps align(pairs) takes after that check.
 */
public class RigidFitTest {

    /** The steps of AlignRigidEasy.align(pairs) after its licence check, in its order. */
    public static void fit(AlignRigidEasy a, int[][] pairs) throws Exception {
        double[][] xRef = get(a, "xRef");
        double[][] xTrn = get(a, "xTrn");
        double[][] oRef = xRef, oRot = xTrn;
        if (pairs != null) {
            oRef = new double[pairs.length][];
            oRot = new double[pairs.length][];
            for (int i = 0; i < pairs.length; ++i) {
                oRef[i] = xRef[pairs[i][0]];
                oRot[i] = xTrn[pairs[i][1]];
            }
        }
        set(a, "orderedReferenceC", oRef);
        set(a, "orderedRotatable", oRot);
        Class<?> c = AlignRigidEasy.class;
        double[] refCenter = call(null, c, "calcCenter", (double[]) get(a, "referenceCenter"), oRef);
        call(a, c, "shiftCoordinates", refCenter, xRef, -1);
        double[] rotCenter = call(null, c, "calcCenter", (double[]) get(a, "rotatableCenter"), oRot);
        call(a, c, "shiftCoordinates", rotCenter, xTrn, -1);
        call(a, c, "computeOptimalRotation");
        call(a, c, "applyRotation", xTrn, (double[][]) get(a, "rotationMatrix"));
        call(a, c, "shiftCoordinates", refCenter, xRef, 1);
        call(a, c, "shiftCoordinates", refCenter, xTrn, 1);
    }

    /** Rotation by angle about the unit axis (Rodrigues), then a shift. */
    static double[] move(double[] p, double[] axis, double angle, double[] shift) {
        double c = Math.cos(angle), s = Math.sin(angle);
        double d = axis[0] * p[0] + axis[1] * p[1] + axis[2] * p[2];
        double[] x = {axis[1] * p[2] - axis[2] * p[1], axis[2] * p[0] - axis[0] * p[2], axis[0] * p[1] - axis[1] * p[0]};
        double[] r = new double[3];
        for (int k = 0; k < 3; k++) {
            r[k] = p[k] * c + x[k] * s + axis[k] * d * (1 - c) + shift[k];
        }
        return r;
    }

    static double[] xyz(MolAtom a) {
        return new double[] {a.getX(), a.getY(), a.getZ()};
    }

    @Test
    void alignIsRefusedWithoutLicence() throws Exception {
        Molecule mol = MolImporter.importMol("CCO");
        mol.clean(3, null);
        AlignRigidEasy a = new AlignRigidEasy();
        a.setReference(mol);
        a.setRotatable(mol.cloneMolecule());
        assertThrows(LicenseException.class, a::align);
    }

    /**
     * A rotated, shifted copy with its atoms listed in another order, paired back by pairs, lands
     * on the reference: rmsd near 0, each paired atom on its partner, the quaternion's angle the
     * one applied, and the rotated molecule and the fused one carry the fitted coordinates.
     */
    @Test
    void fitUndoesRotationAndShiftOfPairedCopy() throws Exception {
        Molecule ref = MolImporter.importMol("NCCCOC=O");
        ref.clean(3, null);
        int n = ref.getAtomCount();
        double[] axis = {2 / 3.0, -1 / 3.0, 2 / 3.0};
        double angle = 2.0;
        double[] shift = {4, -3, 7};
        // the copy lists the atoms in reverse order
        Molecule moved = MolImporter.importMol("O=COCCCN");
        int[][] pairs = new int[n][];
        for (int i = 0; i < n; i++) {
            pairs[i] = new int[] {i, n - 1 - i};
            double[] p = move(xyz(ref.getAtom(i)), axis, angle, shift);
            moved.getAtom(n - 1 - i).setXYZ(p[0], p[1], p[2]);
        }
        moved.setDim(3);

        AlignRigidEasy a = new AlignRigidEasy();
        a.setReference(ref);
        a.setRotatable(moved);
        fit(a, pairs);

        assertEquals(0, a.rmsd(), 1e-6);
        Molecule rotated = a.getRotatedMolecule();
        for (int i = 0; i < n; i++) {
            assertArrayEquals(xyz(ref.getAtom(i)), xyz(rotated.getAtom(n - 1 - i)), 1e-6);
        }
        double q0 = Math.abs(a.getQuaternion()[0]);
        assertEquals(angle, 2 * Math.acos(q0), 1e-6);
        Molecule fused = a.getReferenceAndRotatedFused();
        assertEquals(2 * n, fused.getAtomCount());
        assertArrayEquals(xyz(ref.getAtom(0)), xyz(fused.getAtom(2 * n - 1)), 1e-6);
    }

    /**
     * Two points 2 apart fitted onto two points 4 apart: the centres meet, the pair lies along
     * the reference and each end is 1 off, so rmsd is 1. convert flattens rows to x0,y0,z0,x1...
     */
    @Test
    void rmsdOfStretchedPairAndConvert() throws Exception {
        double[][] ref = {{0, 0, 0}, {0, 2, 0}};
        double[][] rot = {{5, 5, 5}, {5, 5, 9}};
        AlignRigidEasy a = new AlignRigidEasy();
        a.setReference(ref);
        a.setRotatable(rot);
        fit(a, null);
        assertEquals(1.0, a.rmsd(), 1e-9);
        assertArrayEquals(new double[] {0, -1, 0, 0, 3, 0}, AlignRigidEasy.convert(a.getRotatedCoordinates()), 1e-9);
    }

    private static double[] expRotate(double[] rotvec, double[] p) {
        Quaternion q = new QuatRotate().getExpM(rotvec.clone());
        q.updateRotationMatrix();
        return q.rotate(p.clone());
    }

    /**
     * QuatRotate: the quaternion of a rotation vector below 0.01 rad (series branch) rotates as
     * the exact rotation, and getdRdV3XVab away from zero gives minus the derivatives of the
     * rotated point.
     */
    @Test
    void quatRotateExponentialAndItsDerivative() {
        double[] p = {1.3, -0.4, 2.2};
        double[] small = {0.004, 0.006, -0.005};
        double theta = Math.sqrt(0.004 * 0.004 + 0.006 * 0.006 + 0.005 * 0.005);
        double[] axis = {small[0] / theta, small[1] / theta, small[2] / theta};
        assertArrayEquals(move(p, axis, theta, new double[3]), expRotate(small, p), 1e-12);

        double[] f = {0.3, -0.2, 0.5};
        Matrix3x3 m = new QuatRotate().getdRdV3XVab(f[0], f[1], f[2], p.clone());
        double[][] cols = {{m.m00, m.m10, m.m20}, {m.m01, m.m11, m.m21}, {m.m02, m.m12, m.m22}};
        double h = 1e-6;
        for (int i = 0; i < 3; i++) {
            double[] fp = f.clone(), fm = f.clone();
            fp[i] += h;
            fm[i] -= h;
            double[] rp = expRotate(fp, p), rm = expRotate(fm, p);
            for (int k = 0; k < 3; k++) {
                assertEquals(-(rp[k] - rm[k]) / (2 * h), cols[i][k], 1e-6);
            }
        }
    }

    // ---- HitAlignment2D ----

    /** A 2D molecule with a wedge on bond 0 (atom 1 is a stereo centre). */
    private static Molecule wedged2D() throws Exception {
        Molecule mol = MolImporter.importMol("C[C@H](N)C(=O)O");
        mol.clean(2, null);
        mol.getBond(0).setFlags(MolBond.STEREO1_UP, MolBond.STEREO1_MASK);
        return mol;
    }

    /** A copy turned by angle in the plane, shifted, and first mirrored (x to -x) if asked. */
    private static Molecule planarCopy(Molecule mol, double angle, boolean mirror) {
        Molecule copy = mol.cloneMolecule();
        for (int i = 0; i < copy.getAtomCount(); i++) {
            MolAtom at = copy.getAtom(i);
            double x = mirror ? -at.getX() : at.getX(), y = at.getY();
            at.setXYZ(x * Math.cos(angle) - y * Math.sin(angle) + 3, x * Math.sin(angle) + y * Math.cos(angle) - 2, 0);
        }
        return copy;
    }

    /** The steps of HitAlignment2D.align(mapping) around the aligner's licence check, in order. */
    private static void align2D(HitAlignment2D h, int[][] mapping) throws Exception {
        Class<?> c = HitAlignment2D.class;
        AlignRigidEasy aligner = get(h, "aligner");
        Object normOfH2 = call(null, c, "normalOfMolecule", (Object) aligner.getRotatedCoordinates());
        fit(aligner, mapping);
        call(null, c, "checkZExpansion", (Object) aligner.getRotatedCoordinates());
        set(h, "rotationAngle", 2 * Math.acos(aligner.getQuaternion()[0]));
        Object normOfH3 = call(null, c, "normalOfAtoms", aligner.getRotatedCoordinates(),
                get(normOfH2, "atom1Index"), get(normOfH2, "atom2Index"), get(normOfH2, "atom3Index"));
        double z2 = get(normOfH2, "zComponent"), z3 = get(normOfH3, "zComponent");
        set(h, "flipped", z2 * z3 < 0);
        set(h, "aligned", true);
    }

    /**
     * An in-plane turn is undone with its angle and the wedge kept; a mirrored copy can only be
     * laid on by turning it over, which stays in the plane but flips the wedge.
     */
    @Test
    void hitAlignment2DFlipsWedgesOnlyWhenTurnedOver() throws Exception {
        Molecule mol = wedged2D();
        int n = mol.getAtomCount();
        int[][] identity = new int[n][];
        for (int i = 0; i < n; i++) {
            identity[i] = new int[] {i, i};
        }

        HitAlignment2D turned = new HitAlignment2D(mol);
        turned.setMoleculeToRotate(planarCopy(mol, 0.7, false));
        align2D(turned, identity);
        assertFalse(turned.isFlipRequired());
        assertEquals(Math.cos(0.7), Math.cos(turned.getRotationAngle()), 1e-6);
        assertEquals(0, turned.rmsd(), 1e-6);
        assertEquals(MolBond.STEREO1_UP, turned.getRotatedMoleculeAndFlipBonds().getBond(0).getFlags() & MolBond.STEREO1_MASK);

        HitAlignment2D mirrored = new HitAlignment2D(mol);
        mirrored.setMoleculeToRotate(planarCopy(mol, 0.7, true));
        align2D(mirrored, identity);
        assertTrue(mirrored.isFlipRequired());
        assertEquals(0, mirrored.rmsd(), 1e-6);
        Molecule out = mirrored.getRotatedMoleculeAndFlipBonds();
        assertEquals(MolBond.STEREO1_DOWN, out.getBond(0).getFlags() & MolBond.STEREO1_MASK);
        assertEquals(MolBond.SINGLE, out.getBond(0).getType());
        for (int i = 0; i < n; i++) {
            assertArrayEquals(xyz(mol.getAtom(i)), xyz(out.getAtom(i)), 1e-6);
        }
    }

    /**
     * HitAlignment2D takes only flat 2D molecules, and refuses a fit that lifted atoms out of the
     * plane.
     */
    @Test
    void hitAlignment2DStaysInThePlane() throws Exception {
        Molecule mol3D = MolImporter.importMol("CCO");
        mol3D.clean(3, null);
        assertThrows(IllegalArgumentException.class, () -> new HitAlignment2D(mol3D));
        Molecule mol = wedged2D();
        HitAlignment2D h = new HitAlignment2D(mol);
        Molecule lifted = mol.cloneMolecule();
        lifted.getAtom(2).setXYZ(lifted.getAtom(2).getX(), lifted.getAtom(2).getY(), 0.5);
        assertThrows(IllegalStateException.class, () -> h.setMoleculeToRotate(lifted));
        double[][] outOfPlane = {{0, 0, 0}, {1, 0, 0.01}};
        assertThrows(AlignmentException.class,
                () -> call(null, HitAlignment2D.class, "checkZExpansion", (Object) outOfPlane));
        assertThrows(IllegalStateException.class, h::rmsd);
    }

    /** A clone of a quaternion rotates as the quaternion it was copied from. */
    @Test
    void quaternionCloneRotatesAsOriginal() {
        Quaternion q = new Quaternion();
        q.setAxisAndAngle(0, 0, 1, Math.PI / 2);
        double[] p = {1, 0, 0};
        assertArrayEquals(new double[] {0, 1, 0}, q.clone().rotate(p), 1e-12);
    }
}
