/*
 * Hard sphere of radius vdw at crd. The value is 1 inside or on the surface and 0 outside, and the
 * integral is the sphere's volume. expand returns the same object, and toggleBig does nothing.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;

class ElementFnSimple implements ElementFn {
    /**
     * Held by reference. ElementFnPairSimple reads this array directly to follow the sphere's
     * position.
     */
    double[] crd;
    double vdw;

    public ElementFnSimple(double[] crd, double vdw) {
        this.crd = crd;
        this.vdw = vdw;
    }

    public double[] getCrd() {
        return crd;
    }


    public double integral() {
        // Sphere volume 4/3·π·r³, so radius 1 gives about 4.19.
        return 4.0 * vdw * vdw * vdw * Math.PI / 3.0;
    }
    private double indicator(double distSq){
        return distSq<=vdw*vdw?1:0;
    }

    public double getValue(double[] point) {
        return indicator(MolGeom.getDistSq(crd, point));
    }

    public void toggleBig(boolean big) {
        //nop
    }

    public ElementFn expand() {
        return this;
    }

    public double getVdw() {
        return vdw;
    }
}
