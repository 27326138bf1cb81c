// Stand-in for outside code that can't be had: the torsion term of the force field,
// E = V/2 (1 - cos(n (phi - phi0))) over the dihedral i-j-k-l, with phi0 a multiple of pi/n.
package beldetia.marvin.modelling.mm.mmff94;

/**
 * A torsion term. Its single internal coordinate is the dihedral (atoms i, j, k, l; j-k is the
 * central bond, in the molecule's bond order); {@code getDerivative()[0]} is dE/dphi per radian.
 */
public class TorsionComponent extends MMFFComponent {
    private final double barrier;
    private final int periodicity;
    /** cos(n phi0): +1 or -1, since n phi0 is a multiple of pi. */
    private final double phase;

    TorsionComponent(double[] xyz, int i, int j, int k, int l, double barrier, int periodicity, double phi0) {
        super(xyz, i, j, k, l);
        this.barrier = barrier;
        this.periodicity = periodicity;
        this.phase = Math.cos(periodicity * phi0) >= 0 ? 1 : -1;
    }

    @Override
    double evaluate(double[] gradient) {
        double[][] dPhi = gradient == null ? null : new double[4][3];
        double phi = dihedral(xyz, atoms[0], atoms[1], atoms[2], atoms[3], dPhi);
        double e = 0.5 * barrier * (1 - phase * Math.cos(periodicity * phi));
        derivative[0] = 0.5 * barrier * phase * periodicity * Math.sin(periodicity * phi);
        if (gradient != null) {
            for (int a = 0; a < 4; a++) {
                add(gradient, atoms[a], derivative[0], dPhi[a]);
            }
        }
        return e;
    }
}
