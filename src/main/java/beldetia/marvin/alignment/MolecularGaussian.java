package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;

abstract class MolecularGaussian extends Gaussian implements Node {

    /**
     * Factor used by bigAndSoft to lower or raise both the prefactor and alpha.
     */
    public static final double BLUR = 10;
    int molId;
    private boolean centeringMembers = false;

    MolecularGaussian(int molId, double p, double a, double[] crd) {
        super(p, a, crd);
        this.molId = molId;
    }

    MolecularGaussian(int molId) {
        this.molId = molId;
    }

    public abstract int getMemberCount();
    /**
     * Returns the scale of this node for the given type.
     *
     * @param type
     * @param source
     *
     * @return
     */
    public abstract double getTypeScale(int type, NodeColor source);

    /**
     * The distance between the centres of this gaussian and an other.
     *
     * @param node
     *
     * @return
     */
    public double getDistSQ(Node node) {
        return MolGeom.getDistSq(crd, node.getCrd());
    }

    public int getMolID() {
        return molId;
    }

    public void setMolID(int molId) {
        this.molId = molId;
    }

    public void setCenteringMember(boolean centeringMembers) {
        this.centeringMembers = centeringMembers;
    }

    public boolean isCenteringMembers() {
        return centeringMembers;
    }

   public abstract boolean equalsForDisabling(Node node);

   /**
    * With smooth true, p and a are divided by 10, which makes the Gaussian wider and lower; with
    * false they are multiplied by 10. The two calls undo each other.
    */
   public void bigAndSoft(boolean smooth) {
       if (smooth) {
           p /= BLUR;
           a /= BLUR;
       } else {
           p *= BLUR;
           a *= BLUR;
       }
   }
}
