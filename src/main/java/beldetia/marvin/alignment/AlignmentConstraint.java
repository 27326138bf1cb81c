package beldetia.marvin.alignment;

/**
 * helper class for Alignment
 */
class AlignmentConstraint extends Constraint {
    /// statues for Matchable decription
    public final static int MATCH_FOUND = 0;
    /**
     * Status codes stored in the status field; only DISABLED_GAUSS changes behaviour inside this
     * class.
     */
    public final static int ADDED_BY_ORIENTATION = 1;
    public final static int ADDED_BY_USER = 2;
    public final static int ENABLED = 3;
    public final static int DISABLED_GAUSS = 4;

    /**
     * constructor
     *
     * @param p1     point1
     * @param p2     point2
     * @param weight weight
     * @param tol    tolerance
     * @param t      type
     */
    public AlignmentConstraint(ShapeElementNode p1, ShapeElementNode p2, double weight, double tol, PotentialType t) {
        super(p1, p2, null);
        if (p1.getMolID() == p2.getMolID())
            throw new IllegalArgumentException("MolIDs for alignment constraint cannot be equal: " + p1.getMolID() + " " + p2.getMolID());
        // A type other than QUADRATIC, HALF_BOWL or EXPANDING leaves the potential null, so later
        // weight and energy calls fail.
        changePot(weight, tol, t);

    }

    /**
     * change potential
     *
     * @param weight weight
     * @param tol    tolerance
     * @param t      potential types
     */
    public final void changePot(double weight, double tol, PotentialType t) {
        if (t == PotentialType.QUADRATIC) {
            this.potential = new QuadraticPotentialZeroR0(weight, tol);
        } else if (t == PotentialType.HALF_BOWL) {
            this.potential = new ExternalHalfBowlPotential(weight, tol);
        } else if (t == PotentialType.EXPANDING) {
            this.potential = new ExpandingPotential(weight);
        }

    }

    /**
     * New constraints start ENABLED until setStatus is called.
     */
    int status = AlignmentConstraint.ENABLED;

    @Override
    public String toString() {
        return super.toString() + "w: " + (this.potential.getWeight()) + " status:" + this.status;
    }

    @Override
    public double getEnergy() {
        // A disabled constraint contributes neither energy nor gradient but keeps its weight in
        // getWeightedRmsd.
        if (status == DISABLED_GAUSS) {
            return 0f;
        }
        return super.getEnergy();
    }

    @Override
    public double derivateDividedByDist() {
        if (status == DISABLED_GAUSS) {
            return 0f;
        }
        return super.derivateDividedByDist();
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public double getWeight() {
        return this.potential.getWeight();
    }

    public double getWeightSqrt() {
        // Always 1, independent of the potential's weight.
        return 1d;
    }
}
