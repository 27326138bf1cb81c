/*
 * Quadratic penalty weight·x² pulling the value toward zero; isOk accepts values strictly below
 * the tolerance.
 */
package beldetia.marvin.alignment;

class QuadraticPotentialZeroR0 implements PotentialFunction {

    double weight;
    double tolerance;

    public QuadraticPotentialZeroR0(double weight, double tolerance) {
        super();
        this.tolerance = tolerance;
        this.weight = weight;
    }

    @Override
    public double functionValue(double x) {
        return weight * x * x;
    }

    @Override
    public double functionDerivateDividedByDist(double x) {
        // The derivative 2·weight·x divided by x is the constant 2·weight, so no small-x guard is
        // needed. Example weight 3, x = 0.5: value 0.75, result 6.
        return weight * 2;
    }

    @Override
    public PotentialType getType() {
        return PotentialType.QUADRATIC;
    }

    @Override
    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    @Override
    public double getTolerance() {
        return tolerance;
    }

    @Override
    public boolean isOk(double x) {
        return x < tolerance;
    }
}
