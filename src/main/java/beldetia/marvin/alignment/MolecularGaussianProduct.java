/*
 * Represents the product of two gaussians of the same molecule as a new gaussian, tracking the
 * atoms it covers in a BitSet and caching its signed overlap energy and derivative. create builds
 * the member set from atom gaussians or earlier products. update recomputes centre, exponent,
 * prefactor, distance, energy and derivative from the two factors. The sign follows the parity of
 * the factors' member counts, and mmSign can flip it further. Atom iteration uses a cursor field,
 * so each pass must start with getFirstAtomSeq.
 */
package beldetia.marvin.alignment;

import java.util.BitSet;

/**
 * A pair of gaussians.
 * The sign of the function is given by the sum of the member counts.
 */
class MolecularGaussianProduct extends MolecularGaussian implements
        Interaction {

    MolecularGaussian first;

    MolecularGaussian second;

    private int nextIndex = 0;

    BitSet members;
    double dist, energy = 0.0, derivative = 0.0;

    /**
     * An extra sign factor applied on the next update; setMmsign alone does not change energy or
     * derivative.
     */
    double mmSign = 1;

    double[] typeScales;
    /**
     * The ith element of typeScales corresponds to possibleType[i].
     */
    int[] possibleTypes;

    public static MolecularGaussianProduct create(MolecularGaussian first,
                                                  MolecularGaussian second) {
        if (first.getMolID() != second.getMolID()) {
            throw new UnsupportedOperationException();
        }
        BitSet members = new BitSet();
        if (first instanceof AtomicGaussian) {
            members.set(first.getFirstAtomSeq(), true);
        } else {
            members.or(((MolecularGaussianProduct) first).members);
        }

        if (second instanceof AtomicGaussian) {
            members.set(second.getFirstAtomSeq(), true);
        } else {
            members.or(((MolecularGaussianProduct) second).members);
        }

        // Example: atom 3 with itself gives {3} and null, while atoms 3 and 5 give {3, 5}.
        // Overlapping inputs such as {3, 5} and atom 5 also give {3, 5}.
        if (members.cardinality() != 1) {
            return new MolecularGaussianProduct(first, second, members);
        }
        return null;
    }

    MolecularGaussianProduct(MolecularGaussian first,
                             MolecularGaussian second, BitSet members) {
        super(first.getMolID());
        this.first = first;
        this.second = second;
        this.members = members;
        // The constructor fills p, a, crd and the cached values, so a new product can be used at
        // once.
        update();
    }

    public double getDistSQ() {
        // The cast selects Gaussian.getDistSQ(Gaussian), and the result is between the two factor
        // centres, not this product's centre.
        return first.getDistSQ((Gaussian) second);
    }

    public double sign() {
        double sign = 1;
        // Example: two atoms give 1 + 1 = 2, which is even, so -1; a two-atom product with a third
        // atom gives 2 + 1 = 3, so +1.
        if ((first.getMemberCount() + second.getMemberCount()) % 2 == 0) {
            sign = -1;
        }
        return sign;
    }

    public final void update() {
        // productOf writes the new centre, a and p into this object before they are read below.
        dist = Math.sqrt(Gaussian.productOf(first, second, this));
        double sign = sign();
        double division = Math.PI / a;
        double sqrt = Math.sqrt(division * division * division);
        // The derivative of the overlap integral with respect to distance, divided by distance, is
        // -2*a1*a2/a times the integral.
        derivative = -2 * ((first.a * second.a) / a) *
                     p * sqrt * sign * mmSign;
        energy = super.integral() * sign * mmSign;
    }

    @Override
    public int getMemberCount() {
        return members.cardinality();
    }

    public void setPossibleTypes(int[] possibleTypes) {
        this.possibleTypes = possibleTypes;
    }

    public void setTypeScales(double[] typeScales) {
        this.typeScales = typeScales;
    }

    public void printTypes(NodeColor color) {
        for (int i = 0; i < typeScales.length; i++) {
            System.err.println(color.typeLabel(possibleTypes[i]) + " " +
                               typeScales[i]);
        }

    }

    @Override
    public double getTypeScale(int type, NodeColor source) {
        // Requires setPossibleTypes and setTypeScales with matching indices beforehand. The first
        // matching type wins, and no match throws.
        for (int i = 0; i < possibleTypes.length; i++) {
            if (source.isSameType(type, possibleTypes[i])) {
                return typeScales[i];
            }
        }
        throw new UnsupportedOperationException("type scale error");
    }

    @Override
    public String toString() {
        String str = "MolecularGaussianProduct MolID: " + molId;
        if (members != null) {
            str += " members: " + members.toString();
        }

        return str;
    }

    @Override
    public boolean equals(Node node) {
        if (!(node instanceof MolecularGaussianProduct)) {
            return false;
        }
        if (node.getMolID() != molId) {
            return false;
        }
        return ((MolecularGaussianProduct) node).members.equals(members);
    }

    private int nextMember() {
        if (members == null) {
            return -1;
        }
        // Example: members {2, 5} give 2, then 5, then -1. length() is one past the highest set
        // bit, so the loop stops there.
        while (nextIndex < members.length()) {
            if (members.get(nextIndex)) {
                return nextIndex++;
            } else {
                nextIndex++;
            }
        }
        return -1;
    }

    @Override
    public boolean isRealAtom() {
        return false;
    }

    @Override
    public int getFirstAtomSeq() {
        // Resets the shared cursor, so two interleaved iterations over one product disturb each
        // other.
        nextIndex = 0;
        return nextMember();
    }

    @Override
    public int getNextAtomSeq() {
        return nextMember();
    }

    @Override
    public double getDist() {
        return dist;
    }

    @Override
    public double derivateDividedByDist() {
        return derivative;
    }

    @Override
    public double getValue(double distSQ) {
        double sign = 1.0;
        // Uses the same parity sign as sign(); mmSign is not applied here.
        if ((first.getMemberCount() + second.getMemberCount()) % 2 == 0) {
            sign = -1.0;
        }
        return super.getValue(distSQ) * sign;
    }

    public double getEnergy() {
        return energy;
    }

    public Node getNode1() {
        return first;
    }

    public Node getNode2() {
        return second;
    }

    public BitSet markAtoms(BitSet atoms) {
        atoms.clear();
        atoms.or(members);
        return atoms;
    }

    public boolean hasCommonMember(Node node) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public int getType() {
        return 0;
    }

    @Override
    public double integral() {
        // Returns the cached signed energy rather than the plain positive integral.
        return energy;
    }

    public void setMmsign(double mmSign) {
        this.mmSign = mmSign;
    }

    public void setType(int type) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public int getOriginalAtomType() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isSelected() {
        return false;
    }
    
    

    /**
     * A product must be disabled if and only if it contains an atom which
     * is disabled.
     * @param node
     * @return 
     */
    @Override
    public boolean equalsForDisabling(Node node) {
        if (!(node instanceof MolecularGaussianProduct)) {
            return false;
        }
        if (node.getMolID() != molId) {
            return false;
        }

        MolecularGaussianProduct mgp = (MolecularGaussianProduct) node;
        // Intersects the other product's atoms with this one's, and any shared atom counts.
        BitSet disabledAtoms = new BitSet();        
        mgp.markAtoms(disabledAtoms);
        disabledAtoms.and(members);
        return disabledAtoms.cardinality() > 0;
    }
    
    
}
