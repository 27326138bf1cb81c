package beldetia.marvin.alignment;

import com.google.common.base.Preconditions;
import com.google.common.collect.AbstractIterator;

import java.util.BitSet;
import java.util.Iterator;

/**
 * shape element correction
 *
 */
class ShapeElementCorrection extends ShapeElement implements Interaction {
    
    private final ShapeElement nonHydrogen1;
    private final ShapeElement nonHydrogen2;
    /**
     * the set of atoms to apply this correction to
     */
    BitSet members;
    /**
     * per atom modulated energy contribution
     */
    double energy=0.;
    /**
     * per atom modulated derivate
     */
    double derivative=0;
    /**
     * the same means, this is between common molecule, the otherwise between per molecules
     */
    double mmSign = 1;
    /**
     * the sign of the correction: -1. if the number of atoms it's applied to is even, +1. otherwise
     */
    private final double sign;
    
    /**
     * scaling factor for a missing type within possibleTypes
     */
    double[] typeScales;
    
    /**
     * the not missing element types which this correction can be applied to
     */
    int[] possibleTypes;
    
    /**
     * Both nodes must share one molecule and be atom-based; ring centers are rejected. The union
     * of their atoms must hold at least two atoms, so a pair marking the same single atom fails.
     */
    ShapeElementCorrection(final ShapeElement node1, final ShapeElement node2) {
        super(node1.getMolID(), PairFactory.create(node1, node2));
        Preconditions.checkArgument(node1.getMolID() == node2.getMolID());
        Preconditions.checkArgument(!(node1 instanceof ShapeElementRingCenter));
        Preconditions.checkArgument(!(node2 instanceof ShapeElementRingCenter));
        members = node1.markAtoms(new BitSet());
        final BitSet set2 = node2.markAtoms(new BitSet());
        members.or(set2);
        Preconditions.checkArgument(members.cardinality() > 1);
        // Parity of the member count sets the sign: for example, 2 atoms give -1 and 3 atoms give
        // +1. The sign is fixed for the life of the object.
        if (members.cardinality() % 2 == 0) {
            sign = -1.;
        } else {
            sign = 1.;
        }
        this.nonHydrogen1 = node1;
        this.nonHydrogen2 = node2;
        // Called last because it reads sign, which must already be assigned. mmSign is still 1 at
        // this point.
        update();
    }

    @Override
    public double getDistSQ() {
        // The cast holds only if the function built by PairFactory is an ElementFnPair. This and
        // getDist rely on that.
        final ElementFnPair b = (ElementFnPair) activeFn;
        return b.getDistance() * b.getDistance();
    }

    @Override
    public final void update() {
        // The pair built by PairFactory is softFn; in big-and-soft mode activeFn is its expanded
        // copy, which shares the pair's centre and so follows this update.
        final ElementFnPair b = (ElementFnPair) softFn;
        b.update();
        // Both cached values fold in sign and mmSign. After setMmsign, they stay stale until
        // update runs again.
        derivative = b.getDerivateDividedByDist() * sign * mmSign;
        energy = b.integral() * sign * mmSign;
    }

    public void setPossibleTypes(final int[] possibleTypes) {
        this.possibleTypes = possibleTypes;
    }

    public void setTypeScales(final double[] typeScales) {
        this.typeScales = typeScales;
    }

    /**
     * Requires typeScales and possibleTypes to be set and typeScales to be no longer than
     * possibleTypes.
     */
    public void printTypes(final NodeColor color) {
        for (int i = 0; i < typeScales.length; i++) {
            System.err.println(color.typeLabel(possibleTypes[i]) +
                    " " + typeScales[i]);
        }
    }

    /**
     * Returns the scale of the first possible type matching i. If none matches, it throws rather
     * than returning 0 as nodes do.
     */
    @Override
    public double getTypeScale(final int i, final NodeColor color) {
        for (int j = 0; j < possibleTypes.length; j++) {
            if (color.isSameType(i, possibleTypes[j])) {
                return typeScales[j];
            }
        }
        throw new UnsupportedOperationException("type scale error");
    }

    /**
     * The member count, which is at least 2, whereas single nodes report 1.
     */
    @Override int getOrder() {
        return members.cardinality();
    }

    @Override
    public String toString() {
        String s = "ShapeCorrection MolID: " + getMolID();
        if (members != null) {
            s += " members: " + members.toString();
        }
        return s;
    }

    
    
    /**
     * This overloads rather than overrides Object.equals, so collections ignore it. Equal means
     * the same molecule and exactly the same atom set.
     */
    public boolean equals(final ShapeElement el) {
        if (!(el instanceof ShapeElementCorrection)) {
            return false;
        }
        if (el.getMolID() != molID) {
            return false;
        }
        return ((ShapeElementCorrection) el).members.equals(members);
    }

    /**
     * Returns an iterator over the atom indexes that belong to this correction
     * @return iterator of atom indexes
     */
    public Iterator<Integer> getAtomSeqIterator() {
        return new AbstractIterator<Integer>() {

            int lastBit = -1;

            @Override
            protected Integer computeNext() {
                // Walks the set bits in ascending order. Bits set in members during iteration are
                // seen only if they lie above the last returned index.
                final int bit = members.nextSetBit(lastBit + 1);
                if (bit < 0) {
                    return endOfData(); 
                }
                lastBit = bit;
                return bit;
            }
    
        };
       
    }

    /**
     * Unlike getEnergy, this is computed on each call, so it reflects the current mmSign.
     */
    @Override
    double getValue(final double[] tr) {
        return activeFn.getValue(tr) * sign * mmSign;
    }

    @Override
    public double getDist() {
        return ((ElementFnPair) activeFn).getDistance();
    }


    @Override
    public double derivateDividedByDist() {
        return derivative;
    }

    @Override
    public double getEnergy() {
        return energy;
    }

    @Override
    public ShapeElement getNode1() {
        return nonHydrogen1;
    }

    @Override
    public ShapeElement getNode2() {
        return nonHydrogen2;
    }

    /**
     * Overwrites any prior content of set.
     */
    @Override
    public BitSet markAtoms(final BitSet set) {
        set.clear();
        set.or(members);
        return set;
    }
    
    @Override
    public double integral() {
        return energy;
    }

    /**
     * Takes effect on energy and derivative only after the next update.
     */
    public void setMmsign(final double mmsign) {
        this.mmSign = mmsign;
    }

    
    @Override
    public boolean equalsForDisabling(final ShapeElement el) {
        if (!(el instanceof ShapeElementCorrection)) {
            return false;
        }
        if (el.getMolID() != molID) {
            return false;
        }
        final ShapeElementCorrection sc = (ShapeElementCorrection) el;
        final BitSet sharedAtoms = new BitSet();
        sc.markAtoms(sharedAtoms);
        sharedAtoms.and(members);
        return sharedAtoms.cardinality() > 0;
    }

}
