/*
 * Ties two shape nodes of the same molecule to a force field. Energy and gradient come from the
 * force field's long-range terms for each node's first atom, so the inherited potential, passed as
 * null, is never used or given a radius here.
 */
package beldetia.marvin.alignment;

/**
 * A ProximityConstraint whose energy and gradient are taken from the long
 * range terms of a force field.
 *
 */
class ProximityConstraintFF extends
        ProximityConstraint {

    ForceFieldInterface ffi;

    public ForceFieldInterface getFfi() {
        return ffi;
    }

    ProximityConstraintFF(ForceFieldInterface ffi) {
        super(null);
        this.ffi = ffi;
    }

    @Override
    public void setNode2(ShapeElementNode node2) {
        if (node1 == null)
            throw new UnsupportedOperationException("set node1 first");

        if (node1.getMolID() != node2.getMolID()) {
            throw new UnsupportedOperationException();
        }
        this.node2 = node2;

    }

    @Override
    public boolean isMatch() {
        // Always reports a match, so this constraint never counts as violated.
        return true;
    }

    @Override
    public double getEnergy() {
        updateDistance();
        return ffi.longRangeEnergy(((ShapeElementNode) node1).getFirstAtomSeq(),
                ((ShapeElementNode) node2).getFirstAtomSeq());
    }

    @Override
    public double derivateDividedByDist() {
        // Refreshes dist for the division below; negating the gradient and dividing by distance
        // gives the derivative-over-distance form.
        updateDistance();
        return -ffi.longRangeGradient(((ShapeElementNode) node1).getFirstAtomSeq(),
                ((ShapeElementNode) node2).getFirstAtomSeq()) / dist;
    }

    @Override
    public PotentialType getPotentialType() {
        return PotentialType.FF;
    }
}
