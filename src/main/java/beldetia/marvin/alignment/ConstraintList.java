/*
 * Collects ConstraintIf objects in one shared Vector and answers questions about the whole list:
 * whether every constraint is matched, a recalculation of all of them, and the sum of their
 * deviations. The Vector returned by getConstraints and iterator is the live one, so changes made
 * through either show up here.
 */
package beldetia.marvin.alignment;

import java.util.Iterator;
import java.util.Vector;

/**
 * List of Constraints
 * <p/>
 * This class only serves to collect several constraint subclasses
 * without checking their types.
 *
 * @see AssignedConstraint
 * @see ExternalMolecularConstraint
 * @see ExternalUserConstraint
 */
class ConstraintList implements Iterable {
    Vector constraints = new Vector();

    public ConstraintList() {
    }

    public boolean isSatisfied() {
        // Returns false at the first unmatched constraint, and an empty list counts as satisfied.
        for (Iterator s = constraints.iterator(); s.hasNext();) {
            ConstraintIf ci = (ConstraintIf) s.next();
            if (!ci.isMatched()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Updates each Constraint
     * Some constraints may need be informed about the
     * updated coordinates.
     */
    public void updateAll() {
        for (Iterator s = constraints.iterator(); s.hasNext();) {
            ConstraintIf ci = (ConstraintIf) s.next();
            ci.recalculate();
        }
    }

    public Iterator iterator() {
        return constraints.iterator();
    }

    public int size() {
        return constraints.size();
    }

    /**
     * removeElementAt shifts every later element down by one, so indices above i change. An
     * out-of-range index throws ArrayIndexOutOfBoundsException.
     */
    public void removeAt(int i) {
        constraints.removeElementAt(i);
    }

    public void add(ConstraintIf ci) {
        constraints.add(ci);
    }

    public void clear() {
        constraints.removeAllElements();
    }

    public ConstraintIf get(int i) {
        return (ConstraintIf) constraints.elementAt(i);
    }

    /**
     * Returns the backing Vector itself, so callers can change this list through it.
     */
    public Vector getConstraints() {
        return constraints;
    }

    /**
     * Appends the other list's elements in order, so both lists then hold the same constraint
     * objects. Duplicates are not filtered out.
     */
    public void addAll(ConstraintList clist) {
        constraints.addAll(clist.getConstraints());
    }

    /**
     * Sums getDeviation over every constraint, and an empty list gives 0. For example, deviations
     * 0.5 and 1.5 give 2.0.
     */
    public double total() {
        double total = 0;
        for (Iterator i = iterator(); i.hasNext();) {
            ConstraintIf alcon = (ConstraintIf) i.next();
            total += alcon.getDeviation();
        }
        return total;
    }

    /**
     * Writes each constraint's toString to standard error, one per line.
     */
    public void print() {
        for (Iterator i = iterator(); i.hasNext();) {
            ConstraintIf alcon = (ConstraintIf) i.next();
            System.err.println(alcon);
        }
    }
}
