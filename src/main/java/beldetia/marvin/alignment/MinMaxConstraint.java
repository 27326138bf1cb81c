/*
 * Distance constraint that switches between two potentials: an expanding potential, which
 * MinMaxDistance uses when seeking the maximum, and a quadratic potential around a target
 * distance, used for the minimum; a new instance starts in expanding mode.
 */
package beldetia.marvin.alignment;

class MinMaxConstraint extends MolecularConstraint {

    private final QuadraticPotential quadraticPotential;
    private final ExpandingPotential expandingPotential;
    public MinMaxConstraint(double weight) {
        quadraticPotential = new QuadraticPotential(weight, 1, 0);
        expandingPotential = new ExpandingPotential(1);
        potential = expandingPotential;
    }

    public void setDist0(double dist0) {
        // -1 is the sentinel for expanding mode; any other value, such as 3.22, becomes the
        // quadratic potential's target distance.
        if (dist0 == -1) {
            potential = expandingPotential;
        } else {
            quadraticPotential.setR0(dist0);
            potential = quadraticPotential;
        }
    }

    public boolean isExtend() {
        return getPotentialType() == PotentialType.EXPANDING;
    }

    @Override
    public String toString() {
        return super.toString() + " isExtend: " + isExtend() + " weight : " + potential.getWeight();
    }

    public void setAtom1(ShapeElementNode node) {
        node1 = node;
    }

    public void setAtom2(ShapeElementNode node) {
        node2 = node;
    }

    public void resetNodes() {
        node1 = null;
        node2 = null;
    }
}
