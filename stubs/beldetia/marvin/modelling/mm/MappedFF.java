// Stand-in for outside code that can't be had: force field optimization of a molecule whose
// mapped atoms are pulled onto the positions of their partners in a template molecule. The
// energy is the force field stand-in's energy of the second molecule plus harmonic restraints
// k w |x_i - y_map(i)|^2 on its mapped atoms.
package beldetia.marvin.modelling.mm;

import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.mm.mmff94.MMFF94;
import beldetia.marvin.modelling.util.SimpleCanceller;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * The function to minimize for the mapped optimization. Its variables are the coordinates of the
 * moving atoms of the second molecule (3 per atom, in atom order): the mapped atoms always, the
 * unmapped ones too when optimizeUnPaired is set.
 */
public class MappedFF implements GradientOptimization.FunctionToMinimize {
    private static final double RESTRAINT_K = 50;

    /** Gives this class the force field's energy and live coordinates. */
    private static final class Field extends MMFF94 {
        double total(double[] gradient, boolean nonBonded) {
            return energy(gradient, nonBonded);
        }

        double[] xyz() {
            return coordinates();
        }
    }

    private final Field field = new Field();
    private final boolean nonBonded;
    private final int[] moving;
    private final int[] mapping;
    private final double[] target;
    private final double[] weight;
    private final double[] variables;
    private final double[] gradient;
    private final double[] full;
    private boolean fresh;
    private double value;
    private SimpleCanceller canceller;
    private boolean cancelled;

    /**
     * @param m1 the template, left unchanged
     * @param m2 the molecule to optimize (a copy is optimized; see getMoleculeWithLastUsedCoordinates)
     * @param mapping for each atom of m2 the index of its partner in m1, or -1
     * @param optimizeUnPaired whether the unmapped atoms of m2 move too (else they stay fixed)
     * @param nonBonded whether the force field's van der Waals terms take part
     * @param weights restraint weight per atom of m2, or null for weight 1 on every mapped atom
     * @throws InconsistentMCSException when the mapping cannot be satisfied: wrong length or
     *         indices, an atom mapped twice, different elements, or two bonded atoms mapped onto
     *         template atoms too far apart to be bonded
     */
    public MappedFF(Molecule m1, Molecule m2, int[] mapping, boolean optimizeUnPaired, boolean nonBonded,
                    double[] weights) {
        int n = m2.getAtomCount();
        check(m1, m2, mapping);
        this.mapping = mapping.clone();
        this.nonBonded = nonBonded;
        target = new double[3 * n];
        weight = new double[n];
        int count = 0;
        for (int i = 0; i < n; i++) {
            if (mapping[i] >= 0) {
                MolAtom t = m1.getAtom(mapping[i]);
                target[3 * i] = t.getX();
                target[3 * i + 1] = t.getY();
                target[3 * i + 2] = t.getZ();
                weight[i] = weights == null ? 1 : weights[i];
            }
            if (mapping[i] >= 0 || optimizeUnPaired) {
                count++;
            }
        }
        moving = new int[count];
        count = 0;
        for (int i = 0; i < n; i++) {
            if (mapping[i] >= 0 || optimizeUnPaired) {
                moving[count++] = i;
            }
        }
        field.init(m2, moving);
        variables = new double[3 * moving.length];
        gradient = new double[variables.length];
        full = new double[3 * n];
        double[] xyz = field.xyz();
        for (int v = 0; v < moving.length; v++) {
            System.arraycopy(xyz, 3 * moving[v], variables, 3 * v, 3);
        }
    }

    private static void check(Molecule m1, Molecule m2, int[] mapping) {
        int n = m2.getAtomCount();
        if (mapping.length != n) {
            throw new InconsistentMCSException("Mapping length " + mapping.length + " differs from the atom count " + n);
        }
        boolean[] used = new boolean[m1.getAtomCount()];
        int mapped = 0;
        for (int i = 0; i < n; i++) {
            int j = mapping[i];
            if (j < 0) {
                continue;
            }
            if (j >= used.length || used[j]) {
                throw new InconsistentMCSException("Atom " + (i + 1) + " is mapped to an invalid or already used atom " + (j + 1));
            }
            used[j] = true;
            mapped++;
            if (m1.getAtom(j).getAtno() != m2.getAtom(i).getAtno()) {
                throw new InconsistentMCSException("Atom " + (i + 1) + " is mapped to an atom of another element");
            }
        }
        if (mapped == 0) {
            throw new InconsistentMCSException("No mapped atoms");
        }
        for (int b = 0; b < m2.getBondCount(); b++) {
            MolBond bond = m2.getBond(b);
            int i = m2.indexOf(bond.getAtom1()), k = m2.indexOf(bond.getAtom2());
            if (mapping[i] < 0 || mapping[k] < 0) {
                continue;
            }
            MolAtom a = m1.getAtom(mapping[i]), c = m1.getAtom(mapping[k]);
            double dx = a.getX() - c.getX(), dy = a.getY() - c.getY(), dz = a.getZ() - c.getZ();
            double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (d > Math.max(2.3, 1.2 * bond.getLength())) {
                throw new InconsistentMCSException("Bonded atoms " + (i + 1) + " and " + (k + 1)
                        + " are mapped onto template atoms " + String.format("%.2f", d) + " A apart");
            }
        }
    }

    public void setCanceller(SimpleCanceller canceller) {
        this.canceller = canceller;
    }

    /** True once the canceller has asked to stop (it is not asked again after that). */
    @Override
    public boolean isCancelled() {
        if (!cancelled && canceller != null) {
            cancelled = canceller.isCancelled();
        }
        return cancelled;
    }

    /** The optimized copy of the second molecule with the current coordinates. */
    public Molecule getMoleculeWithLastUsedCoordinates() {
        return field.getMoleculeWithLastUsedCoordinates();
    }

    private void update() {
        if (fresh) {
            return;
        }
        double[] xyz = field.xyz();
        value = field.total(full, nonBonded);
        for (int i = 0; i < mapping.length; i++) {
            if (mapping[i] < 0 || weight[i] == 0) {
                continue;
            }
            double k = RESTRAINT_K * weight[i];
            for (int x = 0; x < 3; x++) {
                double d = xyz[3 * i + x] - target[3 * i + x];
                value += k * d * d;
                full[3 * i + x] += 2 * k * d;
            }
        }
        for (int v = 0; v < moving.length; v++) {
            System.arraycopy(full, 3 * moving[v], gradient, 3 * v, 3);
        }
        fresh = true;
    }

    @Override
    public double getFunctionValue() {
        update();
        return value;
    }

    @Override
    public double[] getFunctionGradient() {
        update();
        return gradient;
    }

    @Override
    public boolean setVariables(double[] vars) {
        double[] xyz = field.xyz();
        for (int v = 0; v < moving.length; v++) {
            System.arraycopy(vars, 3 * v, xyz, 3 * moving[v], 3);
        }
        fresh = false;
        return true;
    }

    @Override
    public double[] getVariables() {
        return variables;
    }
}
