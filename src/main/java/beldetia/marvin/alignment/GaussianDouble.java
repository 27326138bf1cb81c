/*
 * Sums two Gaussian potentials: one built from the given arguments, and one with both arguments
 * scaled by widthScale, which is already 0.2 when the constructor body runs. Energy and gradient
 * are the sums of the two, the bounds come from the unscaled potential, and the range test uses
 * the scaled one.
 */
package beldetia.marvin.alignment;

class GaussianDouble implements PotentialFunction {
	
    GaussianPotential narrow;
    GaussianPotential wide;
    
    double widthScale = 0.2;


    public GaussianDouble(double w, double m) {   
        narrow = new GaussianPotential(w, m);
        wide = new GaussianPotential(w*widthScale, m*widthScale); 
    }
    

    public double energy(double val) {
        return narrow.energy(val) + wide.energy(val);
    }
    
    public double gradient(double val) {
        return narrow.gradient(val) + wide.gradient(val); 
    }

    public double getLowerBound() {
        return narrow.getLowerBound();
    }
    
    public double getUpperBound() {
        return narrow.getUpperBound();
    }
    
    public boolean isWithinRange(double val) {
        return wide.isWithinRange(val);
    }
}
