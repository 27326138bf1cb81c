package beldetia.marvin.alignment;

/**
 * A ProximityConstraint is a constraint between a pair of atoms, which
 * prevents them to be closer than their Van Der Waals distance.
 */
class ProximityConstraint extends
        Constraint<ProximityPotential> implements Matchable {

    /**
     * The nodes are filled in later, node1 first, and setNode2 then sets the combined radius on
     * the potential.
     */
    ProximityConstraint(ProximityPotential pot) {
        super(null, null, pot);
    }

    public void setNode1(ShapeElementNode node1) {
        this.node1 = node1;
    }

    public void setNode2(ShapeElementNode node2) {
        if (node1 == null)
            throw new UnsupportedOperationException("set node1 first");

        // Both atoms must belong to the same molecule; otherwise the call fails before node2 is
        // changed.
        if (node1.getMolID() != node2.getMolID()) {
            throw new UnsupportedOperationException();
        }
        this.node2 = node2;

        double dr1 = ((ShapeElementNode) node1).getVanDerWaalsRadius();
        double dr2 = ((ShapeElementNode) this.node2).getVanDerWaalsRadius();
        // The contact distance is the sum of the two radii, for example 1.7 + 1.5 gives 3.2.
        potential.setVanDerWaalsRadius(dr1 + dr2);

    }

    public int getMolID() {
        return node1.getMolID();
    }

    @Override
    public boolean isMatch() {
        updateDistance();
        return potential.isOk(dist);
    }
}
