// Stand-in for outside code that can't be had: turns implicit hydrogens into explicit atoms
// placed by simple geometry, and back.
package beldetia.calculations.hydrogenize;

import beldetia.calculations.clean.Cleaner;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.util.ArrayList;
import java.util.List;

/**
 * New hydrogen atoms are appended after the existing atoms. In 3D they get ideal directions
 * (linear, trigonal or tetrahedral from the atom's bonds, staggered against a neighbour's
 * substituent); in 2D they share the largest free angle around the atom; bond lengths are
 * typical X-H lengths.
 */
public final class Hydrogenize {
    private static final double TETRA = Math.toRadians(109.47);

    private Hydrogenize() {
    }

    public static void convertImplicitHToExplicit(Molecule mol) {
        convertImplicitHToExplicit(mol, mol.getAtomArray());
    }

    /** Adds explicit hydrogens to the given atoms of the molecule only. */
    public static void convertImplicitHToExplicit(Molecule mol, MolAtom[] atoms) {
        int dim = mol.getDim();
        if (dim != 2 && dim != 3) {
            dim = hasZ(mol) ? 3 : 2;
        }
        for (MolAtom a : atoms) {
            int h = a.isPseudo() || mol.indexOf(a) < 0 ? 0 : a.getImplicitHcount();
            if (h == 0) {
                continue;
            }
            double[][] dirs = dim == 3 ? directions3d(a, h) : directions2d(a, h);
            double len = bondLength(a.getAtno());
            for (double[] d : dirs) {
                MolAtom hy = new MolAtom(1, a.getX() + len * d[0], a.getY() + len * d[1], dim == 3 ? a.getZ() + len * d[2] : a.getZ());
                mol.add(hy);
                mol.add(new MolBond(a, hy));
            }
            a.setImplicitHcount(a.getValenceModelHcount() == 0 ? -1 : 0);
        }
    }

