/*
 * Ring constraint whose target distance lives in a quadratic potential, so reading or changing the
 * distance goes through that potential.
 */
package beldetia.marvin.alignment;

class RingConstraint extends OwnConstraint{
    private int ringId;

    public RingConstraint(double distance, double w, int ringId) {
        this.ringId = ringId;
        // The distance becomes the potential's R0, and w is passed as its third argument.
        potential = new QuadraticPotential(distance, 0.01, w);
    }

    public int getRingId() {
        return ringId;
    }

    @Override
    public String toString(){
        return "Ring" + super.toString() + " Dist0: " + numberFormat.format(getDistance()) + " RingID: " + ringId;
    }

    /**
     * Reads R0 back from the potential, so a value set with setDistance is seen at once. The cast
     * requires potential to still be a QuadraticPotential.
     */
    public double getDistance(){
        return ((QuadraticPotential)potential).getR0();
    }

    public void setDistance(double distance) {
        ((QuadraticPotential)potential).setR0(distance);
    }
}
