/*
 * A Gaussian p·exp(−a·r²) centred at crd, with a closed-form integral over space and a widened
 * copy from expand. The centre array is held by reference, so setParams and the copy from expand
 * both share it with the caller.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;

class ElementFnGaussian implements ElementFn {
       public static final double BLUR = 10.0;
       private final double[] crd;
       private double p;
       private double a;
       
       public ElementFnGaussian(double p, double a, double[] crd) {
           this.crd = crd;
           this.p = p;
           this.a = a;
       }

       public double getA() {
           return a;
       }

       public double getP() {
           return p;
       }
       private double gaussianValue(double distSq){
           return p*Math.exp(-a*distSq);
       }

       public double getValue(double[] point) {
           return gaussianValue(MolGeom.getDistSq(crd, point));
       }

       public double integral() {
           // The 3D integral of p·exp(−a·r²) is p·(π/a)^(3/2). For example, a = π gives exactly p.
           final double scale = Math.PI/this.a;
           return p*Math.sqrt(scale*scale*scale);
       }

       /**
        * Writes the new centre into the shared crd array in place rather than replacing it.
        */
       void setParams(double x, double y, double z, double a, double p) {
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

    /**
     * Fast approximation of e^val built by writing a linear function of val into the high 32 bits
     * of a double. It is less accurate than Math.exp, which getValue uses.
     */
    public static double exp(double val) { return Double.longBitsToDouble((long) (1512775 * val + 1072632447) << 32); }

    public void toggleBig(boolean big) {
    }

    public ElementFn expand() {
        // Divides both p and a by BLUR, so p=1, a=2 becomes p=0.1, a=0.2. The copy is wider, and
        // its integral is √10 ≈ 3.16 times the original. It shares the same centre array.
        return new ElementFnGaussian(p/BLUR, a/BLUR, crd);
    }
}
