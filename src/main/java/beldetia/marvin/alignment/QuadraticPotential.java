package beldetia.marvin.alignment;

import static java.lang.Math.abs;

/**
 * Represents a optimization constraint: e(x)= weight*(r0-x)*(r0-x), where x is
 * the current value r0 is a reference and weight is a scalar coefficient.
 * 
 * 
 */
class QuadraticPotential implements PotentialFunction {

	/**
	 * scalar coefficient
	 */
	double weight;

	/**
	 * reference value
	 */
	double r0;

	/**
	 * absolut tolerance
	 */
	double tolerance;

	/**
	 * 
	 * @param r0
	 *            reference value
	 * @param weight
	 *            scalar coefficient. Value may vary on optimization process.
	 * @param tolerance
	 *            Used to determine if all constraints are satisfied. I.e. a
	 *            fixed absolute value.
	 */
	public QuadraticPotential(double r0, double weight, double tolerance) {
		super();
		this.r0 = r0;
		this.tolerance = tolerance;
		this.weight = weight;
	}

	public double functionValue(double x) {
		double dx = r0 - x;
		return weight * dx * dx;
	}

	/**
	 * Distances under 1e-6 are rejected so the division by x stays finite.
	 */
	public double functionDerivateDividedByDist(double x) {
		if (x < 1e-6)
			throw new UnsupportedOperationException("Distance too small.");
		double de = r0 - x;
		// Derivative of weight*(r0-x)^2 divided by x, for example r0 3, x 2, weight 1 gives -1.
		return -weight * 2 * de / x;
	}

	public void setR0(double r0) {
		this.r0 = r0;
	}

	public double getR0() {
		return r0;
	}

	public PotentialType getType() {
		return PotentialType.QUADRATIC;
	}

	public double getWeight() {
		return weight;
	}

	public void setWeight(double weight) {
		this.weight = weight;
	}

	public double getTolerance() {
		return tolerance;
	}

	@Override
	public boolean isOk(double x) {
		// A strict bound: a deviation equal to the tolerance fails.
		return abs(x - r0) < tolerance;
	}

}
