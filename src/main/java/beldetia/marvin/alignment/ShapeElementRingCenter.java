/*
 * Places a ring center at the centroid of its member atoms and reports those atoms' sequence
 * numbers as its own. The constructor calls update so coordinates are set at once, and update must
 * run again whenever member atoms move. Equality needs matching members; a ring center never
 * matches anything for disabling.
 */
package beldetia.marvin.alignment;

import java.util.BitSet;

class ShapeElementRingCenter extends ShapeElementNode {

    private final ShapeElementAtomic[] members;
    
    ShapeElementRingCenter(final int molID, final int firstAtomSeq, final int type, final double vanDerWaalsRadius, final ElementFn function, final ShapeElementAtomic[] members) {
       super(molID, firstAtomSeq, type, -1, vanDerWaalsRadius, function);
       this.members = members;
       update();
    }
    
    
    public boolean equals(final ShapeElement el) {
        if (el instanceof ShapeElementRingCenter) {
            final ShapeElementRingCenter sec = (ShapeElementRingCenter) el;
            if (sec.getMembers().length != members.length) {
                return false;
            }
            // Members are compared by index, so the same atoms listed in another order count as a
            // different ring.
            for (int i = 0; i < members.length; i++) {
                if (!members[i].isEquivalentTo(sec.getMembers()[i])) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public BitSet markAtoms(final BitSet set) {
        // Clears the caller's set first, so only this ring's member atoms remain in it.
        set.clear();
        for (final ShapeElementAtomic m : members) {
            set.set(m.firstAtomSeq);
        }
        return set;
    }

    public ShapeElementAtomic[] getMembers() {
        return members;
    }

    public final void update() {
        // Zeroes the array returned by getCrd, sums member coordinates into it, then divides by
        // the member count; e.g. members at x = 0, 1, 2 give x = 1.
        final double[] crd = activeFn.getCrd();
        crd[0] = 0;
        crd[1] = 0;
        crd[2] = 0;
        for (final ShapeElementAtomic a : members) {
            final double[] c = a.getCrd();
            crd[0] += c[0];
            crd[1] += c[1];
            crd[2] += c[2];
        }
        crd[0] /= members.length;
        crd[1] /= members.length;
        crd[2] /= members.length;
    }
    
    @Override
    public String toString() {
        String str = "Ring center Type: " + type + " "  + super.toString() + "\nMembers:\n";
        for (final ShapeElementAtomic m : members) {
            str += m.toString() + "\n";
        }
        return str;
    }

    @Override
    public boolean isSelected() {
        return true;
    }

    @Override
    public boolean equalsForDisabling(final ShapeElement el) {
        return false;
    }

    
    
}
