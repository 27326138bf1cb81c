// Stand-in for outside code that can't be had: the bond of the molecule model, written
// from what the project's files call on it.
package beldetia.struc;

/**
 * A bond between two atoms. {@link #getFlags()} packs the bond type in bits 0-3 and the wedge of
 * the first atom in bits 4-5 (16 up, 32 down, 48 either).
 */
public class MolBond {
    public static final int SINGLE = 1, DOUBLE = 2, TRIPLE = 3, AROMATIC = 4;
    private static final int TYPE_MASK = 15;
    public static final int STEREO1_UP = 16, STEREO1_DOWN = 32, STEREO1_MASK = 48;

    private final MolAtom atom1, atom2;
    private int flags;

    public MolBond(MolAtom atom1, MolAtom atom2) {
        this(atom1, atom2, SINGLE);
    }

    public MolBond(MolAtom atom1, MolAtom atom2, int type) {
        if (atom1 == null || atom2 == null || atom1 == atom2) {
            throw new IllegalArgumentException("a bond needs two different atoms");
        }
        this.atom1 = atom1;
        this.atom2 = atom2;
        this.flags = type & TYPE_MASK;
    }

    /** Copy of the bond between two other atoms. */
    MolBond copyFor(MolAtom a1, MolAtom a2) {
        MolBond b = new MolBond(a1, a2);
        b.flags = flags;
        return b;
    }

    public MolAtom getAtom1() { return atom1; }
    public MolAtom getAtom2() { return atom2; }

    /** The atom at the other end, or null when the given atom is not in the bond. */
    public MolAtom getOtherAtom(MolAtom a) {
        return a == atom1 ? atom2 : a == atom2 ? atom1 : null;
    }

    public int getType() { return flags & TYPE_MASK; }

    public void setType(int type) { setFlags(type, TYPE_MASK); }

    public int getFlags() { return flags; }

    /** Sets the bits of mask to those of value. */
    public void setFlags(int value, int mask) {
        flags = (flags & ~mask) | (value & mask);
    }

    /** Distance of the two atoms from their coordinates. */
    public double getLength() {
        double dx = atom1.getX() - atom2.getX();
        double dy = atom1.getY() - atom2.getY();
        double dz = atom1.getZ() - atom2.getZ();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    @Override
    public String toString() {
        return atom1 + (getType() == DOUBLE ? "=" : getType() == TRIPLE ? "#" : getType() == AROMATIC ? ":" : "-") + atom2;
    }
}
