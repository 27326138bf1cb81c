package beldetia.marvin.alignment;

/**
 * Exponential type
 * energy(x) = amplitude - exp (-x/decay) * amplitude;
 */
class ExpPotential implements PotentialFunction {
    double center;
    double amplitude;
    double decay;

    /**
     * Constructor
     *
     * @param amp   amplitude
     * @param decay decay
     * @param center center
     */
    public ExpPotential(double amp, double decay, double center) {
        this.center = center;
        this.amplitude = amp;
        this.decay = decay;
    }

    /**
     * The potential itself at a given point
     *
     * @param x given point x
     * @return the value of the potential at the given point x
     */
    public double energy(double x) {
        // Zero at x = 0 and rising toward amplitude; for amp 2 and decay 1 at x = 1 this gives 2 -
        // 2/e ≈ 1.26.
        return amplitude - (Math.exp(-x / decay) * amplitude);
    }

    /**
     * Gradient of potential at a given point
     *
     * @param x a given point x
     * @return the value of the derivative potential at the given point x
     */
    public double derivative(double x) {
        // Derivative of energy; decay must be nonzero.
        return Math.exp(-x / decay) * amplitude / decay;
    }

    /**
     * Set the amplitude of the potential
     *
     * @param height the amplitude
     */
    public void setAmplitude(double height) {
        this.amplitude = height;
    }

    /**
     * Set the center of the potential
     *
     * @param x0 the center
     */
    public void setCenter(double x0) {
        // center is used only by isWithin; energy and derivative ignore it.
        this.center = x0;
    }

    /**
     * Amplitude of potential is the asymptote
     *
     * @return the asymptote
     */
    public double getAmplitude() {
        return amplitude;
    }

    /**
     * Review the center of the potential
     *
     * @return the center of the potential
     */
    public double getCenter() {
        return center;
    }

    /**
     * Review the decay specifications of the potential
     *
     * @return the width of potential
     */
    public double getDecay() {
        return decay;
    }

    /**
     * Informs if a given point is within the range of the potential function itself.
     *
     * @param x the given point
     * @return true if the distance of the given point from the center is within the range
     */
    public boolean isWithin(double x) {
        // The decay value also serves as the half-width of this range.
        return Math.abs(x - center) < decay;
    }
}
