// Stand-in for outside code that can't be had: coordinate generation ("cleaning") for the
// molecule model, handed on to CDK's 2D layout and 3D model builder; ring systems and the 3D
// embedding are relaxed with the force field stand-in.
package beldetia.calculations.clean;

import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.mm.mmff94.MMFF94;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.CdkBridge;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.modeling.builder3d.ModelBuilder3D;
import org.openscience.cdk.modeling.builder3d.TemplateHandler3D;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Generates coordinates in place: atom i keeps its index, the dimension is set. 2D by CDK's
 * structure diagram generator. 3D per connected fragment: chains by CDK's ModelBuilder3D (with
 * all hydrogens explicit while it works); ring systems, and chains it fails on, by an embedding of
 * the 2D layout relaxed with the force field stand-in. For a ring system, ModelBuilder3D's
 * coordinates relaxed the same way are taken instead when they end over 2 kcal/mol lower (CDK
 * 2.9's ring templates come out distorted or with their atoms scrambled: only a start).
 * Fragments end up side by side. A trailing "{n}" in the options limits the 3D
 * builder to n seconds per fragment; other options are not interpreted.
 */
public final class Cleaner {
    private static final int DEFAULT_TIMEOUT = 60;
    private static final Pattern TIMEOUT = Pattern.compile("\\{(\\d+)\\}\\s*$");

    private Cleaner() {
    }

    public static void clean(Molecule mol, int dim, String options) {
        if (dim != 2 && dim != 3) {
            throw new IllegalArgumentException("dimension must be 2 or 3: " + dim);
        }
        if (mol.getAtomCount() > 0) {
            if (dim == 2) {
                double[][] xy = layout2d(mol);
                for (int i = 0; i < xy.length; i++) {
                    mol.getAtom(i).setXYZ(xy[i][0], xy[i][1], 0);
                }
            } else {
                clean3d(mol, timeout(options));
            }
        }
        mol.setDim(dim);
    }

    private static int timeout(String options) {
        Matcher m = TIMEOUT.matcher(options == null ? "" : options);
        return m.find() ? Math.max(1, Integer.parseInt(m.group(1))) : DEFAULT_TIMEOUT;
    }

    /** 2D layout by CDK; a circle per fragment if the generator fails. */
    private static double[][] layout2d(Molecule mol) {
        IAtomContainer c = CdkBridge.toContainer(mol);
        double[][] xy = new double[mol.getAtomCount()][2];
        try {
            StructureDiagramGenerator sdg = new StructureDiagramGenerator();
            sdg.generateCoordinates(c);
            for (int i = 0; i < xy.length; i++) {
                xy[i][0] = c.getAtom(i).getPoint2d().x;
                xy[i][1] = c.getAtom(i).getPoint2d().y;
            }
        } catch (Exception ex) {
            int[] comp = mol.componentIds();
            int[] count = new int[xy.length + 1], seen = new int[xy.length + 1];
            for (int cid : comp) {
                count[cid]++;
            }
            double x0 = 0;
            for (int f = 0; f < xy.length && count[f] > 0; f++) {
                double r = count[f] == 1 ? 0 : 1.5 / (2 * Math.sin(Math.PI / count[f]));
                for (int i = 0; i < xy.length; i++) {
                    if (comp[i] == f) {
                        double t = 2 * Math.PI * seen[f]++ / count[f];
                        xy[i][0] = x0 + r + r * Math.cos(t);
                        xy[i][1] = r * Math.sin(t);
                    }
                }
                x0 += 2 * r + 3;
            }
        }
        return xy;
    }

    private static void clean3d(Molecule mol, int timeout) {
        int[] comp = mol.componentIds();
        Molecule[] frags = mol.findFrags(Molecule.class, 1);
        int[] pos = new int[frags.length];
        double[][][] coords = new double[frags.length][][];
        for (int f = 0; f < frags.length; f++) {
            Stereo st = new Stereo(frags[f]);
            boolean ring = frags[f].getBondCount() >= frags[f].getAtomCount();
            coords[f] = ring ? null : build3d(frags[f], timeout);
            if (coords[f] == null || !st.kept(coords[f])) {
                coords[f] = relax(frags[f], st, embed(frags[f], st), ring ? build3d(frags[f], timeout) : null);
            }
        }
        for (int i = 0; i < mol.getAtomCount(); i++) {
            double[] p = coords[comp[i]][pos[comp[i]]++];
            mol.getAtom(i).setXYZ(p[0], p[1], p[2]);
        }
        mol.setDim(3);
        if (frags.length > 1) {
            CleanUtil.arrangeComponents(mol, false, false);
        }
    }

    /** The force field stand-in with its total energy at hand. */
    private static final class ForceField extends MMFF94 {
        double energy() {
            return energy(null, true);
        }
    }

    /**
     * The first start relaxed by the force field stand-in, or a later one relaxed if its energy is
     * lower by over 2 kcal/mol (the builder twists hindered biaryls that the flat embedding lets the
     * force field bend instead). Starts that are null, fail to relax or lose stereo are passed over;
     * if all are, the first is returned as it is.
     */
    private static double[][] relax(Molecule frag, Stereo st, double[][]... starts) {
        double[][] best = starts[0];
        double low = Double.MAX_VALUE;
        for (double[][] p : starts) {
            if (p == null) {
                continue;
            }
            Molecule t = frag.cloneMolecule();
            MolGeom.putCoordinates(t, p);
            ForceField ff = new ForceField();
            ff.init(t);
            try {
                ff.optimize();
            } catch (GradientOptimization.GradientOptimizationException e) {
                continue;
            }
            double[][] q = MolGeom.getCoordniates(ff.getMoleculeWithLastUsedCoordinates());
            double e = ff.energy();
            if (e < low - 2 && st.kept(q)) {
                best = q;
                low = e;
            }
        }
        return best;
    }

    /**
     * The defined stereo of a fragment with coordinates: per tetrahedral centre its parity and
     * four points (the explicit ligands in index order, the centre standing in for a missing
     * fourth), per stereo double bond whether its lowest-index substituents are cis.
     */
    static final class Stereo {
        final Molecule mol;
        final int[] parity;
        final int[] stereo2;
        final java.util.List<int[]> centres = new java.util.ArrayList<>();
        final java.util.List<double[]> signs = new java.util.ArrayList<>();
        final java.util.List<int[]> bonds = new java.util.ArrayList<>();
        final java.util.List<Boolean> cis = new java.util.ArrayList<>();

        Stereo(Molecule m) {
            mol = m;
            parity = new int[m.getAtomCount()];
            stereo2 = new int[m.getBondCount()];
            if (m.getDim() != 2 && m.getDim() != 3) {
                return;
            }
            int[][] nb = m.getCtab();
            for (int i = 0; i < parity.length; i++) {
                parity[i] = m.getParity(i);
                if ((parity[i] == 1 || parity[i] == 2) && nb[i].length >= 3) {
                    int[] l = nb[i].clone();
                    java.util.Arrays.sort(l);
                    centres.add(new int[] {l[0], l[1], l[2], l.length > 3 ? l[3] : i});
                    signs.add(new double[] {parity[i] == 1 ? 1 : -1});
                }
            }
            for (int b = 0; b < stereo2.length; b++) {
                stereo2[b] = m.getStereo2(m.getBond(b));
                if (stereo2[b] == 1 || stereo2[b] == 2) {
                    int a1 = m.indexOf(m.getBond(b).getAtom1()), a2 = m.indexOf(m.getBond(b).getAtom2());
                    int s1 = lowestOther(nb[a1], a2), s2 = lowestOther(nb[a2], a1);
                    if (s1 >= 0 && s2 >= 0) {
                        bonds.add(new int[] {s1, a1, a2, s2});
                        cis.add(sameSide(xyz(m, s1), xyz(m, a1), xyz(m, a2), xyz(m, s2)));
                    }
                }
            }
        }

        private static int lowestOther(int[] nb, int skip) {
            int best = -1;
            for (int n : nb) {
                if (n != skip && (best < 0 || n < best)) {
                    best = n;
                }
            }
            return best;
        }

        private static double[] xyz(Molecule m, int i) {
            MolAtom a = m.getAtom(i);
            return new double[] {a.getX(), a.getY(), m.getDim() == 2 ? 0 : a.getZ()};
        }

        /** True when the coordinates keep every defined parity and double bond geometry. */
        boolean kept(double[][] p) {
            if (centres.isEmpty() && bonds.isEmpty()) {
                return true;
            }
            Molecule t = mol.cloneMolecule();
            for (int i = 0; i < p.length; i++) {
                t.getAtom(i).setXYZ(p[i][0], p[i][1], p[i][2]);
            }
            t.setDim(3);
            for (int i = 0; i < parity.length; i++) {
                if ((parity[i] == 1 || parity[i] == 2) && t.getParity(i) != parity[i]) {
                    return false;
                }
            }
            for (int b = 0; b < stereo2.length; b++) {
                if ((stereo2[b] == 1 || stereo2[b] == 2) && t.getStereo2(t.getBond(b)) != stereo2[b]) {
                    return false;
                }
            }
            return true;
        }
    }

    private static boolean sameSide(double[] s1, double[] a1, double[] a2, double[] s2) {
        double[] axis = {a2[0] - a1[0], a2[1] - a1[1], a2[2] - a1[2]};
        double aa = Math.max(axis[0] * axis[0] + axis[1] * axis[1] + axis[2] * axis[2], 1e-9);
        double[] u = new double[3], w = new double[3];
        double fu = 0, fw = 0;
        for (int k = 0; k < 3; k++) {
            fu += (s1[k] - a1[k]) * axis[k] / aa;
            fw += (s2[k] - a2[k]) * axis[k] / aa;
        }
        double d = 0;
        for (int k = 0; k < 3; k++) {
            u[k] = s1[k] - a1[k] - fu * axis[k];
            w[k] = s2[k] - a2[k] - fw * axis[k];
            d += u[k] * w[k];
        }
        return d > 0;
    }

    /** Coordinates by CDK's ModelBuilder3D, or null when it fails or gives a broken geometry. */
    private static double[][] build3d(Molecule frag, int timeout) {
        int n = frag.getAtomCount();
        if (n == 1) {
            return new double[][] {{0, 0, 0}};
        }
        IAtomContainer c = CdkBridge.toContainer(frag);
        AtomContainerManipulator.convertImplicitToExplicitHydrogens(c);
        for (IAtom a : c.atoms()) {
            a.setPoint2d(null);
            a.setPoint3d(null);
        }
        try {
            new Aromaticity(ElectronDonation.daylight(), Cycles.or(Cycles.all(), Cycles.all(6))).apply(c);
        } catch (CDKException e) {
            // the ring templates are then matched without aromaticity
        }
        ExecutorService ex = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "clean3d");
            t.setDaemon(true);
            return t;
        });
        try {
            Future<IAtomContainer> job = ex.submit(() -> {
                ModelBuilder3D mb = ModelBuilder3D.getInstance(TemplateHandler3D.getInstance(), "mm2", CdkBridge.builder());
                return mb.generate3DCoordinates(c, false);
            });
            IAtomContainer r = job.get(timeout, TimeUnit.SECONDS);
            double[][] p = new double[n][];
            for (int i = 0; i < n; i++) {
                javax.vecmath.Point3d q = r.getAtom(i).getPoint3d();
                if (q == null || Double.isNaN(q.x + q.y + q.z)) {
                    return null;
                }
                p[i] = new double[] {q.x, q.y, q.z};
            }
            return sane(frag, p) ? p : null;
        } catch (Exception | StackOverflowError e) {
            return null;
        } finally {
            ex.shutdownNow();
        }
    }

    /** True when every bond is between 0.6 and 1.6 times its ideal length and atoms do not clash. */
    private static boolean sane(Molecule m, double[][] p) {
        for (int b = 0; b < m.getBondCount(); b++) {
            MolBond bond = m.getBond(b);
            int i = m.indexOf(bond.getAtom1()), j = m.indexOf(bond.getAtom2());
            double d = dist(p[i], p[j]), d0 = idealLength(bond);
            if (d < 0.6 * d0 || d > 1.6 * d0) {
                return false;
            }
        }
        for (int i = 0; i < p.length; i++) {
            for (int j = i + 1; j < p.length; j++) {
                if (dist(p[i], p[j]) < 0.5) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Covalent radii sum less 0.09 times the electronegativity difference, shortened for multiple bonds. */
    static double idealLength(MolBond b) {
        MolAtom a1 = b.getAtom1(), a2 = b.getAtom2();
        double x1 = PeriodicSystem.getElectronegativity(a1.getAtno()), x2 = PeriodicSystem.getElectronegativity(a2.getAtno());
        double d = PeriodicSystem.getCovalentRadius(a1.getAtno()) + PeriodicSystem.getCovalentRadius(a2.getAtno())
                - (x1 > 0 && x2 > 0 ? 0.09 * Math.abs(x1 - x2) : 0);
        switch (b.getType()) {
            case MolBond.DOUBLE: return d * 0.87;
            case MolBond.TRIPLE: return d * 0.78;
            case MolBond.AROMATIC: return d * 0.905;
            default: return d;
        }
    }

    private static double dist(double[] a, double[] b) {
        double dx = a[0] - b[0], dy = a[1] - b[1], dz = a[2] - b[2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Ideal bond angle at an atom: tetrahedral with four or more ligands (hydrogens counted),
     * linear for two ligands with a triple or two double bonds, trigonal with a double or
     * aromatic bond, else tetrahedral.
     */
    public static double idealAngle(MolAtom a) {
        int doubles = 0, triples = 0, arom = 0;
        for (int i = 0; i < a.getBondCount(); i++) {
            int t = a.getBond(i).getType();
            doubles += t == MolBond.DOUBLE ? 1 : 0;
            triples += t == MolBond.TRIPLE ? 1 : 0;
            arom += t == MolBond.AROMATIC ? 1 : 0;
        }
        int ligands = a.getBondCount() + a.getImplicitHcount();
        double deg = ligands >= 4 ? 109.47 : ligands == 2 && (triples > 0 || doubles > 1) ? 180
                : doubles > 0 || arom > 0 || a.getAtno() == 5 ? 120 : 109.47;
        return Math.toRadians(deg);
    }

    /**
     * Fallback: the 2D layout (the molecule's own in 2D, wedged atoms lifted) with small
     * deterministic z offsets, relaxed by steepest descent on ideal bond lengths, ideal 1-3
     * distances, cis/trans 1-4 distances of stereo double bonds, the volume signs of stereo
     * centres, planar trigonal centres and a soft repulsion of other atom pairs.
     */
    static double[][] embed(Molecule mol, Stereo stereo) {
        Molecule m = mol.cloneMolecule();
        m.aromatize(1);
        int n = m.getAtomCount();
        double[][] xy = m.getDim() == 2 ? null : layout2d(m);
        double[][] p = new double[n][3];
        Random rnd = new Random(17);
        for (int i = 0; i < n; i++) {
            p[i][0] = xy == null ? m.getAtom(i).getX() : xy[i][0];
            p[i][1] = xy == null ? m.getAtom(i).getY() : xy[i][1];
            p[i][2] = (rnd.nextDouble() - 0.5) * 0.6;
        }
        for (int b = 0; b < m.getBondCount(); b++) {
            MolBond bond = m.getBond(b);
            int st = bond.getFlags() & MolBond.STEREO1_MASK;
            if (xy == null && (st == MolBond.STEREO1_UP || st == MolBond.STEREO1_DOWN)) {
                p[m.indexOf(bond.getAtom2())][2] = p[m.indexOf(bond.getAtom1())][2] + (st == MolBond.STEREO1_UP ? 0.9 : -0.9);
            }
        }
        int[][] nb = m.getCtab();
        double[][] target = new double[n][n];
        int[][] kind = new int[n][n];
        for (int b = 0; b < m.getBondCount(); b++) {
            int i = m.indexOf(m.getBond(b).getAtom1()), j = m.indexOf(m.getBond(b).getAtom2());
            target[i][j] = target[j][i] = idealLength(m.getBond(b));
            kind[i][j] = kind[j][i] = 1;
        }
        java.util.List<int[]> planar = new java.util.ArrayList<>();
        for (int c = 0; c < n; c++) {
            double t = idealAngle(m.getAtom(c));
            if (nb[c].length == 3 && t == Math.toRadians(120)) {
                planar.add(new int[] {nb[c][0], nb[c][1], nb[c][2], c});
            }
            for (int x = 0; x < nb[c].length; x++) {
                for (int y = x + 1; y < nb[c].length; y++) {
                    int i = nb[c][x], j = nb[c][y];
                    if (kind[i][j] == 0) {
                        double a = target[c][i], b = target[c][j];
                        target[i][j] = target[j][i] = Math.sqrt(a * a + b * b - 2 * a * b * Math.cos(t));
                        kind[i][j] = kind[j][i] = 2;
                    }
                }
            }
        }
        for (int k = 0; k < stereo.bonds.size(); k++) {
            int[] q = stereo.bonds.get(k);
            double l1 = target[q[0]][q[1]], l0 = target[q[1]][q[2]], l2 = target[q[2]][q[3]];
            double c60 = 0.5, s60 = Math.sqrt(3) / 2;
            double dx = l0 + (l2 - l1) * c60, dy = (l2 + (stereo.cis.get(k) ? -l1 : l1)) * s60;
            target[q[0]][q[3]] = target[q[3]][q[0]] = Math.sqrt(dx * dx + dy * dy);
            kind[q[0]][q[3]] = kind[q[3]][q[0]] = 2;
        }
        double step = 0.02;
        double[][] g = new double[n][3];
        for (int it = 0; it < 3000; it++) {
            for (double[] row : g) {
                java.util.Arrays.fill(row, 0);
            }
            for (int i = 0; i < n; i++) {
                for (int j = i + 1; j < n; j++) {
                    double d = Math.max(dist(p[i], p[j]), 1e-6), f;
                    if (kind[i][j] == 1) {
                        f = 2 * 10 * (d - target[i][j]);
                    } else if (kind[i][j] == 2) {
                        f = 2 * 3 * (d - target[i][j]);
                    } else if (d < 3.0) {
                        f = -2 * 1 * (3.0 - d);
                    } else {
                        continue;
                    }
                    for (int k = 0; k < 3; k++) {
                        double gk = f * (p[i][k] - p[j][k]) / d;
                        g[i][k] += gk;
                        g[j][k] -= gk;
                    }
                }
            }
            for (int k = 0; k < stereo.centres.size(); k++) {
                chirality(p, g, stereo.centres.get(k), stereo.signs.get(k)[0]);
            }
            for (int[] q : planar) {
                chirality(p, g, q, 0);
            }
            for (int i = 0; i < n; i++) {
                for (int k = 0; k < 3; k++) {
                    p[i][k] -= step * Math.max(-5, Math.min(5, g[i][k]));
                }
            }
        }
        return p;
    }

    /**
     * Adds the gradient of 5 (1 - s V)^2, for s V below 1, V the signed volume of the four points;
     * with s 0, of 5 V^2, which keeps a trigonal centre planar.
     */
    private static void chirality(double[][] p, double[][] g, int[] q, double s) {
        double[] a = p[q[0]], b = p[q[1]], c = p[q[2]], d = p[q[3]];
        double[] x = {a[0] - d[0], a[1] - d[1], a[2] - d[2]};
        double[] y = {b[0] - d[0], b[1] - d[1], b[2] - d[2]};
        double[] z = {c[0] - d[0], c[1] - d[1], c[2] - d[2]};
        double[] yz = cross(y, z), zx = cross(z, x), xy = cross(x, y);
        double v = x[0] * yz[0] + x[1] * yz[1] + x[2] * yz[2];
        double miss = s == 0 ? -v : 1 - s * v;
        if (s != 0 && miss <= 0) {
            return;
        }
        double f = -2 * 5 * miss * (s == 0 ? 1 : s);
        for (int k = 0; k < 3; k++) {
            g[q[0]][k] += f * yz[k];
            g[q[1]][k] += f * zx[k];
            g[q[2]][k] += f * xy[k];
            g[q[3]][k] -= f * (yz[k] + zx[k] + xy[k]);
        }
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }
}
