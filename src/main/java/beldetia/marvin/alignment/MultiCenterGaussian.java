/*
 * Stands for a group of atom gaussians as one gaussian placed at their mean position, with its own
 * prefactor, exponent and type. Its atoms are reported through markAtoms and compared through
 * hasCommonMember. getFirstAtomSeq returns the index passed in, not one taken from the members.
 * update must run again after the members move, because the centre is stored in crd.
 */
package beldetia.marvin.alignment;

import java.util.BitSet;

class MultiCenterGaussian extends MolecularGaussian implements Updatable, VanDerWaalsInterface {

    private int type = -1;    
    private final AtomicGaussian[] members;
    private int firstAtomSeq = 0;
    private double vanDerWaalsRadius;
    private int originalAtomType;

    public MultiCenterGaussian(int molID, double p, double a, AtomicGaussian[] members, int type, int firstAtomSeq) {
        super(molID, p, a, new double[3]);
        this.members = members;
        this.type = type;
        this.firstAtomSeq = firstAtomSeq;
        update();
    }

    @Override
    public int getMemberCount() {
        // Counts as a single member for the product sign, however many atoms it groups.
        return 1;
    }

    @Override
    public double getTypeScale(int type, NodeColor source) {
        return source.isSameType(type, this.type) ? 1.0 : 0.0;
    }

    /**
     * Only for intra-molecular usage, i.e. same ID!
     *
     * @param node
     * @return
     */
    public boolean equals(Node node) {
        if (node instanceof MultiCenterGaussian) {
            MultiCenterGaussian mcg = (MultiCenterGaussian) node;
            if (mcg.getMembers().length == members.length) {
                for (int i = 0; i < members.length; i++) {
                    // Members are compared by position, so the same atoms in another order are not
                    // equal. Molecule IDs are checked only through AtomicGaussian.equals.
                    if (!members[i].equals(mcg.getMembers()[i])) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasCommonMember(Node node) {
        BitSet bs = new BitSet();
        BitSet thisbs = new BitSet();
        // Both sets are filled by markAtoms, which clears them first, and are then intersected.
        node.markAtoms(bs);
        markAtoms(thisbs);
        bs.and(thisbs);
        return bs.cardinality() > 0;
    }

    public int getFirstAtomSeq() {
        return firstAtomSeq;
    }

    public int getNextAtomSeq() {
        return -1;
    }

    @Override
    public boolean isRealAtom() {
        return true;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public BitSet markAtoms(BitSet atoms) {
        atoms.clear();
        for (AtomicGaussian atomicGaussian : members) {
            atoms.set(atomicGaussian.atomSeq);
        }
        return atoms;
    }

    public AtomicGaussian[] getMembers() {
        return members;
    }

    public final void update() {
        // Example: members at (0,0,0) and (2,4,0) give a centre of (1,2,0). With no members, each
        // coordinate becomes 0/0, which is NaN.
        crd[0] = crd[1] = crd[2] = 0;
        for (AtomicGaussian pg : members) {
            crd[0] += pg.crd[0];
            crd[1] += pg.crd[1];
            crd[2] += pg.crd[2];
        }
        crd[0] /= members.length;
        crd[1] /= members.length;
        crd[2] /= members.length;

    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        String str = "Multicenter Gaussian Type: " + type + " " + super.toString() + "\nMembers:\n";
        for (AtomicGaussian pg : members) {
            str += pg.toString() + "\n";
        }
        return str;
    }

    @Override
    public int getOriginalAtomType() {
        // Stays 0 until setOriginalAtomType is called, because the constructor does not set it.
        return originalAtomType;
    }

    public void setOriginalAtomType(int originalAtomType) {
        this.originalAtomType = originalAtomType;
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
        // Always true, unlike AtomicGaussian, whose flag starts false.
        return true;
    }

    /**
     * Multi-center gaussians are never disabled this way.
     * @param node
     * @return always false
     */
    @Override
    public boolean equalsForDisabling(Node node) {
        return false;
    }
}
