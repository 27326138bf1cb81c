package beldetia.marvin.alignment;

/**
 * Interface definition to describe an assigned constraint
 */
interface AssignedConstraintIf extends ConstraintIf {
    /**
     * Index of the molecule or atom this constraint is bound to.
     */
    int getIndex();

    double getValue();

    boolean isAssigned();

    void setAssigned(boolean b);

    boolean matchesIndex(int argIndex);

    /**
     * True when the current value lies inside the constraint's limits.
     */
    boolean isSatisfied();
}
