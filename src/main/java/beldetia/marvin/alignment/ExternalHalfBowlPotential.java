/*
 * Penalty that is zero inside a cutoff of 0.9 times the target radius and grows beyond it, using
 * BowlFunction's computeEnergy. Its derivative is 0 inside the cutoff, a quadratic ramp across a
 * band of BowlFunction's width, and linear after that.
 */
package beldetia.marvin.alignment;

class ExternalHalfBowlPotential extends BowlFunction implements PotentialFunction{
    public static final double EXTERNAL_RADIUS_SCALE = 0.9;
    private final double cutoff;


    public ExternalHalfBowlPotential(double ceiling, double targetRadius) {
        super(ceiling, ceiling/2);
        // A target radius of 10 gives cutoff 9.
        targetRadius *= EXTERNAL_RADIUS_SCALE;
        this.cutoff = targetRadius;
    }

    
    public double functionValue(double dist) {
        return computeEnergy(dist, cutoff, true);
    }

    private double bowlValue(double dist) {
        return computeEnergy(dist, cutoff, true);
    }

    public double getTolerance() {
        // Undoes the 0.9 scaling and returns the unscaled target radius: 9/0.9 = 10. isOk is then
        // true only strictly inside that radius.
        return cutoff/EXTERNAL_RADIUS_SCALE;
    }

    public boolean isOk(double dist) {
        return dist < getTolerance();
    }

    public PotentialType getType() {
        return PotentialType.HALF_BOWL;
    }

    /**
     * Cutoff 9, width 2, weight 1: dist 10 gives 1/4/10 = 0.025. dist 12 gives −(−3+1)/12 ≈ 0.167.
     * At dist 11 both branches give 1/11, so the value is continuous where the two branches meet.
     */
    public double functionDerivateDividedByDist(final double dist) {
        final double cut = cutoff;
        final double b2a = width;
        if(dist<=cut){
            return 0;
        }else{
            final double cutMinusDist = cut - dist;
            final double cutMinusDist2 = cutMinusDist*cutMinusDist;
            if(dist<cut+b2a){
                return weight*cutMinusDist2/(2*b2a)/dist;
            }else{
                return -weight*(cutMinusDist+b2a/2)/dist;
            }
        }
    }
}
