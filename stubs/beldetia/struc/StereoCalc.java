// Stand-in helper for outside code that can't be had: stereo perception from coordinates for
// the molecule model (stereo centres found by CDK, CIP ranks by a simple digraph walk).
package beldetia.struc;

import org.openscience.cdk.stereo.Stereocenters;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Parity, R/S and E/Z of one molecule as its coordinates are now. */
final class StereoCalc {
    private static final double EPS = 1e-6;
    private static final int MAX_NODES = 20000;
    private final Molecule mol;
    private final long key;
    private int dim;
    private Stereocenters centres;

    StereoCalc(Molecule mol) {
        this.mol = mol;
        this.key = topologyKey(mol);
    }

    /** A hash of what stereo centre perception depends on (not of coordinates). */
    static long topologyKey(Molecule mol) {
        long h = mol.getAtomCount();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            h = h * 31 + a.getAtno();
            h = h * 31 + a.getCharge();
            h = h * 31 + a.getImplicitHcount();
            h = h * 31 + a.getMassno();
            h = h * 31 + a.getRadical();
        }
        for (int b = 0; b < mol.getBondCount(); b++) {
            MolBond bond = mol.getBond(b);
            h = h * 31 + mol.indexOf(bond.getAtom1());
            h = h * 31 + mol.indexOf(bond.getAtom2());
            h = h * 31 + bond.getType();
        }
        return h;
    }

    /** True when the centres found before still hold for the molecule. */
    boolean valid() {
        return topologyKey(mol) == key;
    }

    /** Reads the dimension of the coordinates as they are now; called before each query. */
    StereoCalc now() {
        dim = CdkBridge.coordinateDim(mol);
        return this;
    }

    private Stereocenters centres() {
        if (centres == null) {
            centres = Stereocenters.of(CdkBridge.toContainer(mol));
        }
        return centres;
    }

    private boolean tetrahedral(int i) {
        return centres().isStereocenter(i) && centres().elementType(i) == Stereocenters.Type.Tetracoordinate;
    }

    /** A ligand of a centre: an atom index, or -1 for an implicit H (atno 1) or lone pair (0). */
    private static final class Ligand {
        final int atom, atno;
        double[] p;
        Ligand(int atom, int atno) {
            this.atom = atom;
            this.atno = atno;
        }
    }

    private double[] xyz(int i) {
        MolAtom a = mol.getAtom(i);
        return new double[] {a.getX(), a.getY(), a.getZ()};
    }

    /**
     * Ligands of atom c (except atom skip) with positions, implicit H and a lone pair last; null
     * when the geometry is not usable. In 2D, wedges starting at c give +1/-1 heights.
     */
    private List<Ligand> ligands(int c, int skip, int wanted) {
        MolAtom a = mol.getAtom(c);
        List<Ligand> ls = new ArrayList<>();
        double[] pc = xyz(c);
        boolean wedge = false;
        for (MolBond b : a.bonds) {
            int n = mol.indexOf(b.getOtherAtom(a));
            if (n == skip) {
                continue;
            }
            Ligand l = new Ligand(n, mol.getAtom(n).getAtno());
            l.p = xyz(n);
            if (dim == 2) {
                l.p[2] = 0;
                int st = b.getFlags() & MolBond.STEREO1_MASK;
                if (st != 0 && b.getAtom1() == a) {
                    if (st == MolBond.STEREO1_MASK) {
                        return null;
                    }
                    l.p[2] = st == MolBond.STEREO1_UP ? 1 : -1;
                    wedge = true;
                }
            }
            ls.add(l);
        }
        for (int h = 0; h < a.getImplicitHcount(); h++) {
            ls.add(new Ligand(-1, 1));
        }
        if (ls.size() == wanted - 1) {
            ls.add(new Ligand(-1, 0));
        }
        if (ls.size() != wanted || dim == 0) {
            return null;
        }
        double[] sum = new double[3];
        int virtual = 0;
        for (Ligand l : ls) {
            if (l.p == null) {
                virtual++;
                continue;
            }
            double[] d = sub(l.p, pc);
            double len = Math.sqrt(dot(d, d));
            if (len < EPS) {
                return null;
            }
            for (int k = 0; k < 3; k++) {
                sum[k] += d[k] / len;
            }
        }
        if (virtual > 1) {
            return null;
        }
        if (skip >= 0) {
            double[] d = sub(xyz(skip), pc);
            double len = Math.sqrt(dot(d, d));
            for (int k = 0; k < 3 && len > EPS; k++) {
                sum[k] += d[k] / len;
            }
        }
        for (Ligand l : ls) {
            if (l.p == null) {
                l.p = new double[] {pc[0] - sum[0], pc[1] - sum[1], pc[2] - sum[2]};
            }
        }
        if (dim == 2 && !wedge && skip < 0) {
            return null;
        }
        return ls;
    }

    /** 0 not a centre, 1 odd, 2 even (sign of the volume of the ligands in index order), 3 unknown. */
    int parity(int i) {
        if (!tetrahedral(i)) {
            return 0;
        }
        List<Ligand> ls = ligands(i, -1, 4);
        if (ls == null) {
            return 3;
        }
        ls.sort(Comparator.comparingInt(l -> l.atom < 0 ? Integer.MAX_VALUE - l.atno : l.atom));
        double v = volume(ls.get(0).p, ls.get(1).p, ls.get(2).p, ls.get(3).p);
        return Math.abs(v) < EPS ? 3 : v > 0 ? 1 : 2;
    }

    /** 0 none, 1 R, 2 S. */
    int chirality(int i) {
        if (!tetrahedral(i)) {
            return 0;
        }
        List<Ligand> ls = ligands(i, -1, 4);
        if (ls == null) {
            return 0;
        }
        ls.sort((x, y) -> -compare(i, x, y));
        for (int k = 1; k < 4; k++) {
            if (compare(i, ls.get(k - 1), ls.get(k)) == 0) {
                return 0;
            }
        }
        double v = volume(ls.get(0).p, ls.get(1).p, ls.get(2).p, ls.get(3).p);
        return Math.abs(v) < EPS ? 0 : v < 0 ? 1 : 2;
    }

    /** 0 none, 1 Z, 2 E, 3 a stereo double bond without usable geometry. */
    int doubleBond(MolBond b) {
        if (b.getType() != MolBond.DOUBLE) {
            return 0;
        }
        int i = mol.indexOf(b.getAtom1()), j = mol.indexOf(b.getAtom2());
        if (i < 0 || j < 0 || !centres().isStereocenter(i) || !centres().isStereocenter(j)
                || centres().elementType(i) != Stereocenters.Type.Tricoordinate
                || centres().elementType(j) != Stereocenters.Type.Tricoordinate) {
            return 0;
        }
        Ligand ri = top(i, j), rj = top(j, i);
        if (ri == null || rj == null) {
            return 3;
        }
        double[] axis = sub(xyz(j), xyz(i));
        double[] u = perp(sub(ri.p, xyz(i)), axis), w = perp(sub(rj.p, xyz(j)), axis);
        double d = dot(u, w);
        return Math.abs(d) < EPS ? 3 : d > 0 ? 1 : 2;
    }

    /** Highest ranked ligand of end c of a double bond to other (lowest index on a tie). */
    private Ligand top(int c, int other) {
        List<Ligand> ls = ligands(c, other, 2);
        if (ls == null) {
            return null;
        }
        int cmp = compare(c, ls.get(0), ls.get(1));
        if (cmp == 0) {
            cmp = Integer.compare(ls.get(1).atom, ls.get(0).atom);
        }
        return cmp >= 0 ? ls.get(0) : ls.get(1);
    }

    /** A node of the CIP digraph: a real atom (expandable) or a duplicate / hydrogen leaf. */
    private static final class Node {
        final int atom, atno;
        final Node up;
        final boolean leaf;
        Node(int atom, int atno, Node up, boolean leaf) {
            this.atom = atom;
            this.atno = atno;
            this.up = up;
            this.leaf = leaf;
        }
        boolean onPath(int a) {
            for (Node n = this; n != null; n = n.up) {
                if (n.atom == a) {
                    return true;
                }
            }
            return false;
        }
    }

    private List<Node> children(Node n) {
        List<Node> out = new ArrayList<>();
        if (n.leaf) {
            return out;
        }
        MolAtom a = mol.getAtom(n.atom);
        int from = n.up == null ? -1 : n.up.atom;
        for (MolBond b : a.bonds) {
            int k = mol.indexOf(b.getOtherAtom(a));
            int extra = b.getType() == MolBond.DOUBLE || b.getType() == MolBond.AROMATIC ? 1 : b.getType() == MolBond.TRIPLE ? 2 : 0;
            int z = mol.getAtom(k).isPseudo() ? 0 : mol.getAtom(k).getAtno();
            if (k != from) {
                out.add(new Node(k, z, n, n.onPath(k)));
            }
            for (int e = 0; e < extra; e++) {
                out.add(new Node(-1, z, n, true));
            }
        }
        for (int h = 0; h < a.getImplicitHcount(); h++) {
            out.add(new Node(-1, 1, n, true));
        }
        out.sort((x, y) -> Integer.compare(y.atno, x.atno));
        return out;
    }

    /** CIP rule 1 comparison of two ligands of centre c, sphere by sphere. */
    private int compare(int c, Ligand x, Ligand y) {
        if (x.atno != y.atno || x.atom < 0 || y.atom < 0) {
            return x.atno != y.atno ? Integer.compare(x.atno, y.atno) : 0;
        }
        Node root = new Node(c, 0, null, false);
        List<Node> lx = List.of(new Node(x.atom, x.atno, root, false));
        List<Node> ly = List.of(new Node(y.atom, y.atno, root, false));
        int nodes = 0;
        while (!lx.isEmpty() || !ly.isEmpty()) {
            List<Node> nx = new ArrayList<>(), ny = new ArrayList<>();
            int sets = Math.max(lx.size(), ly.size());
            for (int s = 0; s < sets; s++) {
                List<Node> cx = s < lx.size() ? children(lx.get(s)) : List.of();
                List<Node> cy = s < ly.size() ? children(ly.get(s)) : List.of();
                for (int k = 0; k < Math.max(cx.size(), cy.size()); k++) {
                    int zx = k < cx.size() ? cx.get(k).atno : 0, zy = k < cy.size() ? cy.get(k).atno : 0;
                    if (zx != zy) {
                        return Integer.compare(zx, zy);
                    }
                }
                nx.addAll(cx);
                ny.addAll(cy);
            }
            nodes += nx.size() + ny.size();
            if (nodes > MAX_NODES) {
                return 0;
            }
            lx = nx;
            ly = ny;
        }
        return 0;
    }

    private static double[] sub(double[] a, double[] b) {
        return new double[] {a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    private static double[] perp(double[] v, double[] axis) {
        double f = dot(v, axis) / Math.max(dot(axis, axis), EPS);
        return new double[] {v[0] - f * axis[0], v[1] - f * axis[1], v[2] - f * axis[2]};
    }

    /** (a-d) . ((b-d) x (c-d)) */
    private static double volume(double[] a, double[] b, double[] c, double[] d) {
        double[] x = sub(a, d), y = sub(b, d), z = sub(c, d);
        return x[0] * (y[1] * z[2] - y[2] * z[1]) - x[1] * (y[0] * z[2] - y[2] * z[0]) + x[2] * (y[0] * z[1] - y[1] * z[0]);
    }
}
