/*
 * Bowl-shaped overlap penalty around the summed van der Waals radius, with a fixed weight of 1.
 * The radius stays 0 until setVanDerWaalsRadius is called, and both energy and tolerance depend on
 * it.
 */
package beldetia.marvin.alignment;

/**
 * A ProximityPotential configures a penalty caused by the overlap of two atoms.
 * 
 * 
 */
class ProximityPotentialComplex
        implements ProximityPotential {

    BowlFunction bowlFunction;
    double vanDerWaalsRadius;

    public ProximityPotentialComplex() {
        super();
        bowlFunction = new BowlFunction(1, 0.5);
    }

    @Override
    public double functionValue(double x) {
        return bowlFunction.computeEnergy(x, vanDerWaalsRadius, false);

    }

    @Override
    public PotentialType getType() {
        return PotentialType.PROX_COMPLEX;
    }

    @Override
    public double getWeight() {
        return 1;
    }

    @Override
    public double getTolerance() {
        return vanDerWaalsRadius;
    }

    @Override
    public boolean isOk(double x) {
        // Strict comparison: a distance exactly equal to the radius is not accepted.
        return x > vanDerWaalsRadius;
    }

    @Override
    public double functionDerivateDividedByDist(double dij) {
        // Dividing by dij turns the bowl's slope into the derivative-over-distance form; dij must
        // not be zero.
        return bowlFunction.computeDerivative(dij, vanDerWaalsRadius, false) / dij;
    }

    @Override
    public void setVanDerWaalsRadius(double vanDerWaalsRadius) {
        this.vanDerWaalsRadius = vanDerWaalsRadius;
    }
}
