package beldetia.marvin.alignment;

/**
 * Interface definition to describe a constraint
 */
interface ConstraintIf {

    double[] getValues();

    double[] getGradients();

    void recalculate();

    double getEnergy();

    double getPenalty();

    double getDeviation();

    double getDerivative();

    double getWeight();

    boolean isValid();

    String toString();

    /**
     * True when the constraint currently holds, as checkMatch reads it.
     */
    boolean isMatched();
}
