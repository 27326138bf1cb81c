// Stand-in for outside code that can't be had: the atom of the molecule model, written
// from what the project's files call on it.
package beldetia.struc;

import java.util.ArrayList;
import java.util.List;

/**
 * An atom: element, coordinates, charge, map number, labels and the bonds it takes part in.
 * Atomic numbers outside 1..118 mark pseudo atoms (lone pairs and other markers); they carry
 * no hydrogens and are left out of valence sums.
 */
public class MolAtom {
    /** Hybridization states returned by {@link #getHybridizationState()}. */
    public static final int HS_UNKNOWN = 0, HS_S = 1, HS_SP = 2, HS_SP2 = 3, HS_SP3 = 4;

    private int atno;
    private double x, y, z;
    private int charge;
    private int massno;
    private int radical;
    private int atomMap;
    private boolean selected;
    private String extraLabel;
    private String aliasstr;
    private int setSeq;
    private int hybridization = HS_UNKNOWN;
    private int fixedImplicitH = -1;
    private boolean valenceError;
    final List<MolBond> bonds = new ArrayList<>();

    public MolAtom(int atno) {
        this.atno = atno;
    }

    public MolAtom(int atno, double x, double y, double z) {
        this.atno = atno;
        setXYZ(x, y, z);
    }

    /** Copy of the atom's own data, without bonds and owner. */
    MolAtom copy() {
        MolAtom a = new MolAtom(atno, x, y, z);
        a.charge = charge;
        a.massno = massno;
        a.radical = radical;
        a.atomMap = atomMap;
        a.selected = selected;
        a.extraLabel = extraLabel;
        a.aliasstr = aliasstr;
        a.setSeq = setSeq;
        a.hybridization = hybridization;
        a.fixedImplicitH = fixedImplicitH;
        a.valenceError = valenceError;
        return a;
    }

    public int getAtno() { return atno; }
    public void setAtno(int atno) { this.atno = atno; }

    /** Element symbol, or "*" for a pseudo atom. */
    public String getSymbol() { return PeriodicSystem.getSymbol(atno); }

    /** True for atoms that are not real elements (lone pairs and other markers). */
    public boolean isPseudo() { return atno < 1 || atno > PeriodicSystem.getElementCount(); }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public void setX(double x) { this.x = x; }
    public void setY(double y) { this.y = y; }
    public void setZ(double z) { this.z = z; }

    public void setXYZ(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getCharge() { return charge; }
    public void setCharge(int charge) { this.charge = charge; }
    public int getMassno() { return massno; }
    public void setMassno(int massno) { this.massno = massno; }
    /** Number of unpaired electrons (0, 1 or 2). */
    public int getRadical() { return radical; }
    public void setRadical(int radical) { this.radical = radical; }
    public int getAtomMap() { return atomMap; }
    public void setAtomMap(int atomMap) { this.atomMap = atomMap; }
    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }
    public void setExtraLabel(String extraLabel) { this.extraLabel = extraLabel; }
    public String getAliasstr() { return aliasstr; }
    public void setAliasstr(String aliasstr) { this.aliasstr = aliasstr; }
    /** Number of the atom set the atom belongs to (used for colouring in a document). */
    public void setSetSeq(int setSeq) { this.setSeq = setSeq; }
    /** One of HS_*; set by {@link Molecule#calcHybridization()}. */
    public int getHybridizationState() { return hybridization; }
    public void setHybridizationState(int state) { this.hybridization = state; }
    /** True when the last {@link Molecule#valenceCheck()} found the atom over its valence. */
    public boolean hasValenceError() { return valenceError; }
    void setValenceError(boolean error) { this.valenceError = error; }

    public int getBondCount() { return bonds.size(); }
    public MolBond getBond(int i) { return bonds.get(i); }
    public int getLigandCount() { return bonds.size(); }
    public MolAtom getLigand(int i) { return bonds.get(i).getOtherAtom(this); }

    /**
     * Implicit hydrogen count: the value fixed by {@link #setImplicitHcount(int)} if any, else
     * the smallest standard valence of the atom (shifted by its charge) that holds its bonds,
     * minus the bond order sum. An aromatic atom counts one more than its aromatic bond count.
     */
    public int getImplicitHcount() {
        if (fixedImplicitH >= 0) {
            return fixedImplicitH;
        }
        return Math.max(0, freeValence());
    }

    /** Fixes the implicit hydrogen count; a negative value returns to the valence model. */
    public void setImplicitHcount(int n) { this.fixedImplicitH = n < 0 ? -1 : n; }

    /** True when the implicit hydrogen count is fixed rather than computed. */
    public boolean isImplicitHcountFixed() { return fixedImplicitH >= 0; }

    /** The implicit hydrogen count the valence model gives, ignoring a fixed value. */
    public int getValenceModelHcount() { return Math.max(0, freeValence()); }

    /** Sum of bond orders to real atoms (aromatic bonds as described at getImplicitHcount). */
    public int getBondOrderSum() {
        int sum = 0, arom = 0;
        for (MolBond b : bonds) {
            if (b.getOtherAtom(this).isPseudo()) {
                continue;
            }
            if (b.getType() == MolBond.AROMATIC) {
                arom++;
            } else {
                sum += Math.max(1, Math.min(3, b.getType()));
            }
        }
        return sum + arom + (arom > 0 ? 1 : 0);
    }

    /** Valence in use: bond order sum plus implicit hydrogens. */
    public int getValence() { return getBondOrderSum() + getImplicitHcount(); }

    /** Free valence left by the valence model: negative when the atom is over its valence. */
    int freeValence() {
        if (isPseudo()) {
            return 0;
        }
        int used = getBondOrderSum() + radical;
        int[] allowed = PeriodicSystem.allowedValences(atno, charge);
        if (allowed.length == 0) {
            return 0;
        }
        for (int v : allowed) {
            if (v >= used) {
                return v - used;
            }
        }
        return allowed[allowed.length - 1] - used;
    }

    @Override
    public String toString() {
        return getSymbol() + (charge != 0 ? (charge > 0 ? "+" : "") + charge : "");
    }
}
