/*
 * Base for a shape element that belongs to a molecule by ID and hands its position, value and
 * integral to its active ElementFn. That active function is either the one given at construction
 * or its expand() result, as bigAndSoft selects. Subclasses supply the order, type scaling,
 * equivalence for disabling and the atoms they cover.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;

import java.io.Serializable;
import java.util.BitSet;

abstract class ShapeElement implements Serializable {

    int molID;
    private boolean centeringMember = false;

    ElementFn activeFn;
    ElementFn softFn;
    ElementFn bigFn;

    /**
     * softFn keeps the given function and bigFn is derived from it once here, so later switches
     * only swap references.
     */
    ShapeElement(final int molID, final ElementFn fn) {
        this.activeFn = fn;
        this.molID = molID;
        this.softFn = fn;
        this.bigFn = fn.expand();
    }

    public abstract boolean equalsForDisabling(ShapeElement element);

    abstract int getOrder();

    abstract double getTypeScale(int index, NodeColor color);

    abstract BitSet markAtoms(BitSet bs);

    /**
     * Squared distance from this element's active centre to the other element's active centre.
     */
    public double getDistSQ(final ShapeElement shapeElement) {
        return MolGeom.getDistSq(this.activeFn.getCrd(), shapeElement.getCrd());
    }

    public int getMolID() {
        return this.molID;
    }

    public void setMolID(final int id) {
        this.molID = id;
    }

    public void setCenteringMember(final boolean b) {
        this.centeringMember = b;
    }

    public boolean isCenteringMembers() {
        return this.centeringMember;
    }

    double integral() {
        return this.activeFn.integral();
    }

    double getValue(final double[] point) {
        return this.activeFn.getValue(point);
    }

    public double[] getCrd() {
        return this.activeFn.getCrd();
    }

    public void bigAndSoft(final boolean smooth) {
        if (smooth) {
            this.activeFn = bigFn;
        } else {
            this.activeFn = softFn;
        }
    }

    public ElementFn getElementFn() {
        return this.activeFn;
    }
}
