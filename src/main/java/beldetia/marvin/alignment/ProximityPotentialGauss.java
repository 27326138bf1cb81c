/*
 * Gaussian overlap penalty weight·exp(-c·d²), where c is derived from weight and radius.
 * setVanDerWaalsRadius must run before values are meaningful. At d = 0 the value equals the
 * weight, and it decays with distance.
 */
package beldetia.marvin.alignment;

import static java.lang.Math.PI;
import static java.lang.Math.exp;
import static java.lang.Math.pow;

/**
 * A ProximityPotential configures a penalty caused by the overlap of two atoms.
 * 
 * 
 */
class ProximityPotentialGauss implements ProximityPotential {

    /**
     * Stays 0 until setVanDerWaalsRadius is called; until then every value is just the weight.
     */
    double gaussCoefficient = 0;
    double vanDerWaalsRadius;
    double weight;
    static final double EXPONENT = 1.0 / 3.0;

    public ProximityPotentialGauss(double weight) {
        super();
        this.weight = weight;

    }

    // =========================================================================
    // ProximityPotential implementation
    // =========================================================================

    @Override
    public double functionValue(double distance2) {
        // Despite its name, distance2 is the plain distance; it is squared here.
        return weight * exp(-gaussCoefficient * distance2 * distance2);
    }

    @Override
    public PotentialType getType() {
        return PotentialType.PROX_GAUSS;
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
    public double functionDerivateDividedByDist(double distance) {
        // d/dd of weight·exp(-c·d²) is -2·c·d·weight·exp(...), and dividing by d removes d, so no
        // small-distance guard is needed.
        return weight * -2 * gaussCoefficient
                * exp(-gaussCoefficient * distance * distance);
    }

    @Override
    public void setVanDerWaalsRadius(double vanDerWaalsRadius) {
        this.vanDerWaalsRadius = vanDerWaalsRadius;
        // Larger weight shrinks V and so raises c. Example weight 1, radius 1.5: V ≈ 4.189, cube
        // root of V² ≈ 2.599, c ≈ π/2.599/2.25 ≈ 0.537, so the value at d = 1.5 is about
        // exp(-1.209) ≈ 0.30.
        double V = 4 / 3.0 * PI / weight;
        gaussCoefficient = PI
                / pow(V * V, EXPONENT) / (vanDerWaalsRadius * vanDerWaalsRadius);
    }
}
