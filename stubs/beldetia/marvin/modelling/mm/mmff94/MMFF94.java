// Stand-in for outside code that can't be had: a molecular mechanics force field. No package at
// hand computes the named force field's energies, so this is a plain valence force field that
// does the same kind of work: harmonic bond stretch, harmonic-cosine angle bend, periodic
// torsions (3-fold for sp3-sp3, 2-fold for conjugated and double bonds, 6-fold for sp2-sp3) and a
// 12-6 van der Waals term for atoms 1-4 and further apart (1-4 pairs scaled by 1/2), all with
// analytic gradients. Atoms are typed from element, hybridization and bonding (through the
// DREIDING-like typing stand-in); reference bond lengths come from covalent radii corrected for
// bond order and hybridization, reference angles from hybridization and small rings.
// Optimization runs through GradientOptimization.
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.mm.Dreiding;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Force field over one molecule (or complex). Coordinates are held as a flat array, 3 values per
 * atom in the molecule's atom order; energies are in kcal/mol, distances in Angstrom.
 */
public class MMFF94 {
    /** Component kinds for {@link #getMMFFComponents(int)}. */
    private static final int BOND = 101, ANGLE = 102, TORSION = 104;
    private static final int LONE_PAIR_ATNO = 130;
    private static final double BOND_K = 700, ANGLE_K = 100, SCALE_14 = 0.5, SOFT_CORE = 0.7;
    private static final long MAX_PAIRS = 4_000_000L;
    private static final double PAIR_CUTOFF = 10;

    private Molecule molecule;
    private double[] xyz = new double[0];
    private boolean[] movable = new boolean[0];
    private int[] variableAtoms = new int[0];
    private final List<MMFFComponent> components = new ArrayList<>();
    private final List<MMFFComponent> active = new ArrayList<>();
    /** Bonds between two atoms (1, 2 or 3) for pairs up to three bonds apart. */
    private final Map<Long, Integer> separation = new HashMap<>();
    private double[] vdwR = new double[0], vdwD = new double[0];
    private int[] pairI = new int[0], pairJ = new int[0];
    private double[] pairScale = new double[0];
    private double gradientRMSLimit = 1e-3;

    // per-atom typing, valid during set-up
    private int[][] nb;
    private int[] hyb;
    private boolean[] aromatic;
    private Dreiding types;

    public MMFF94() {
    }

    /** Sets up the force field for the molecule; all atoms move in optimization. */
    public void init(Molecule mol) {
        init(mol, null);
    }

    /** Sets up the force field for the molecule; only the given atoms move in optimization. */
    public void init(Molecule mol, int[] atomsToOptimize) {
        molecule = mol.cloneMolecule();
        int n = molecule.getAtomCount();
        xyz = new double[3 * n];
        for (int i = 0; i < n; i++) {
            MolAtom a = molecule.getAtom(i);
            xyz[3 * i] = a.getX();
            xyz[3 * i + 1] = a.getY();
            xyz[3 * i + 2] = a.getZ();
        }
        movable = new boolean[n];
        if (atomsToOptimize == null) {
            Arrays.fill(movable, true);
        } else {
            for (int a : atomsToOptimize) {
                if (a >= 0 && a < n) {
                    movable[a] = true;
                }
            }
        }
        int count = 0;
        for (boolean m : movable) {
            count += m ? 1 : 0;
        }
        variableAtoms = new int[count];
        for (int i = 0, v = 0; i < n; i++) {
            if (movable[i]) {
                variableAtoms[v++] = i;
            }
        }
        components.clear();
        active.clear();
        separation.clear();
        typeAtoms();
        addBondsAndTorsions();
        addAngles();
        for (MMFFComponent c : components) {
            for (int a : c.atoms) {
                if (movable[a]) {
                    active.add(c);
                    break;
                }
            }
        }
        findSeparations();
        setUpPairs();
        nb = null;
        hyb = null;
        aromatic = null;
        types = null;
    }

