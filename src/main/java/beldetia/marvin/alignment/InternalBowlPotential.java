/*
 * Bowl distance potential around dist0. Energy and derivative come from the inherited bowl
 * formulas, measured against dist0 + 0.7·tolerance when the distance is above dist0 and against
 * dist0 − 0.7·tolerance otherwise.
 */
package beldetia.marvin.alignment;

class InternalBowlPotential extends BowlFunction implements PotentialFunction {

  public final static double INTERNAL_RADIUS_SCALE = 0.7;
  double dist0;
  double tolerance;

  public InternalBowlPotential(double weight, double tolerance, double dist0) {
    super(weight, weight / 2);
    this.dist0 = dist0;
    this.tolerance = tolerance;
  }

  @Override
  public double functionValue(double x) {
    // With dist0 = 2 and tolerance = 1, x = 3 is measured against 2.7 and x = 1.5 against 1.3.
    return computeEnergy(x, (x > dist0) ?  dist0 + tolerance*INTERNAL_RADIUS_SCALE : dist0 - tolerance*INTERNAL_RADIUS_SCALE, x > dist0);
  }

  private double bowlDerivative(double x) {
    return computeDerivative(x, (x > dist0) ? dist0 + tolerance * INTERNAL_RADIUS_SCALE : dist0 - tolerance * INTERNAL_RADIUS_SCALE, x > dist0);
  }

  public double getDist0() {
    return dist0;
  }

  @Override
  public double getTolerance() {
    return tolerance;
  }

  @Override
  public boolean isOk(double dist) {
    // Acceptance uses the full tolerance, which is wider than the 0.7-scaled reference points of
    // the energy.
    return Math.abs(dist - dist0) < tolerance;
  }

  @Override
  public PotentialType getType() {
    return PotentialType.BOWL;
  }

  @Override
  public double functionDerivateDividedByDist(double dist) {
    // Guards the division by dist; distances below 1e-6 throw instead.
    if (dist < 1.0 / 1e6) {
      throw new UnsupportedOperationException("distance too small");
    }
    return bowlDerivative(dist) / dist;
  }
}