    /** Removes hydrogen atoms bonded to one real heavy atom (not isotopes, ions or wedged ones). */
    public static void convertExplicitHToImplicit(Molecule mol) {
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            MolAtom h = mol.getAtom(i);
            if (h.getAtno() != 1 || h.getMassno() > 0 || h.getCharge() != 0 || h.getBondCount() != 1) {
                continue;
            }
            MolBond b = h.getBond(0);
            MolAtom a = b.getOtherAtom(h);
            if (a.getAtno() == 1 || a.isPseudo() || b.getType() != MolBond.SINGLE
                    || (mol.getDim() == 2 && (b.getFlags() & MolBond.STEREO1_MASK) != 0)) {
                continue;
            }
            int target = a.getImplicitHcount() + 1;
            mol.removeAtom(i);
            a.setImplicitHcount(a.getValenceModelHcount() == target ? -1 : target);
        }
    }

    /** Typical X-H bond length: tabulated for C, N, O, S, P, else the covalent radii sum less 0.05. */
    private static double bondLength(int atno) {
        switch (atno) {
            case 1: return 0.74;
            case 6: return 1.09;
            case 7: return 1.01;
            case 8: return 0.96;
            case 15: return 1.42;
            case 16: return 1.34;
            default: return PeriodicSystem.getCovalentRadius(atno) + PeriodicSystem.getCovalentRadius(1) - 0.05;
        }
    }

    private static boolean hasZ(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (mol.getAtom(i).getZ() != 0) {
                return true;
            }
        }
        return false;
    }

    /** Unit vectors from a to its neighbours (zero-length ones left out). */
    private static List<double[]> bondVectors(MolAtom a) {
        List<double[]> u = new ArrayList<>();
        for (int i = 0; i < a.getLigandCount(); i++) {
            MolAtom n = a.getLigand(i);
            double[] v = {n.getX() - a.getX(), n.getY() - a.getY(), n.getZ() - a.getZ()};
            if (norm(v) > 1e-6) {
                u.add(unit(v));
            }
        }
        return u;
    }

    private static double[][] directions2d(MolAtom a, int h) {
        List<double[]> u = bondVectors(a);
        double[][] out = new double[h][];
        if (u.isEmpty()) {
            for (int k = 0; k < h; k++) {
                double t = 2 * Math.PI * k / h;
                out[k] = new double[] {Math.cos(t), Math.sin(t), 0};
            }
            return out;
        }
        double[] ang = new double[u.size()];
        for (int k = 0; k < ang.length; k++) {
            ang[k] = Math.atan2(u.get(k)[1], u.get(k)[0]);
        }
        java.util.Arrays.sort(ang);
        double start = ang[ang.length - 1], gap = ang[0] + 2 * Math.PI - start;
        for (int k = 1; k < ang.length; k++) {
            if (ang[k] - ang[k - 1] > gap) {
                gap = ang[k] - ang[k - 1];
                start = ang[k - 1];
            }
        }
        for (int k = 0; k < h; k++) {
            double t = start + gap * (k + 1) / (h + 1);
            out[k] = new double[] {Math.cos(t), Math.sin(t), 0};
        }
        return out;
    }

    /** 2 linear, 3 trigonal, 4 tetrahedral: the ideal bond angle Cleaner uses for the atom. */
    private static int geometry(MolAtom a) {
        double deg = Math.toDegrees(Cleaner.idealAngle(a));
        return deg > 150 ? 2 : deg > 115 ? 3 : 4;
    }

    /** A unit vector perpendicular to u, pointing away from a substituent of neighbour n if any. */
    private static double[] reference(MolAtom a, MolAtom n, double[] u) {
        if (n != null) {
            for (int i = 0; i < n.getLigandCount(); i++) {
                MolAtom m = n.getLigand(i);
                if (m == a) {
                    continue;
                }
                double[] r = {a.getX() - m.getX(), a.getY() - m.getY(), a.getZ() - m.getZ()};
                double[] p = sub(r, scale(u, dot(r, u)));
                if (norm(p) > 1e-3) {
                    return unit(p);
                }
            }
        }
        double[] t = Math.abs(u[0]) < 0.9 ? new double[] {1, 0, 0} : new double[] {0, 1, 0};
        return unit(cross(u, t));
    }

    private static double[][] directions3d(MolAtom a, int h) {
        List<double[]> u = bondVectors(a);
        int geo = geometry(a);
        int k = u.size();
        double[][] out = new double[h][];
        if (k == 0) {
            double[][] tet = {{1, 1, 1}, {1, -1, -1}, {-1, 1, -1}, {-1, -1, 1}};
            double[][] tri = {{1, 0, 0}, {-0.5, 0.866, 0}, {-0.5, -0.866, 0}};
            double[][] lin = {{1, 0, 0}, {-1, 0, 0}};
            double[][] set = geo == 2 ? lin : geo == 3 ? tri : tet;
            for (int i = 0; i < h; i++) {
                out[i] = unit(set[i % set.length]);
            }
            return out;
        }
        double[] sum = new double[3];
        for (double[] v : u) {
            sum = add(sum, v);
        }
        if (k == 1) {
            double[] u1 = u.get(0);
            double[] r = reference(a, a.getLigand(0), u1);
            double[] w = cross(u1, r);
            double angle = geo == 2 ? Math.PI : geo == 3 ? Math.toRadians(120) : TETRA;
            int slots = geo == 2 ? 1 : geo == 3 ? 2 : 3;
            for (int i = 0; i < h; i++) {
                double phi = 2 * Math.PI * (i % slots) / slots;
                double[] side = add(scale(r, Math.cos(phi)), scale(w, Math.sin(phi)));
                out[i] = unit(add(scale(u1, Math.cos(angle)), scale(side, Math.sin(angle))));
            }
            return out;
        }
        double[] b = norm(sum) > 1e-3 ? unit(scale(sum, -1)) : reference(a, null, u.get(0));
        if (k == 2 && geo == 4) {
            double[] p = cross(u.get(0), u.get(1));
            p = norm(p) > 1e-3 ? unit(p) : reference(a, null, b);
            double half = TETRA / 2;
            for (int i = 0; i < h; i++) {
                double s = i % 2 == 0 ? 1 : -1;
                out[i] = unit(add(scale(b, Math.cos(half)), scale(p, s * Math.sin(half))));
            }
            return out;
        }
        for (int i = 0; i < h; i++) {
            out[i] = b;
        }
        return out;
    }

    private static double dot(double[] a, double[] b) { return a[0] * b[0] + a[1] * b[1] + a[2] * b[2]; }
    private static double norm(double[] a) { return Math.sqrt(dot(a, a)); }
    private static double[] scale(double[] a, double f) { return new double[] {a[0] * f, a[1] * f, a[2] * f}; }
    private static double[] add(double[] a, double[] b) { return new double[] {a[0] + b[0], a[1] + b[1], a[2] + b[2]}; }
    private static double[] sub(double[] a, double[] b) { return new double[] {a[0] - b[0], a[1] - b[1], a[2] - b[2]}; }
    private static double[] unit(double[] a) { return scale(a, 1 / norm(a)); }

    private static double[] cross(double[] a, double[] b) {
        return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }
}
