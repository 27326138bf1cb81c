package beldetia.marvin.alignment;

import java.util.Iterator;

/**
 * a class to represent a list composed of AssignedConstraints
 */
class AssignedConstraintList extends ConstraintList {

    public AssignedConstraintList() {
    }

    public void setAllAssigned(boolean b) {
        for (AssignedConstraintIf c : (Iterable<AssignedConstraintIf>) this) {
            c.setAssigned(b);
        }
    }

    /**
     * Checks if all constraints are satisfied.
     *
     * @return The boolean
     */
    public boolean allSatisfied() {
        for (AssignedConstraintIf c : (Iterable<AssignedConstraintIf>) this) {
            if (!c.isSatisfied()) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return The double
     */
    public double getAverageValue() {
        // For an empty list this divides 0.0 by zero and returns NaN.
        double sum = 0.0;
        for (AssignedConstraintIf c : (Iterable<AssignedConstraintIf>) this) {
            sum += c.getValue();
        }
        return sum / this.size();
    }

    /**
     * hasNext advances the position itself, so calling it twice skips a match; next returns the
     * element at the current position without moving.
     */
    public Iterator matchingIterator(final int argIndex) {
        return new Iterator() {

            int position = -1;

            public boolean hasNext() {
                while (++position < constraints.size()) {
                    AssignedConstraintIf c = (AssignedConstraintIf) constraints.get(position);
                    if (c.matchesIndex(argIndex)) {
                        return true;
                    }
                }
                return false;
            }

            public AssignedConstraintIf next() {
                return (AssignedConstraintIf) constraints.get(position);

            }

            public void remove() {
                throw new UnsupportedOperationException("Not supported yet.");
            }
        };
    }
}
