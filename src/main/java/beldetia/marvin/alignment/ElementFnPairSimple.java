/*
 * Overlap of two hard spheres. The integral is the intersection volume that CubicFunction gives
 * for the current centre distance. The centre is placed on the line between the two sphere
 * centres. crd1 and crd2 are the arrays returned by the spheres' getCrd, so update must be called
 * after the spheres move.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;

final class ElementFnPairSimple extends ElementFnSimple implements ElementFnPair {
    private double radius1;
    private double radius2;
    private double[] crd1;
    private double[] crd2;
    private double distSq;
    private double d;
    private CubicFunction cubic;

    public ElementFnPairSimple(ElementFnSimple a, ElementFnSimple b) {
        // vdw starts at −1 and is set by update to the intersection radius.
        super(new double[3], -1);
        this.crd1 = a.getCrd();
        this.crd2 = b.getCrd();
        this.radius1 = a.getVdw();
        this.radius2 = b.getVdw();
        cubic = CubicFunction.create(radius1, radius2);
        update();
    }

    public double getDistance() {
        return d;
    }

    public double getDerivateDividedByDist() {
        // Uses the distance from the last update. Coincident centres (d = 0) lead to division by
        // zero.
        return cubic.df(d)/d;
    }

    public double integral() {
        return cubic.f(d);
    }
    
    public void update() {
        distSq = MolGeom.getDistSq(crd1, crd2);
        this.d = Math.sqrt(distSq);
        this.vdw = CubicFunction.radiusForIntersection(d, radius1, radius2);
        MolGeom.minusVec(crd1, crd2, crd);
        // crd = crd2 + t·(crd1 − crd2) with t = r2/(r1+r2). For r1=1, r2=3, crd1 at 0 and crd2 at
        // 4: t = 0.75, so crd = 4 − 3 = 1.
        final double t = radius2/(radius1+radius2);
        MolGeom.mul(crd,t);
        MolGeom.plusVec(crd,crd2, crd);
    }
}
