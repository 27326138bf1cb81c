// Stand-in for outside code that can't be had: one energy term of the force field (a bond
// stretch, angle bend, torsion or van der Waals pair) over the force field's live coordinates.
package beldetia.marvin.modelling.mm.mmff94;

/**
 * An energy term. {@link #getEnergy()} evaluates it at the force field's current coordinates and
 * stores the derivatives of the energy by the term's internal coordinates (distance in Angstrom,
 * angles in radians), which {@link #getDerivative()} then returns in the order of
 * {@link #getInternalCoordinates()}. Energies are in kcal/mol.
 */
public abstract class MMFFComponent {

    /** An internal coordinate: 2 atoms for a distance, 3 for an angle, 4 for a dihedral. */
    public static final class InternalCoordinate {
        private final int[] atoms;

        InternalCoordinate(int... atoms) {
            this.atoms = atoms;
        }

        /** The atom indices in order (shared array: do not change it). */
        public int[] getAtomIndeces() {
            return atoms;
        }
    }

    final double[] xyz;
    final int[] atoms;
    final double[] derivative;
    private final InternalCoordinate[] coordinates;

    MMFFComponent(double[] xyz, int... atoms) {
        this.xyz = xyz;
        this.atoms = atoms;
        this.coordinates = new InternalCoordinate[] {new InternalCoordinate(atoms)};
        this.derivative = new double[1];
    }

    public double getEnergy() {
        return evaluate(null);
    }

    /** Derivatives of the energy by the internal coordinates, as of the last evaluation. */
    public double[] getDerivative() {
        return derivative;
    }

    public InternalCoordinate[] getInternalCoordinates() {
        return coordinates;
    }

    /**
     * Evaluates the term: returns the energy, stores the internal derivatives and, when gradient
     * is not null, adds the Cartesian gradient (3 values per atom) to it.
     */
    abstract double evaluate(double[] gradient);

    /** Adds f times the 3-vector v to the gradient entries of atom a. */
    static void add(double[] gradient, int a, double f, double[] v) {
        gradient[3 * a] += f * v[0];
        gradient[3 * a + 1] += f * v[1];
        gradient[3 * a + 2] += f * v[2];
    }

    /** Difference vector x_b - x_a. */
    static double[] diff(double[] xyz, int a, int b) {
        return new double[] {xyz[3 * b] - xyz[3 * a], xyz[3 * b + 1] - xyz[3 * a + 1], xyz[3 * b + 2] - xyz[3 * a + 2]};
    }

    static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    static double[] cross(double[] a, double[] b) {
        return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    /** Distance of atoms a and b. */
    static double distance(double[] xyz, int a, int b) {
        double[] d = diff(xyz, a, b);
        return Math.sqrt(dot(d, d));
    }

    /**
     * Dihedral angle of a-b-c-d in (-pi, pi] (IUPAC sign: positive clockwise looking from b to
     * c). When dPhi (4 x 3) is given, it receives the derivatives of the angle by the four atoms'
     * positions; they are left zero for a degenerate (linear) arrangement.
     */
    static double dihedral(double[] xyz, int a, int b, int c, int d, double[][] dPhi) {
        double[] b1 = diff(xyz, a, b), b2 = diff(xyz, b, c), b3 = diff(xyz, c, d);
        double[] m = cross(b1, b2), n = cross(b2, b3);
        double len2 = Math.sqrt(dot(b2, b2));
        double phi = Math.atan2(len2 * dot(b1, n), dot(m, n));
        if (dPhi != null) {
            double mm = dot(m, m), nn = dot(n, n);
            for (double[] row : dPhi) {
                java.util.Arrays.fill(row, 0);
            }
            if (mm < 1e-12 || nn < 1e-12 || len2 < 1e-9) {
                return phi;
            }
            double f12 = dot(b1, b2) / (len2 * len2), f32 = dot(b3, b2) / (len2 * len2);
            for (int k = 0; k < 3; k++) {
                double ga = -len2 / mm * m[k];
                double gd = len2 / nn * n[k];
                dPhi[0][k] = ga;
                dPhi[3][k] = gd;
                dPhi[1][k] = -ga * (1 + f12) + gd * f32;
                dPhi[2][k] = -gd * (1 + f32) + ga * f12;
            }
        }
        return phi;
    }
}
