/*
 * The product of two Gaussians, which is itself a Gaussian. Its integral measures their overlap.
 * update recomputes its centre, exponent and prefactor from the current parameters of a and b, so
 * it must be called after either one moves.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;

final class ElementFnPairGaussian extends ElementFnGaussian implements ElementFnPair {
        private final ElementFnGaussian a;
        private final ElementFnGaussian b;
        /**
         * Squared centre distance saved by the last update, for getDistance.
         */
        private double distSq;

        public ElementFnPairGaussian(ElementFnGaussian a, ElementFnGaussian b) {
            super(0, 0, new double[3]);
            this.a = a;
            this.b = b;
            update();
        }

        public double getDistance() {
            return Math.sqrt(distSq);
        }

        public double getDerivateDividedByDist() {
            final double scale = Math.PI/super.getA();
            final double paramA = Math.sqrt(scale*scale*scale);
            // The overlap integral is p·(π/α)^(3/2), where p decays as exp(−a_a·a_b·r²/α). Its
            // derivative in r is −2(a_a·a_b/α)·r times the integral, and dividing by r gives this
            // value.
            return -2*(a.getA()*b.getA()/super.getA())*super.getP()*paramA;
        }

        public void update() {
            distSq = MolGeom.getDistSq(a.getCrd(), b.getCrd());
            // The exponents add, the centre is the exponent-weighted mean of the two centres, and
            // the prefactor falls with distance. With both exponents 1, both p equal to 1 and
            // distance 2, this gives α = 2, p = e^(−2), and the centre at the midpoint.
            final double alpha = a.getA()+b.getA();
            final double p = a.getP()*b.getP()*Math.exp( -a.getA()*b.getA()*distSq/alpha);
            setParams((a.getA()*a.getCrd()[0]+b.getA()*b.getCrd()[0])/alpha,
                      (a.getA()*a.getCrd()[1]+b.getA()*b.getCrd()[1])/alpha,
                      (a.getA()*a.getCrd()[2]+b.getA()*b.getCrd()[2])/alpha,
                      alpha, p);
        }
    }
