/*
 * Wraps the volume overlap of two atom gaussians as a pair potential. Its tolerance is the sum of
 * the two atoms' periodic table van der Waals radii.
 */
package beldetia.marvin.alignment;

import beldetia.struc.PeriodicSystem;

class GaussianPotential implements PotentialFunction {

    private static final long serialVersionUID = 1L;
    private final VolumeOverlapConstraint cv;
    private final double tolerance;
    
    public GaussianPotential(Node a, Node b, double weight){      
        cv = new VolumeOverlapConstraint(
                new AtomicGaussian(a), new AtomicGaussian(b));
        cv.setCurrentColorWeight(weight);
        cv.setTypeScale(1.0);
        tolerance = PeriodicSystem.getVanDerWaalsRadius(a.getOriginalAtomType()) + 
                PeriodicSystem.getVanDerWaalsRadius(b.getOriginalAtomType());
    }

    public double functionValue(double d) {
        // The constraint is refreshed on every call before its energy is read, because the
        // gaussians hold the arrays returned by the nodes' getCrd.
        cv.update();
        return cv.getEnergy();
    }

    public PotentialType getType() {
        return PotentialType.GAUSSIAN;
    }
    
    public double getWeight() {
        return cv.getCurrentColorWeight();
    }
    
    public double getTolerance() {
        return tolerance;
    }
    
    public boolean isOk(double d) {
        // The test is strict: a distance equal to the tolerance is not ok.
        return d < tolerance;
    }

    public double functionDerivateDividedByDist(double d) {
        cv.update();
        return cv.derivateDividedByDist();
    }    
}
