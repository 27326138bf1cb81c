/*
 * Cubic overlap penalty weight·(r−x)³ when the distance x is at most the radius r, and zero beyond
 * it. Example r = 3, x = 2, weight 2: value 2, derivative −6, derivative over distance −3.
 */
package beldetia.marvin.alignment;

/**
 * A ProximityPotential configures a penalty caused by the overlap of two atoms.
 */
class ProximityPotentialSimple
        implements ProximityPotential {

    double vanDerWaalsRadius;
    double weight;

    public ProximityPotentialSimple(double weight) {
        super();
        this.weight = weight;
    }

    @Override
    public double functionValue(double x) {
        // At x equal to r, z is 0, so both branches meet at zero and the penalty is continuous.
        if (x > vanDerWaalsRadius)
            return 0;
        else {
            double z = vanDerWaalsRadius - x;
            return z * z * z * weight;

        }
    }

    private double derivative(double x) {
        if (x > vanDerWaalsRadius)
            return 0;
        else {
            double z = vanDerWaalsRadius - x;
            // Derivative of weight·(r−x)³ with respect to x; it also reaches zero at x = r.
            return -3 * z * z * weight;

        }
    }

    @Override
    public PotentialType getType() {
        return PotentialType.PROX_SIMPLE;
    }

    @Override
    public double getWeight() {
        return weight;
    }

    @Override
    public double getTolerance() {
        return vanDerWaalsRadius;
    }

    @Override
    public boolean isOk(double x) {
        return x > vanDerWaalsRadius;
    }

    @Override
    public double functionDerivateDividedByDist(double dij) {

        // Guards the division below against distances near zero, where it would blow up.
        if (dij < 1e-6)
            throw new UnsupportedOperationException("Distance too small.");

        return derivative(dij) / dij;
    }

    @Override
    public void setVanDerWaalsRadius(double vanDerWaalsRadius) {
        this.vanDerWaalsRadius = vanDerWaalsRadius;

    }
}
