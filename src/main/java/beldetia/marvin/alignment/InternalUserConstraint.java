/*
 * Constraint between two atom ids whose potential is quadratic for potType 0 and a bowl for
 * potType 1. assignCoordinates fills the inherited index and coordinate slots when it is given
 * either atom id. getValue is the squared deviation of the current distance from the potential's
 * centre.
 */
package beldetia.marvin.alignment;

class InternalUserConstraint extends InternalLikeConstraint implements Mappable {

    private int atomId1;
    private int atomId2;

    public InternalUserConstraint(int t, double dist, double tol, double dist0, int atom1, int atom2, int potType) {
        super(t);
        atomId1 = atom1;
        atomId2 = atom2;
        if (potType == 0) {
            potential = new QuadraticPotential(dist, dist0, tol);
        } else if (potType == 1) {
            potential = new InternalBowlPotential(dist0, tol, dist);
        }
    }

    public int getAtomId1() {
        return atomId1;
    }

    public int getAtomId2() {
        return atomId2;
    }

    @Override
    public String toString() {
        return "User" + super.toString() + "\tID1: " + atomId1 + " ID2: " + atomId2 + " Tolerance: " + potential.getUpperBound() + " Dist0: " + numberFormat.format(getTargetDistance()) + " Disabled:" + assigned;
    }

    /**
     * Casts according to isQuadratic, so the potential's type must match that test.
     */
    public double getTargetDistance() {
        if (isQuadratic()) {
            return ((QuadraticPotential) potential).getCenter();
        } else {
            return ((InternalBowlPotential) potential).getCenter();
        }
    }

    @Override
    public double getValue() {
        // Example: a distance of 3.5 against a target of 3.0 gives 0.25.
        return (getDistance() - getTargetDistance()) * (getDistance() - getTargetDistance());
    }

    public boolean matchesAtoms(int atom1, int atom2) {
        return (atom1 == atomId1 && atom2 == atomId2)
                || (atom2 == atomId1 && atom1 == atomId2);
    }

    /**
     * atomId1 fills secondCoords and index1, and atomId2 fills firstCoords and index2; the first
     * test wins if both ids are equal. Any other id returns false and changes nothing.
     */
    public boolean assignCoordinates(int ind, double[] crd, int atomId) {
        if (atomId == atomId1) {
            secondCoords = crd;
            this.index1 = ind;
            return true;
        } else if (atomId == atomId2) {
            firstCoords = crd;
            this.index2 = ind;
            return true;
        }
        return false;
    }
}
