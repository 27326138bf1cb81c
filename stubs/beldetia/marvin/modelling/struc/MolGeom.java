// Stand-in for outside code that can't be had: vector, coordinate and molecule geometry helpers
// used by the alignment code (3D vectors are double[3], coordinate sets double[n][3]).
package beldetia.marvin.modelling.struc;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.linalg.GradientOptimization.GradientOptimizationException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class MolGeom {

    /** Thrown when a bond angle is too close to 0 or 180 degrees for a dihedral to exist. */
    public static class LinearBondAngleException extends Exception {
        public LinearBondAngleException(String message) {
            super(message);
        }
    }

    /** |cos| of a bond angle above which the angle counts as linear (within about 0.8 degrees). */
    private static final double LINEAR_COS = 0.9999;

    private MolGeom() {
    }

    // ---- vectors

    public static double getDistSq(double[] a, double[] b) {
        double dx = a[0] - b[0];
        double dy = a[1] - b[1];
        double dz = a[2] - b[2];
        return dx * dx + dy * dy + dz * dz;
    }

    /** Length of the vector v. */
    public static double getLength(double[] v) {
        return Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
    }

    /** Distance of the points a and b. */
    public static double getLength(double[] a, double[] b) {
        return Math.sqrt(getDistSq(a, b));
    }

    public static double dot3D(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    /** r = a + b (r may be a or b); returns r. */
    public static double[] plusVec(double[] a, double[] b, double[] r) {
        r[0] = a[0] + b[0];
        r[1] = a[1] + b[1];
        r[2] = a[2] + b[2];
        return r;
    }

    /** r = a - b (r may be a or b); returns r. */
    public static double[] minusVec(double[] a, double[] b, double[] r) {
        r[0] = a[0] - b[0];
        r[1] = a[1] - b[1];
        r[2] = a[2] - b[2];
        return r;
    }

    /** a = a - b; returns a. */
    public static double[] substr(double[] a, double[] b) {
        return minusVec(a, b, a);
    }

    /** v = v * f; returns v. */
    public static double[] mul(double[] v, double f) {
        v[0] *= f;
        v[1] *= f;
        v[2] *= f;
        return v;
    }

    /** Cross product r = a x b (r must not be a or b); returns r. */
    public static double[] getVector3D(double[] a, double[] b, double[] r) {
        r[0] = a[1] * b[2] - a[2] * b[1];
        r[1] = a[2] * b[0] - a[0] * b[2];
        r[2] = a[0] * b[1] - a[1] * b[0];
        return r;
    }

    public static double sin(double a) {
        return Math.sin(a);
    }

    public static double cos(double a) {
        return Math.cos(a);
    }

    // ---- angles

    /** True if the cosine of a bond angle belongs to an angle too close to 0 or 180 degrees. */
    public static boolean ifLinear(double cosAngle) {
        return Math.abs(cosAngle) > LINEAR_COS;
    }

    /**
     * The i-j-k-l dihedral of the coordinates, in (-180, 180] degrees if inDegrees, else in
     * (-pi, pi] radians; positive when, looking along j to k, l is turned clockwise from i.
     */
    public static double getDihedral(int i, int j, int k, int l, double[][] coords, boolean inDegrees)
            throws LinearBondAngleException {
        double[] b1 = minusVec(coords[j], coords[i], new double[3]);
        double[] b2 = minusVec(coords[k], coords[j], new double[3]);
        double[] b3 = minusVec(coords[l], coords[k], new double[3]);
        double l1 = getLength(b1);
        double l2 = getLength(b2);
        double l3 = getLength(b3);
        if (l1 == 0 || l2 == 0 || l3 == 0) {
            throw new LinearBondAngleException("Coinciding atoms in dihedral " + i + " " + j + " " + k + " " + l);
        }
        if (ifLinear(dot3D(b1, b2) / (l1 * l2)) || ifLinear(dot3D(b2, b3) / (l2 * l3))) {
            throw new LinearBondAngleException("Linear bond angle in dihedral " + i + " " + j + " " + k + " " + l);
        }
        double[] n1 = getVector3D(b1, b2, new double[3]);
        double[] n2 = getVector3D(b2, b3, new double[3]);
        double angle = Math.atan2(l2 * dot3D(b1, n2), dot3D(n1, n2));
        return inDegrees ? Math.toDegrees(angle) : angle;
    }

    /** a - b in radians, brought into (-pi, pi]. */
    public static double dihedralDifference(double a, double b) {
        double d = Math.IEEEremainder(a - b, 2 * Math.PI);
        return d <= -Math.PI ? d + 2 * Math.PI : d;
    }

    // ---- rotations

    /**
     * Rotates the coordinates about the center (cx, cy, cz) by ax about the x axis, then ay about
     * y, then az about z (radians, right-handed).
     */
    public static void rot(double[][] coords, double ax, double ay, double az, double cx, double cy, double cz) {
        double sx = Math.sin(ax), cosx = Math.cos(ax);
        double sy = Math.sin(ay), cosy = Math.cos(ay);
        double sz = Math.sin(az), cosz = Math.cos(az);
        for (double[] p : coords) {
            double x = p[0] - cx, y = p[1] - cy, z = p[2] - cz;
            double t = cosx * y - sx * z;
            z = sx * y + cosx * z;
            y = t;
            t = cosy * x + sy * z;
            z = -sy * x + cosy * z;
            x = t;
            t = cosz * x - sz * y;
            y = sz * x + cosz * y;
            x = t;
            p[0] = x + cx;
            p[1] = y + cy;
            p[2] = z + cz;
        }
    }

    /**
     * Rotates the listed atoms of the coordinates by angleInDegrees (right-handed) about the axis
     * running from atom from to atom to, using a unit quaternion; axis is a 3-element work array.
     * Turning the atoms on the "to" side of a bond this way raises every dihedral across that bond
     * by the angle.
     */
    public static void rigidRotateQ(double[][] coords, int[] atoms, double angleInDegrees, int from, int to, double[] axis) {
        minusVec(coords[to], coords[from], axis);
        double len = getLength(axis);
        if (len == 0) {
            throw new IllegalArgumentException("The rotation axis has zero length: atoms " + from + " and " + to + " coincide");
        }
        double half = Math.toRadians(angleInDegrees) / 2;
        double s = Math.sin(half) / len;
        double w = Math.cos(half), x = axis[0] * s, y = axis[1] * s, z = axis[2] * s;
        // rotation matrix of the quaternion (w, x, y, z)
        double r00 = 1 - 2 * (y * y + z * z), r01 = 2 * (x * y - w * z), r02 = 2 * (x * z + w * y);
        double r10 = 2 * (x * y + w * z), r11 = 1 - 2 * (x * x + z * z), r12 = 2 * (y * z - w * x);
        double r20 = 2 * (x * z - w * y), r21 = 2 * (y * z + w * x), r22 = 1 - 2 * (x * x + y * y);
        double[] c = coords[from].clone();
        for (int a : atoms) {
            double[] p = coords[a];
            double px = p[0] - c[0], py = p[1] - c[1], pz = p[2] - c[2];
            p[0] = c[0] + r00 * px + r01 * py + r02 * pz;
            p[1] = c[1] + r10 * px + r11 * py + r12 * pz;
            p[2] = c[2] + r20 * px + r21 * py + r22 * pz;
        }
    }

    // ---- coordinate sets

    /** The atom coordinates of the molecule as a new double[atomCount][3]. */
    public static double[][] getCoordniates(Molecule mol) {
        double[][] c = new double[mol.getAtomCount()][];
        for (int i = 0; i < c.length; i++) {
            MolAtom a = mol.getAtom(i);
            c[i] = new double[] {a.getX(), a.getY(), a.getZ()};
        }
        return c;
    }

    /** Sets the atom coordinates of the molecule from coords[i] (for the atoms coords covers). */
    public static void putCoordinates(Molecule mol, double[][] coords) {
        int n = Math.min(mol.getAtomCount(), coords.length);
        for (int i = 0; i < n; i++) {
            mol.getAtom(i).setXYZ(coords[i][0], coords[i][1], coords[i][2]);
        }
    }

    public static double[] arrayCopy(double[] a) {
        return a.clone();
    }

    /** Copies from into to (to must be at least as long). */
    public static void arrayCopy(double[] from, double[] to) {
        System.arraycopy(from, 0, to, 0, from.length);
    }

    /** Deep copy. */
    public static double[][] arrayCopy(double[][] a) {
        double[][] r = new double[a.length][];
        for (int i = 0; i < a.length; i++) {
            r[i] = a[i].clone();
        }
        return r;
    }

    /** Copies the rows of from into the existing rows of to. */
    public static void arrayCopy(double[][] from, double[][] to) {
        for (int i = 0; i < from.length; i++) {
            System.arraycopy(from[i], 0, to[i], 0, from[i].length);
        }
    }

    /** Moves the points so that their centroid is at the origin; returns the old centroid. */
    public static double[] center(double[][] coords) {
        double[] c = new double[3];
        if (coords.length == 0) {
            return c;
        }
        for (double[] p : coords) {
            plusVec(c, p, c);
        }
        mul(c, 1.0 / coords.length);
        for (double[] p : coords) {
            minusVec(p, c, p);
        }
        return c;
    }

    // ---- numbers and text

    /** Relative difference of a and b: |a - b| / max(|a|, |b|), 0 when both are 0. */
    public static double doubleEquals(double a, double b) {
        double m = Math.max(Math.abs(a), Math.abs(b));
        return m == 0 ? 0 : Math.abs(a - b) / m;
    }

    /** The number with at most three decimals. */
    public static String forHumans(double d) {
        String s = new DecimalFormat("0.###", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(d);
        return s.equals("-0") ? "0" : s;
    }

    /** Prints the array to standard output and returns the printed text. */
    public static String wr(int[] a) {
        String s = Arrays.toString(a);
        System.out.println(s);
        return s;
    }

    // ---- molecules

    /**
     * The connected fragments of the molecule as new molecules, ordered by their first atom; the
     * atoms keep their order and properties, the bonds their types.
     */
    public static Molecule[] breakMol(Molecule mol) {
        return mol.findFrags(Molecule.class, 1);
    }

    /** Every molecule of a MOL, SDF or SMILES file, in file order. */
    public static Molecule[] readMols(String file) throws IOException {
        List<Molecule> mols = new ArrayList<>();
        try {
            MolImporter importer = new MolImporter(file);
            try {
                for (Molecule m = importer.read(); m != null; m = importer.read()) {
                    mols.add(m);
                }
            } finally {
                importer.close();
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Cannot read " + file + ": " + e.getMessage(), e);
        }
        return mols.toArray(new Molecule[0]);
    }

    /** Writes the molecule to the file, in the format its extension names (mol, sdf, smiles, ...). */
    public static void writeMol(Molecule mol, String file) throws IOException {
        int dot = file.lastIndexOf('.');
        if (dot < 0 || dot == file.length() - 1) {
            throw new IOException("No format extension in file name " + file);
        }
        String format = file.substring(dot + 1).toLowerCase(Locale.ROOT);
        try (OutputStream os = new FileOutputStream(file)) {
            MolExporter exporter = new MolExporter(os, format);
            exporter.write(mol);
            exporter.close();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Cannot write " + file + ": " + e.getMessage(), e);
        }
    }

    /**
     * Makes the implicit hydrogens of the molecule explicit (appended after the existing atoms)
     * and places them in 3D: first on the ideal positions the parent atom's hybridization and
     * other neighbours give, then relaxed by a short minimization that keeps bond lengths and
     * angles at the parent and pushes the hydrogens away from atoms they come too close to.
     */
    public static void addHydrogens3D(Molecule mol) throws GradientOptimizationException {
        int first = mol.getAtomCount();
        Hydrogenize.convertImplicitHToExplicit(mol);
        int n = mol.getAtomCount();
        if (n == first) {
            return;
        }
        HydrogenPlacer placer = new HydrogenPlacer(mol, first);
        placer.place();
        GradientOptimization opt = new GradientOptimization(placer);
        opt.setGradientRMSLimit(1e-4);
        opt.setMaxStepComponent(0.2);
        opt.run();
        placer.store();
    }

    /**
     * Places the new hydrogens (atoms from index first on) and serves as the function to minimize
     * over their coordinates.
     */
    private static final class HydrogenPlacer implements GradientOptimization.FunctionToMinimize {
        private static final double K_BOND = 300, K_ANGLE = 50, K_CLASH = 30, CLASH_DISTANCE = 2.0;

        private final Molecule mol;
        private final int first;
        private final double[][] c;
        private final int[][] ctab;
        /** per new hydrogen: its parent atom (-1 if it has none) */
        private final int[] parent;
        /** per new hydrogen: the ideal bond length and the cosine of the ideal angle at the parent */
        private final double[] length, cos0;
        private final double[] vars;

        HydrogenPlacer(Molecule mol, int first) {
            this.mol = mol;
            this.first = first;
            c = getCoordniates(mol);
            ctab = mol.getCtab();
            int h = c.length - first;
            parent = new int[h];
            length = new double[h];
            cos0 = new double[h];
            vars = new double[3 * h];
            for (int i = 0; i < h; i++) {
                parent[i] = ctab[first + i].length == 1 ? ctab[first + i][0] : -1;
                if (parent[i] >= 0) {
                    int s = stericNumber(parent[i]);
                    length[i] = bondLength(mol.getAtom(parent[i]).getAtno());
                    cos0[i] = s == 2 ? -1 : s == 3 ? -0.5 : s == 4 ? -1.0 / 3 : Double.NaN;
                }
            }
        }

        /** Puts the hydrogens on the ideal positions around their parents. */
        void place() {
            boolean[] placed = new boolean[c.length];
            Arrays.fill(placed, 0, first, true);
            for (int a = 0; a < c.length; a++) {
                List<Integer> todo = new ArrayList<>();
                List<double[]> known = new ArrayList<>();
                for (int b : ctab[a]) {
                    if (placed[b]) {
                        double[] u = minusVec(c[b], c[a], new double[3]);
                        if (normalize(u)) {
                            known.add(u);
                        }
                    } else if (b >= first && parent[b - first] == a) {
                        todo.add(b);
                    }
                }
                if (todo.isEmpty()) {
                    continue;
                }
                List<double[]> dirs = idealDirections(a, known, stericNumber(a), todo.size(), placed);
                for (int t = 0; t < todo.size(); t++) {
                    int h = todo.get(t);
                    double[] d = dirs.get(t);
                    double len = length[h - first];
                    for (int x = 0; x < 3; x++) {
                        c[h][x] = c[a][x] + len * d[x];
                    }
                    placed[h] = true;
                }
            }
            for (int i = 0; i < parent.length; i++) {
                System.arraycopy(c[first + i], 0, vars, 3 * i, 3);
            }
        }

        /** Writes the hydrogen coordinates into the molecule. */
        void store() {
            for (int i = first; i < c.length; i++) {
                mol.getAtom(i).setXYZ(c[i][0], c[i][1], c[i][2]);
            }
        }

        /** 2 for sp, 3 for sp2, 4 for sp3 atoms; the neighbour count when that is larger. */
        private int stericNumber(int a) {
            MolAtom atom = mol.getAtom(a);
            int doubles = 0;
            boolean triple = false, aromatic = false;
            for (int i = 0; i < atom.getBondCount(); i++) {
                int type = atom.getBond(i).getType();
                doubles += type == MolBond.DOUBLE ? 1 : 0;
                triple |= type == MolBond.TRIPLE;
                aromatic |= type == MolBond.AROMATIC;
            }
            int s = triple || doubles > 1 ? 2 : doubles == 1 || aromatic ? 3 : 4;
            return Math.max(s, ctab[a].length);
        }

        private static double bondLength(int atno) {
            switch (atno) {
                case 5: return 1.19;
                case 6: return 1.09;
                case 7: return 1.01;
                case 8: return 0.96;
                case 9: return 0.92;
                case 14: return 1.48;
                case 15: return 1.42;
                case 16: return 1.34;
                case 17: return 1.27;
                default: return 1.1;
            }
        }

        /**
         * count unit directions from atom a for new neighbours, given the unit directions to its
         * known neighbours and its steric number.
         */
        private List<double[]> idealDirections(int a, List<double[]> known, int steric, int count, boolean[] placed) {
            List<double[]> dirs = new ArrayList<>();
            int m = known.size();
            if (m + count <= steric && steric <= 4) {
                if (m == 0) {
                    double t = 1 / Math.sqrt(3), h = Math.sqrt(3) / 2;
                    double[][] canon = steric == 2 ? new double[][] {{1, 0, 0}, {-1, 0, 0}}
                            : steric == 3 ? new double[][] {{1, 0, 0}, {-0.5, h, 0}, {-0.5, -h, 0}}
                            : new double[][] {{t, t, t}, {t, -t, -t}, {-t, t, -t}, {-t, -t, t}};
                    dirs.addAll(Arrays.asList(canon));
                } else if (m == 1) {
                    double[] u = known.get(0);
                    double[] p = referencePerpendicular(a, u, placed);
                    double[] q = getVector3D(u, p, new double[3]);
                    if (steric == 2) {
                        dirs.add(mul(u.clone(), -1));
                    } else {
                        // sp2: in the plane of the neighbour's substituents; sp3: staggered to them
                        double angle = steric == 3 ? 2 * Math.PI / 3 : Math.acos(-1.0 / 3);
                        double[] phis = steric == 3 ? new double[] {0, Math.PI} : new double[] {Math.PI, Math.PI / 3, -Math.PI / 3};
                        for (double phi : phis) {
                            double[] d = new double[3];
                            for (int x = 0; x < 3; x++) {
                                d[x] = Math.cos(angle) * u[x] + Math.sin(angle) * (Math.cos(phi) * p[x] + Math.sin(phi) * q[x]);
                            }
                            dirs.add(d);
                        }
                    }
                } else {
                    double[] sum = new double[3];
                    for (double[] u : known) {
                        plusVec(sum, u, sum);
                    }
                    double[] b = mul(sum, -1);
                    double[] nrm = getVector3D(known.get(0), known.get(1), new double[3]);
                    boolean bOk = normalize(b), nOk = normalize(nrm);
                    if (m == 2 && steric == 4 && bOk && nOk) {
                        double half = Math.acos(-1.0 / 3) / 2;
                        for (int sign = 1; sign >= -1; sign -= 2) {
                            double[] d = new double[3];
                            for (int x = 0; x < 3; x++) {
                                d[x] = Math.cos(half) * b[x] + sign * Math.sin(half) * nrm[x];
                            }
                            dirs.add(d);
                        }
                    } else if (bOk) {
                        dirs.add(b);
                    } else if (nOk) {
                        dirs.add(nrm);
                    }
                }
            }
            if (dirs.size() < count) {
                dirs = spreadDirections(known, count);
            }
            return dirs;
        }

        /**
         * A unit vector perpendicular to u (the direction from a to its only placed neighbour b),
         * pointing towards another placed neighbour of b when there is one.
         */
        private double[] referencePerpendicular(int a, double[] u, boolean[] placed) {
            int b = -1;
            for (int x : ctab[a]) {
                if (placed[x]) {
                    b = x;
                    break;
                }
            }
            int[] nbs = b < 0 ? new int[0] : ctab[b];
            double[][] candidates = new double[nbs.length + 3][];
            int k = 0;
            for (int x : nbs) {
                if (x != a && placed[x]) {
                    candidates[k++] = minusVec(c[x], c[b], new double[3]);
                }
            }
            candidates[k++] = new double[] {1, 0, 0};
            candidates[k++] = new double[] {0, 1, 0};
            candidates[k++] = new double[] {0, 0, 1};
            for (int i = 0; i < k; i++) {
                double[] p = candidates[i];
                double len = getLength(p);
                minusVec(p, mul(u.clone(), dot3D(p, u)), p);
                if (getLength(p) > 0.1 * len && normalize(p)) {
                    return p;
                }
            }
            throw new IllegalStateException("no perpendicular found");
        }

        /**
         * count directions chosen one by one from a dense set of sphere points, each as far as
         * possible from the known and already chosen directions.
         */
        private static List<double[]> spreadDirections(List<double[]> known, int count) {
            int samples = 400;
            double[][] pts = new double[samples][];
            double golden = Math.PI * (3 - Math.sqrt(5));
            for (int i = 0; i < samples; i++) {
                double z = 1 - 2 * (i + 0.5) / samples, r = Math.sqrt(1 - z * z);
                pts[i] = new double[] {r * Math.cos(golden * i), r * Math.sin(golden * i), z};
            }
            List<double[]> used = new ArrayList<>(known);
            List<double[]> dirs = new ArrayList<>();
            for (int t = 0; t < count; t++) {
                double[] best = pts[0];
                double bestCos = Double.POSITIVE_INFINITY;
                for (double[] p : pts) {
                    double worst = -1;
                    for (double[] u : used) {
                        worst = Math.max(worst, dot3D(p, u));
                    }
                    if (worst < bestCos) {
                        bestCos = worst;
                        best = p;
                    }
                }
                used.add(best);
                dirs.add(best);
            }
            return dirs;
        }

        private static boolean normalize(double[] v) {
            double len = getLength(v);
            if (!(len > 1e-8)) {
                return false;
            }
            mul(v, 1 / len);
            return true;
        }

        @Override
        public double[] getVariables() {
            return vars;
        }

        @Override
        public boolean setVariables(double[] v) {
            for (int i = 0; i < parent.length; i++) {
                System.arraycopy(v, 3 * i, c[first + i], 0, 3);
            }
            return true;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public double getFunctionValue() {
            return evaluate(null);
        }

        @Override
        public double[] getFunctionGradient() {
            double[] g = new double[vars.length];
            evaluate(g);
            return g;
        }

        /**
         * Energy of the hydrogen positions: bond stretch to the parent, deviation of the cosines
         * of the angles at the parent from the ideal one, and clashes closer than CLASH_DISTANCE
         * with atoms more than two bonds away. Adds the gradient to g when g is not null.
         */
        private double evaluate(double[] g) {
            double e = 0;
            double[] v = new double[3], w = new double[3];
            for (int i = 0; i < parent.length; i++) {
                int h = first + i, p = parent[i];
                if (p < 0) {
                    continue;
                }
                double r = getLength(minusVec(c[h], c[p], v));
                if (r == 0) {
                    continue;
                }
                e += K_BOND * (r - length[i]) * (r - length[i]);
                if (g != null) {
                    addGradient(g, h, v, 2 * K_BOND * (r - length[i]) / r);
                }
                if (!Double.isNaN(cos0[i])) {
                    for (int x : ctab[p]) {
                        if (x == h || (x >= first && x < h)) {
                            continue; // angle between two new hydrogens counted once
                        }
                        double rw = getLength(minusVec(c[x], c[p], w));
                        if (rw == 0) {
                            continue;
                        }
                        double cos = dot3D(v, w) / (r * rw);
                        double diff = cos - cos0[i];
                        e += K_ANGLE * diff * diff;
                        if (g != null) {
                            double f = 2 * K_ANGLE * diff;
                            // d cos / d v = w / (r rw) - cos v / r^2
                            for (int k = 0; k < 3; k++) {
                                g[3 * i + k] += f * (w[k] / (r * rw) - cos * v[k] / (r * r));
                                if (x >= first) {
                                    g[3 * (x - first) + k] += f * (v[k] / (r * rw) - cos * w[k] / (rw * rw));
                                }
                            }
                        }
                    }
                }
                for (int y = 0; y < c.length; y++) {
                    if (y == h || y == p || (y >= first && y < h) || bonded(p, y)) {
                        continue; // pairs of new hydrogens counted once
                    }
                    double d2 = getDistSq(c[h], c[y]);
                    if (d2 >= CLASH_DISTANCE * CLASH_DISTANCE) {
                        continue;
                    }
                    double d = Math.sqrt(d2);
                    e += K_CLASH * (CLASH_DISTANCE - d) * (CLASH_DISTANCE - d);
                    if (g != null && d > 0) {
                        double f = -2 * K_CLASH * (CLASH_DISTANCE - d) / d;
                        minusVec(c[h], c[y], w);
                        addGradient(g, h, w, f);
                        if (y >= first) {
                            addGradient(g, y, w, -f);
                        }
                    }
                }
            }
            return e;
        }

        private boolean bonded(int a, int b) {
            for (int x : ctab[a]) {
                if (x == b) {
                    return true;
                }
            }
            return false;
        }

        /** g(atom) += f * v for a new hydrogen atom. */
        private void addGradient(double[] g, int atom, double[] v, double f) {
            int o = 3 * (atom - first);
            g[o] += f * v[0];
            g[o + 1] += f * v[1];
            g[o + 2] += f * v[2];
        }
    }
}
