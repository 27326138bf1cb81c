/*
 * Potential −weight·distSq, which keeps decreasing as distance grows and so favours pushing points
 * apart. Tolerance and isOk are not supported and throw.
 */
package beldetia.marvin.alignment;

class ExpandingPotential implements PotentialFunction{
    double weight;

    public ExpandingPotential(double weight) {
        this.weight = weight;
    }

    
    /**
     * Takes the squared distance, so weight 2 and distSq 9 give −18.
     */
    public double functionValue(double distSq) {
        return -distSq*weight;
    }

    public PotentialType getType() {
        return PotentialType.EXPANDING;
    }

    public double getWeight() {
        return weight;
    }

    public double getTolerance() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public boolean isOk(double dist) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Throws below 1e-6 so the division by dist stays bounded. Weight 2 and dist 4 give −0.5.
     */
    public double functionDerivateDividedByDist(final double dist) {
        if(dist < 1E-6){
            throw new UnsupportedOperationException("distance too small");
        }
        return -1.0*weight/dist;
    }

}