    /** The terms of one kind: 101 bond stretch, 102 angle bend, 104 torsion (others: none). */
    public Vector<MMFFComponent> getMMFFComponents(int kind) {
        Vector<MMFFComponent> v = new Vector<>();
        for (MMFFComponent c : components) {
            boolean match = kind == TORSION ? c instanceof TorsionComponent
                    : kind == BOND ? c instanceof BondComponent : kind == ANGLE && c instanceof AngleComponent;
            if (match) {
                v.add(c);
            }
        }
        return v;
    }

    /** Van der Waals energy of two atoms at the current coordinates (0 for 1-2 and 1-3 pairs). */
    public double getLongRange_E(int i, int j) {
        return pair(i, j, pairScaleOf(i, j), null)[0];
    }

    /**
     * The van der Waals force along the pair distance, -dE/dr, at the current coordinates:
     * positive when the two atoms repel.
     */
    public double getLongRange_dE(int i, int j) {
        return -pair(i, j, pairScaleOf(i, j), null)[1];
    }

    /** Copies flat coordinates (3 per atom, atom order) into the force field. */
    public void copyCoordinatesFrom(double[] coordinates) {
        System.arraycopy(coordinates, 0, xyz, 0, Math.min(coordinates.length, xyz.length));
    }

    /** A copy of the current coordinates of all atoms, 3 per atom. */
    public double[] getVariables() {
        return xyz.clone();
    }

    public void setGradientRMSLimit(double limit) {
        gradientRMSLimit = limit;
    }

    /** Minimizes the energy over the movable atoms until the gradient RMS limit is reached. */
    public void optimize() throws GradientOptimization.GradientOptimizationException {
        GradientOptimization opt = new GradientOptimization(new Minimized());
        opt.setGradientRMSLimit(gradientRMSLimit);
        opt.setMaxStepComponent(0.5);
        opt.run();
    }

    public void optimize(double gradientRMSLimit) throws GradientOptimization.GradientOptimizationException {
        setGradientRMSLimit(gradientRMSLimit);
        optimize();
    }

