package beldetia.marvin.alignment;

import java.io.Serializable;

/**
 * Energy of a constraint as a function of a distance.
 */
interface PotentialFunction extends Serializable {

    double functionValue(double x);

    /**
     * Derivative of functionValue at x divided by x.
     */
    double functionDerivateDividedByDist(double x);

    PotentialType getType();

    double getWeight();

    /**
     * Absolute tolerance used to decide whether the constraint holds.
     */
    double getTolerance();

    /**
     * True when x is within the tolerance of the potential.
     */
    boolean isOk(double x);
}
