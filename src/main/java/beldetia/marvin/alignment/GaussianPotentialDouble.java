/*
 * Combines two Gaussian potentials. Value and derivative are the sums of both, while the weight
 * comes from the first and the tolerance check from the second.
 */
package beldetia.marvin.alignment;

class GaussianPotentialDouble implements PotentialFunction {

    GaussianPotential first;
    GaussianPotential second;
    double ratio = 0.2;

    public GaussianPotentialDouble(double a_sec, double b_sec) {

        throw  new UnsupportedOperationException("Not yet implemented");
    }

    public double functionValue(double d) {
        // Both first and second must be set before these methods are called, since each method
        // delegates to them.
        return first.functionValue(d) + second.functionValue(d);
    }

    public double functionDerivateDividedByDist(double d) {
        return first.functionDerivateDividedByDist(d) + second.functionDerivateDividedByDist(d);
    }

    public PotentialType getType() {
        return PotentialType.GAUSSIAN_DOUBLE;
    }

    public double getWeight() {
        return first.getWeight();
    }

    /**
     * The tolerance of the second potential, which isOk tests against.
     */
    @Override
    public double getTolerance() {
        return second.getTolerance();
    }

    public boolean isOk(double d) {
        return second.isOk(d);
    }
}