    /** The force field's copy of the molecule, with the current coordinates written into it. */
    public Molecule getMoleculeWithLastUsedCoordinates() {
        if (molecule == null) {
            return null;
        }
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            molecule.getAtom(i).setXYZ(xyz[3 * i], xyz[3 * i + 1], xyz[3 * i + 2]);
        }
        return molecule;
    }

    /** The live coordinate array (3 per atom). */
    protected double[] coordinates() {
        return xyz;
    }

    /**
     * Total energy of the terms that touch a movable atom (van der Waals pairs only when
     * nonBonded); when gradient (3 per atom) is given it is overwritten with the gradient.
     */
    protected double energy(double[] gradient, boolean nonBonded) {
        if (gradient != null) {
            Arrays.fill(gradient, 0);
        }
        double e = 0;
        for (MMFFComponent c : active) {
            e += c.evaluate(gradient);
        }
        if (nonBonded) {
            for (int p = 0; p < pairI.length; p++) {
                e += pair(pairI[p], pairJ[p], pairScale[p], gradient)[0];
            }
        }
        return e;
    }

    // ---------------------------------------------------------------- typing and set-up

    private void typeAtoms() {
        int n = molecule.getAtomCount();
        nb = molecule.getCtab();
        hyb = new int[n];
        aromatic = new boolean[n];
        vdwR = new double[n];
        vdwD = new double[n];
        types = new Dreiding();
        types.calculateAtomTypes(molecule);
        for (int i = 0; i < n; i++) {
            String label = Dreiding.getDreidingAtomTypeLabel(types.getDreidingAtomTypeID(i));
            char last = label.isEmpty() ? ' ' : label.charAt(label.length() - 1);
            int atno = molecule.getAtom(i).getAtno();
            aromatic[i] = last == 'R';
            if (atno == 1 || atno == LONE_PAIR_ATNO) {
                hyb[i] = 0;
            } else if (last == '1') {
                hyb[i] = nb[i].length == 2 ? 1 : 3;
            } else if (last == '2' || last == 'R') {
                hyb[i] = 2;
            } else if (last == '3' || nb[i].length >= 2) {
                hyb[i] = 3;
            }
            if (types.isAmideNitrogen(i)) {
                hyb[i] = 2;
            }
            setVdw(i, atno);
        }
    }

    private void setVdw(int i, int atno) {
        // minimum-energy distance (Angstrom) and well depth (kcal/mol) of like pairs
        double[][] table = {{1, 3.195, 0.0152}, {5, 4.02, 0.095}, {6, 3.898, 0.0951}, {7, 3.662, 0.0774},
            {8, 3.405, 0.0957}, {9, 3.472, 0.0725}, {14, 4.27, 0.31}, {15, 4.15, 0.32}, {16, 4.03, 0.344},
            {17, 3.950, 0.2833}, {35, 3.95, 0.32}, {53, 4.15, 0.51}};
        if (molecule.getAtom(i).isPseudo()) {
            return;
        }
        vdwR[i] = 2 * PeriodicSystem.getVanDerWaalsRadius(atno) + 0.3;
        vdwD[i] = 0.1;
        for (double[] row : table) {
            if (row[0] == atno) {
                vdwR[i] = row[1];
                vdwD[i] = row[2];
            }
        }
    }

    private static double covalentRadius(int atno) {
        switch (atno) {
            case 1: return 0.33;
            case 5: return 0.84;
            case 6: return 0.76;
            case 7: return 0.71;
            case 8: return 0.66;
            case 9: return 0.57;
            case 14: return 1.11;
            case 15: return 1.07;
            case 16: return 1.05;
            case 17: return 1.02;
            case 35: return 1.20;
            case 53: return 1.39;
            default: return PeriodicSystem.getCovalentRadius(atno);
        }
    }

    private int atno(int i) {
        return molecule.getAtom(i).getAtno();
    }

    private boolean bonded(int a, int b) {
        for (int x : nb[a]) {
            if (x == b) {
                return true;
            }
        }
        return false;
    }

    /** True when the bond a-b lies on a ring of at most 8 atoms. */
    private boolean inSmallRing(int a, int b) {
        int[] depth = new int[nb.length];
        Arrays.fill(depth, -1);
        List<Integer> queue = new ArrayList<>();
        queue.add(a);
        depth[a] = 0;
        for (int q = 0; q < queue.size(); q++) {
            int x = queue.get(q);
            if (depth[x] >= 7) {
                continue;
            }
            for (int y : nb[x]) {
                if (depth[y] < 0 && !(x == a && y == b)) {
                    if (y == b) {
                        return true;
                    }
                    depth[y] = depth[x] + 1;
                    queue.add(y);
                }
            }
        }
        return false;
    }

    private void addBondsAndTorsions() {
        for (int b = 0; b < molecule.getBondCount(); b++) {
            MolBond bond = molecule.getBond(b);
            int j = molecule.indexOf(bond.getAtom1()), k = molecule.indexOf(bond.getAtom2());
            int order = bond.getType();
            boolean arom = order == MolBond.AROMATIC || (aromatic[j] && aromatic[k] && inSmallRing(j, k));
            boolean amide = (types.isAmideNitrogen(j) && carbonylCarbon(k)) || (types.isAmideNitrogen(k) && carbonylCarbon(j));
            components.add(new BondComponent(xyz, j, k, referenceLength(j, k, arom ? MolBond.AROMATIC : order, amide)));
            addTorsions(j, k, arom ? MolBond.AROMATIC : order, amide);
        }
    }

    /** A carbon with a double bond to oxygen or sulfur. */
    private boolean carbonylCarbon(int c) {
        MolAtom a = molecule.getAtom(c);
        for (int k = 0; a.getAtno() == 6 && k < a.getBondCount(); k++) {
            int x = a.getBond(k).getOtherAtom(a).getAtno();
            if (a.getBond(k).getType() == MolBond.DOUBLE && (x == 8 || x == 16)) {
                return true;
            }
        }
        return false;
    }

    private double referenceLength(int i, int j, int order, boolean amide) {
        if (atno(i) == LONE_PAIR_ATNO || atno(j) == LONE_PAIR_ATNO) {
            double d = MMFFComponent.distance(xyz, i, j);
            return d >= 0.3 && d <= 2.5 ? d : 1.0;
        }
        double r = covalentRadius(atno(i)) + covalentRadius(atno(j));
        switch (order) {
            case MolBond.AROMATIC: return r - 0.13;
            case MolBond.DOUBLE: return r - 0.19;
            case MolBond.TRIPLE: return r - 0.33;
            default:
                for (int a : new int[] {i, j}) {
                    r -= hyb[a] == 2 ? 0.02 : hyb[a] == 1 ? 0.04 : 0;
                }
                return amide ? r - 0.08 : r;
        }
    }

    private void addTorsions(int j, int k, int order, boolean amide) {
        if (hyb[j] < 2 || hyb[k] < 2 || nb[j].length < 2 || nb[k].length < 2 || order == MolBond.TRIPLE) {
            return;
        }
        double v, phi0 = Math.PI;
        int n = 2;
        boolean chalcJ = atno(j) == 8 || atno(j) == 16, chalcK = atno(k) == 8 || atno(k) == 16;
        if (order == MolBond.AROMATIC) {
            v = 25;
        } else if (order == MolBond.DOUBLE) {
            v = 45;
        } else if (hyb[j] == 2 && hyb[k] == 2) {
            v = amide ? 20 : 5;
        } else if (hyb[j] == 3 && hyb[k] == 3) {
            v = 2;
            if (chalcJ && chalcK) {
                phi0 = Math.PI / 2;
            } else {
                n = 3;
            }
        } else if ((hyb[j] == 3 && chalcJ) || (hyb[k] == 3 && chalcK)) {
            v = 2;
        } else {
            v = 1;
            n = 6;
            phi0 = 0;
        }
        List<int[]> quads = new ArrayList<>();
        for (int i : nb[j]) {
            for (int l : nb[k]) {
                if (i != k && l != j && i != l) {
                    quads.add(new int[] {i, l});
                }
            }
        }
        for (int[] q : quads) {
            components.add(new TorsionComponent(xyz, q[0], j, k, q[1], v / quads.size(), n, phi0));
        }
    }

    private void addAngles() {
        for (int j = 0; j < nb.length; j++) {
            int m = nb[j].length;
            if (hyb[j] == 0 || m < 2 || m > 4) {
                continue;
            }
            double[][] theta = new double[m][m];
            double fixedSum = 0;
            int fixed = 0;
            for (int a = 0; a < m; a++) {
                for (int b = a + 1; b < m; b++) {
                    theta[a][b] = ringAngle(nb[j][a], j, nb[j][b]);
                    if (!Double.isNaN(theta[a][b])) {
                        fixedSum += theta[a][b];
                        fixed++;
                    }
                }
            }
            double free = defaultAngle(j);
            if (hyb[j] == 2 && m == 3 && fixed > 0 && fixed < 3) {
                // keep the sp2 centre planar: the other angles share what the ring angles leave
                free = (360 - fixedSum) / (3 - fixed);
            }
            for (int a = 0; a < m; a++) {
                for (int b = a + 1; b < m; b++) {
                    double t = Double.isNaN(theta[a][b]) ? free : theta[a][b];
                    components.add(new AngleComponent(xyz, nb[j][a], j, nb[j][b], Math.toRadians(t)));
                }
            }
        }
    }

    private double defaultAngle(int j) {
        if (hyb[j] == 1 && nb[j].length == 2) {
            return 180;
        }
        if (hyb[j] == 2) {
            return 120;
        }
        if (nb[j].length == 4) {
            return 109.47;
        }
        switch (atno(j)) {
            case 7: return 106.7;
            case 8: return 104.5;
            case 15: return 98;
            case 16: return 96;
            default: return 109.47;
        }
    }

    /** Reference angle (degrees) of i-j-k when it lies in a 3, 4 or 5 membered ring, else NaN. */
    private double ringAngle(int i, int j, int k) {
        if (bonded(i, k)) {
            return 60;
        }
        for (int c : nb[i]) {
            if (c != j && bonded(c, k)) {
                return 90;
            }
        }
        for (int a : nb[i]) {
            for (int b : nb[k]) {
                if (a != j && b != j && a != b && a != k && b != i && bonded(a, b)) {
                    return hyb[j] == 2 ? 108 : 105;
                }
            }
        }
        return Double.NaN;
    }

    private static long key(int i, int j) {
        return i < j ? ((long) i << 32) | j : ((long) j << 32) | i;
    }

    private void findSeparations() {
        int[] depth = new int[nb.length];
        Arrays.fill(depth, -1);
        List<Integer> seen = new ArrayList<>();
        for (int s = 0; s < nb.length; s++) {
            seen.clear();
            seen.add(s);
            depth[s] = 0;
            for (int q = 0; q < seen.size(); q++) {
                int x = seen.get(q);
                if (depth[x] == 3) {
                    continue;
                }
                for (int y : nb[x]) {
                    if (depth[y] < 0) {
                        depth[y] = depth[x] + 1;
                        seen.add(y);
                        if (y > s) {
                            separation.put(key(s, y), depth[y]);
                        }
                    }
                }
            }
            for (int x : seen) {
                depth[x] = -1;
            }
        }
    }

    /** Scale of the van der Waals term of a pair: 0 for 1-2 and 1-3 pairs and lone pairs. */
    private double pairScaleOf(int i, int j) {
        if (i == j || vdwD[i] == 0 || vdwD[j] == 0) {
            return 0;
        }
        Integer s = separation.get(key(i, j));
        return s == null ? 1 : s == 3 ? SCALE_14 : 0;
    }

    private void setUpPairs() {
        int n = movable.length;
        boolean cut = (long) variableAtoms.length * n > MAX_PAIRS;
        List<int[]> list = new ArrayList<>();
        for (int i : variableAtoms) {
            for (int j = 0; j < n; j++) {
                if (j == i || (movable[j] && j < i) || pairScaleOf(i, j) == 0) {
                    continue;
                }
                if (cut && MMFFComponent.distance(xyz, i, j) > PAIR_CUTOFF) {
                    continue;
                }
                list.add(new int[] {i, j});
            }
        }
        pairI = new int[list.size()];
        pairJ = new int[list.size()];
        pairScale = new double[list.size()];
        for (int p = 0; p < pairI.length; p++) {
            pairI[p] = list.get(p)[0];
            pairJ[p] = list.get(p)[1];
            pairScale[p] = pairScaleOf(pairI[p], pairJ[p]);
        }
    }

    /**
     * The 12-6 pair term {E, dE/dr}; below SOFT_CORE times the minimum distance it continues
     * linearly, so that overlapping atoms get finite forces. Adds the gradient when given.
     */
    private double[] pair(int i, int j, double scale, double[] gradient) {
        if (scale == 0) {
            return new double[2];
        }
        double r0 = 0.5 * (vdwR[i] + vdwR[j]), d = scale * Math.sqrt(vdwD[i] * vdwD[j]);
        double[] v = MMFFComponent.diff(xyz, j, i);
        double r = Math.sqrt(MMFFComponent.dot(v, v));
        double rs = Math.max(r, SOFT_CORE * r0);
        double x = Math.pow(r0 / rs, 6);
        double e = d * (x * x - 2 * x);
        double de = 12 * d / rs * (x - x * x);
        e += de * (r - rs);
        if (gradient != null && r > 1e-9) {
            MMFFComponent.add(gradient, i, de / r, v);
            MMFFComponent.add(gradient, j, -de / r, v);
        }
        return new double[] {e, de};
    }

    // ---------------------------------------------------------------- terms

    /** Bond stretch E = K/2 (r - r0)^2; internal coordinate: the distance. */
    private static final class BondComponent extends MMFFComponent {
        private final double r0;

        BondComponent(double[] xyz, int i, int j, double r0) {
            super(xyz, i, j);
            this.r0 = r0;
        }

        @Override
        double evaluate(double[] gradient) {
            double[] v = diff(xyz, atoms[1], atoms[0]);
            double r = Math.sqrt(dot(v, v));
            derivative[0] = BOND_K * (r - r0);
            if (gradient != null && r > 1e-9) {
                add(gradient, atoms[0], derivative[0] / r, v);
                add(gradient, atoms[1], -derivative[0] / r, v);
            }
            return 0.5 * BOND_K * (r - r0) * (r - r0);
        }
    }

    /**
     * Angle bend in harmonic cosine form, E = C/2 (cos t - cos t0)^2 with C = K / sin^2 t0, or
     * E = K (1 + cos t) for a linear reference; internal coordinate: the angle i-j-k.
     */
    private static final class AngleComponent extends MMFFComponent {
        private final double cos0, c;
        private final boolean linear;

        AngleComponent(double[] xyz, int i, int j, int k, double theta0) {
            super(xyz, i, j, k);
            linear = theta0 > Math.PI - 1e-6;
            cos0 = Math.cos(theta0);
            c = linear ? ANGLE_K : ANGLE_K / (Math.sin(theta0) * Math.sin(theta0));
        }

        @Override
        double evaluate(double[] gradient) {
            double[] u = diff(xyz, atoms[1], atoms[0]), w = diff(xyz, atoms[1], atoms[2]);
            double lu = Math.sqrt(dot(u, u)), lw = Math.sqrt(dot(w, w));
            if (lu < 1e-9 || lw < 1e-9) {
                derivative[0] = 0;
                return 0;
            }
            double cos = Math.max(-1, Math.min(1, dot(u, w) / (lu * lw)));
            double e = linear ? c * (1 + cos) : 0.5 * c * (cos - cos0) * (cos - cos0);
            double dEdCos = linear ? c : c * (cos - cos0);
            derivative[0] = -dEdCos * Math.sqrt(1 - cos * cos);
            if (gradient != null) {
                double[] gi = new double[3], gk = new double[3];
                for (int x = 0; x < 3; x++) {
                    gi[x] = w[x] / (lu * lw) - cos * u[x] / (lu * lu);
                    gk[x] = u[x] / (lu * lw) - cos * w[x] / (lw * lw);
                }
                add(gradient, atoms[0], dEdCos, gi);
                add(gradient, atoms[2], dEdCos, gk);
                add(gradient, atoms[1], -dEdCos, gi);
                add(gradient, atoms[1], -dEdCos, gk);
            }
            return e;
        }
    }

    /** The minimized function over the coordinates of the movable atoms. */
    private final class Minimized implements GradientOptimization.FunctionToMinimize {
        private final double[] vars = new double[3 * variableAtoms.length];
        private final double[] grad = new double[vars.length];
        private final double[] full = new double[xyz.length];
        private boolean fresh;
        private double value;

        Minimized() {
            for (int v = 0; v < variableAtoms.length; v++) {
                System.arraycopy(xyz, 3 * variableAtoms[v], vars, 3 * v, 3);
            }
        }

        private void update() {
            if (!fresh) {
                value = energy(full, true);
                for (int v = 0; v < variableAtoms.length; v++) {
                    System.arraycopy(full, 3 * variableAtoms[v], grad, 3 * v, 3);
                }
                fresh = true;
            }
        }

        @Override
        public double getFunctionValue() {
            update();
            return value;
        }

        @Override
        public double[] getFunctionGradient() {
            update();
            return grad;
        }

        @Override
        public boolean setVariables(double[] variables) {
            for (int v = 0; v < variableAtoms.length; v++) {
                System.arraycopy(variables, 3 * v, xyz, 3 * variableAtoms[v], 3);
            }
            fresh = false;
            return true;
        }

        @Override
        public double[] getVariables() {
            return vars;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }
    }
}
