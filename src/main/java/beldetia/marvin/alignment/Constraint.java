/*
 * Pairs two shape elements with a distance potential and evaluates energy and derivative at their
 * current separation, recomputing the distance from the nodes on every getEnergy,
 * derivateDividedByDist or getDist call.
 */
package beldetia.marvin.alignment;

import java.text.DecimalFormat;

class Constraint<T extends PotentialFunction> implements Interaction {
    ShapeElement node1;
    ShapeElement node2;
    T potential;
    double dist = -1;
    static final DecimalFormat numberFormat = new DecimalFormat("0.000");

    public Constraint(ShapeElement node1, ShapeElement node2, T potential) {
        this.node1 = node1;
        this.node2 = node2;
        this.potential = potential;
    }

    public ShapeElement getNode1() {
        return node1;
    }

    public ShapeElement getNode2() {
        return node2;
    }

    public double getEnergy() {
        updateDistance();
        return potential.functionValue(dist);
    }

    public double derivateDividedByDist() {
        updateDistance();
        return potential.functionDerivateDividedByDist(dist);
    }

    /**
     * Marks the cached distance stale with -1; only toString relies on this marker, since the
     * other accessors recompute anyway.
     */
    public void update() {
        dist = -1;
    }

    void updateDistance() {
        dist = Math.sqrt(getDistSQ());
    }

    public double getDistSQ() {
        return node1.getDistSQ(node2);
    }

    public PotentialType getPotentialType() {
        return potential.getType();
    }

    public boolean isAssigned() {
        return node1 != null && node2 != null;
    }

    public double getDist() {
        updateDistance();
        return dist;
    }

    /**
     * Gives an empty string unless both nodes and their coordinates are present; the distance
     * shown is the last one computed unless it is still -1.
     */
    public String toString() {
        if (dist == -1.0 && isAssigned()) {
            dist = Math.sqrt(node1.getDistSQ(node2));
        }
        DecimalFormat f = new DecimalFormat("0.000");
        String result = "";
        if (node1 != null && node2 != null
                && node1.getCrd() != null && node2.getCrd() != null) {
            result += node1.toString() + " " + node2.toString();
            result += " Dist: " + f.format(dist) + " " + getPotentialType().toString();
        }
        return result;
    }

    /**
     * True when both constraints join the same two nodes in either order; the potential is not
     * compared.
     */
    public boolean equals(Constraint cns) {
        return this.node1.equals(cns.node1) && this.node2.equals(cns.node2) ||
                this.node2.equals(cns.node1) && this.node1.equals(cns.node2);
    }

}
