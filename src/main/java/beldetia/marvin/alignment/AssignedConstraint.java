package beldetia.marvin.alignment;

/**
 * Constraint bound to an index; while assigned it contributes no deviation
 * or derivative.
 */
abstract class AssignedConstraint extends Constraint implements AssignedConstraintIf {
    boolean assigned = false;
    int index;

    public AssignedConstraint(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Current measured value of the constrained quantity.
     */
    public abstract double getValue();

    /**
     * @return zero while the constraint is assigned
     */
    @Override
    public double getDeviation() {
        // An assigned constraint adds nothing to the deviation or the gradient, so it is excluded
        // from the optimization.
        if (isAssigned()) {
            return 0.0;
        } else {
            return super.getDeviation();
        }
    }

    /**
     * @return zero while the constraint is assigned
     */
    @Override
    public double getDerivative() {
        if (isAssigned()) {
            return 0.0;
        } else {
            return super.getDerivative();
        }
    }

    public boolean isAssigned() {
        return assigned;
    }

    public void setAssigned(boolean b) {
        assigned = b;
    }

    public boolean matchesIndex(int argIndex) {
        return argIndex == this.index;
    }

    abstract public boolean isSatisfied();
}
