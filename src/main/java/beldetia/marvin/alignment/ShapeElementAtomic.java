/*
 * Shape element for one atom, identified by its molecule ID and first atom index. Two such
 * elements are equivalent for disabling when both values match. The element also carries a
 * selection flag and a flag, fixed at construction, that excludes it from constraints.
 */
package beldetia.marvin.alignment;

import java.util.BitSet;

class ShapeElementAtomic extends ShapeElementNode {

    private boolean selected;
    private boolean disabledForConstraints;

    ShapeElementAtomic(final int molID, final int firstAtomIndex, final int type, final int originalType,
                       final double vdwRadius, final ElementFn fn, final boolean enabledForConstraints) {
        super(molID, firstAtomIndex, type, originalType, vdwRadius, fn);
        this.selected = false;
        // Stored inverted from the constructor argument, so isDisabledForConstraints returns it
        // directly.
        this.disabledForConstraints = !enabledForConstraints;
    }

    @Override
    public String toString() {
        return new StringBuilder()
            .append("AtomicShapeElement MolID: ").append(molID)
            .append(" members: ").append(firstAtomSeq)
            .append(" type: ").append(this.type)
            .toString();
    }

    /**
     * Non-atomic elements and elements of another molecule are never equivalent; otherwise equal
     * firstAtomSeq decides, whatever the type.
     */
    boolean isEquivalentTo(final ShapeElement other) {
        if (!(other instanceof ShapeElementAtomic)) {
            return false;
        }
        if (other.getMolID() != this.molID) {
            return false;
        }
        final ShapeElementAtomic that = (ShapeElementAtomic) other;
        return this.firstAtomSeq == that.firstAtomSeq;
    }

    @Override
    BitSet markAtoms(final BitSet bs) {
        // Clears the passed set and marks only this atom's index, then returns the same BitSet.
        bs.clear();
        bs.set(this.getFirstAtomSeq(), true);
        return bs;
    }

    @Override
    boolean isSelected() {
        return this.selected;
    }

    void setSelected(final boolean sel) {
        this.selected = sel;
    }

    @Override
    public boolean equalsForDisabling(final ShapeElement se0) {
        return this.isEquivalentTo(se0);
    }

    public void setType(final int t) {
        this.type = t;
    }

    public boolean isDisabledForConstraints() {
        return this.disabledForConstraints;
    }

}
