/*
 * Represents one atom as a three-dimensional gaussian that can act as a Node in alignment. Its
 * identity is the pair of molecule ID and atom index, so equals, markAtoms and atom iteration all
 * work from atomSeq alone, and it always counts as one member. The Node-based constructor derives
 * alpha from the periodic table radius of the node's original atom type. The stored van der Waals
 * radius is separate and holds only what a caller sets.
 */
package beldetia.marvin.alignment;

import beldetia.struc.PeriodicSystem;

import java.util.BitSet;

 class AtomicGaussian extends MolecularGaussian implements Node, VanDerWaalsInterface {

    int atomSeq;

    int type = -1;

    private final int originalAtomType;

    private double vanDerWaalsRadius;

    private boolean selected = false;
    /**
     * Scale of the exponent: alpha = LAMBDA/radius^2.
     */
    private static final double LAMBDA = Math.pow(12.882493375126646,
                                                  0.3333333333333333);

    @Override
    public int getMemberCount() {
        // MolecularGaussianProduct.sign adds member counts to choose its sign, so an atom
        // contributes one.
        return 1;
    }


    /**
     * 
     * @param prefactor the prefactor of the gaussian
     * @param a alpha, the exponential decay of the gaussian
     * @param crd coordinates of the gaussian, always of length 3
     * @param atomSeq atom index
     * @param molId molecule ID
     * @param type
     * @param originalAtomType
     */
    public AtomicGaussian(double prefactor, double a, double[] crd, int atomSeq, int molId,
            int type, int originalAtomType) {
        super(molId, prefactor, a, crd);
        this.type = type;
        this.atomSeq = atomSeq;
        this.originalAtomType = originalAtomType;
    }

    /**
     * Uses a fixed prefactor of 2.7. Gaussian keeps the array returned by node.getCrd() itself, so
     * later changes to that array move this gaussian.
     */
    AtomicGaussian(Node node) {
        this(2.7, alpha(node), node.getCrd(), node.getFirstAtomSeq(),
             node.getMolID(), node.getType(), node.getOriginalAtomType());
    }

    private static double alpha(Node node) {
        double vdwRad = PeriodicSystem.getVanDerWaalsRadius(node.
                getOriginalAtomType());
        // Example: a radius of 2.0 gives alpha = LAMBDA / 4, so larger atoms get wider gaussians.
        return LAMBDA / (vdwRad * vdwRad);
    }

    @Override
    public String toString() {
        return "AtomicGaussian MolID: " + molId + " members: " + atomSeq +
                " type: " + type + super.toString();
    }


    @Override
    public int getType() {
        return type;
    }

    @Override
    public boolean equals(Node node) {
        if (!(node instanceof AtomicGaussian)) {
            return false;
        }
        if (node.getMolID() != molId) {
            return false;
        }
        // Coordinates, prefactor and type are ignored, so two gaussians for the same atom of the
        // same molecule are equal.
        return atomSeq == ((AtomicGaussian) node).atomSeq;
    }

    @Override
    public boolean isRealAtom() {
        return true;
    }


    @Override
    public int getFirstAtomSeq() {
        return atomSeq;
    }

    @Override
    public int getNextAtomSeq() {
        // A single atom has no further member, so iteration stops after getFirstAtomSeq.
        return -1;
    }

    @Override
    public boolean hasCommonMember(Node node) {
        throw new IllegalStateException();
    }

    @Override
    public BitSet markAtoms(BitSet atoms) {
        // The passed set is cleared first, so afterwards it holds exactly this atom.
        atoms.clear();
        atoms.set(getFirstAtomSeq(), true);
        return atoms;
    }


    @Override
    public double getTypeScale(int type, NodeColor color) {
        return color.isSameType(type, this.type) ? 1.0 : 0.0;
    }

    @Override
    public void setType(int type) {
        this.type = type;
    }

    @Override
    public int getOriginalAtomType() {
        return originalAtomType;
    }

    @Override
    public double getVanDerWaalsRadius() {
        return vanDerWaalsRadius;
    }

    @Override
    public void setVanDerWaalsRadius(double r) {
        this.vanDerWaalsRadius = r;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equalsForDisabling(Node node) {
        return equals(node);
    }
}
