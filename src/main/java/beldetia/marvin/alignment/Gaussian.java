/*
 * Models a spherical gaussian p*exp(-a*d^2) centred at crd, with helpers to evaluate it, integrate
 * it over space and form the product of two gaussians. The product is written into an existing
 * Gaussian through set, so callers can reuse one object instead of allocating a new one.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;

import java.io.Serializable;

/**
 * <code>p*exp(-a*d^2)</code>
 */
class Gaussian implements Serializable {

    double[] crd;

    double p;

    double a;

    /**
     * @param a = alpha
     */
    public Gaussian(double p, double a, double[] crd) {
        this.crd = crd;
        this.p = p;
        this.a = a;
    }

    Gaussian() {
        this.crd = new double[3];
    }

    public double getA() {
        return a;
    }

    public double getP() {
        return p;
    }


    public double getValue(double distSQ) {
        return p * Math.exp(-a * distSQ);
    }

    public double getValue(double[] crd) {
        return getValue(MolGeom.getDistSq(this.crd, crd));
    }

    public double integral() {
        double division = Math.PI / a;
        // The integral over all space is p*(PI/a)^(3/2). For example, p = 1 and a = PI give 1.
        return p * Math.sqrt(division * division * division);
    }

    /**
     * Stores the product of two gaussians in <code>product</code>.
     */
    static void productOf(Gaussian first, Gaussian second, Gaussian product,
                          double distSQ) {

        // Example: a1 = a2 = 1 with centres at x = 0 and x = 2 (distSQ 4) gives a = 2, p =
        // p1*p2*exp(-2) and a centre at x = 1.
        double newA = (first.getA() + second.getA());
        double newP = first.getP() * second.getP()
                * Math.exp(-(first.getA() * second.getA() * distSQ) / newA);
        double[] cmc1 = first.getCrd();
        double[] cmc2 = second.getCrd();
        double newX = ((first.getA() * cmc1[0] + second.getA() * cmc2[0]) / newA);
        double newY = ((first.getA() * cmc1[1] + second.getA() * cmc2[1]) / newA);
        double newZ = ((first.getA() * cmc1[2] + second.getA() * cmc2[2]) / newA);

        // Every new value is computed before set runs, so product may be first or second itself.
        product.set(newX, newY, newZ, newA, newP);

    }

    static double productOf(Gaussian first, Gaussian second, Gaussian product) {
        // Returns the squared centre distance so callers can reuse it, for example as the
        // product's dist.
        double distSQ = first.getDistSQ(second);
        productOf(first, second, product, distSQ);
        return distSQ;
    }

    void set(double x, double y, double z, double a, double p)  {
        crd[0] = x;
        crd[1] = y;
        crd[2] = z;
        this.a = a;
        this.p = p;
    }

    @Override
    public String toString() {
        return " p: " + p + " a: " + a;
    }

    public double[] getCrd() {
        return crd;
    }


    public double getDistSQ(Gaussian g2) {
        return MolGeom.getDistSq(crd, g2.getCrd());
    }

    // Fast approximation of exp() through the bit layout of doubles.
    public static double exp(double val) {
        final long tmp = (long) (1512775 * val + 1072632447);
        return Double.longBitsToDouble(tmp << 32);
    }
}
