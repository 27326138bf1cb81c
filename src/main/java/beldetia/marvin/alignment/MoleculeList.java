/*
 * Ordered list of alignment molecules that passes each operation to every member, or to the
 * members that pass a fixed/locked test. Several methods combine the members' answers into one
 * any-of or all-of flag. toMolecule and collectCoordinates both walk the molecules in list order.
 * Gauss.getAlignedMolecule relies on this to pair merged atoms with coordinate rows.
 */
package beldetia.marvin.alignment;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Iterator;
import java.util.Vector;

class MoleculeList implements Iterable {

    Vector molecules;

    public MoleculeList() {
        molecules = new Vector();
    }

    public void add(AlignmentMolecule mm) {
        molecules.add(mm);
    }

    public int size() {
        return molecules.size();
    }

    public AlignmentMolecule get(int i) {
        return (AlignmentMolecule) molecules.get(i);
    }

    public void remove(int i) {
        molecules.removeElementAt(i);
    }

    public Iterator iterator() {
        return molecules.iterator();
    }

    /**
     * Passes the ids and constraint lists to every molecule.
     */
    void addConstraints(int id, int id2, AssignedConstraintList a1, AssignedConstraintList a2) {
        for (AlignmentMolecule m : (Iterable<AlignmentMolecule>) this) {
            m.addConstraints(id, id2, a1, a2);
        }
    }

    public void clearAlignments() {
        for (AlignmentMolecule m : (Iterable<AlignmentMolecule>) this) {
            m.clearAlignment();
        }
    }

    /**
     * Every molecule gets the rigid flag, but the internal constraint list is passed only when
     * rigid is false.
     */
    public void configure(boolean rigid, AssignedConstraintList r) {
        for (AlignmentMolecule m : (Iterable<AlignmentMolecule>) this) {
            m.setRigid(rigid);
            if (!rigid) {
                m.addInternalConstraints(r);
            }
        }
    }

    /**
     * Returns at the first molecule that reports a triple bond; an empty list gives false.
     */
    boolean hasTripleBond() {
        for (AlignmentMolecule m : (Iterable<AlignmentMolecule>) this) {
            if (m.getStatus().isTripleBondPresent()) {
                return true;
            }
        }
        return false;
    }

    boolean hasError() {
        for (AlignmentMolecule m : (Iterable<AlignmentMolecule>) this) {
            if (m.getStatus().isError()) {
                return true;
            }
        }
        return false;
    }

    void prepareAll() {
        for (AlignmentMolecule m : (Iterable<AlignmentMolecule>) this) {
            m.prepare();
        }
    }

    /**
     * Fixed or locked molecules are skipped. The loop never stops early, so every eligible
     * molecule applies its pairs, and the result is true if any of them reports a change.
     */
    boolean applyPairs(AssignedConstraintList internalConstraints, AssignedConstraintList externalConstraints, int approach) {
        boolean mod = false;
        for (AlignmentMolecule m : (Iterable<AlignmentMolecule>) this) {
            if (!m.isFixed() && !m.isLocked()) {
                if (m.applyPairs(internalConstraints, externalConstraints, approach)) {
                    mod = true;
                }
            }
        }
        return mod;
    }

    /**
     * Only molecules that are neither fixed nor locked must be fully mapped; an empty list, or one
     * holding only fixed or locked molecules, counts as all mapped.
     */
    boolean allMapped() {
        boolean ok = true;
        for (AlignmentMolecule m : (Iterable<AlignmentMolecule>) this) {
            if (!m.isFixed() && !m.isLocked()) {
                if (!m.isFullyMapped()) {
                    ok = false;
                }
            }
        }
        return ok;
    }

    void clear() {
        molecules.removeAllElements();
    }

    void initAll() {
        for (AlignmentMolecule m : (Iterable<AlignmentMolecule>) this) {
            m.init();
        }
    }

    void resetOptions() {
        for (AlignmentMolecule m : (Iterable<AlignmentMolecule>) this) {
            m.resetOptions();
        }
    }

    void resetMaps() {
        for (AlignmentMolecule m : (Iterable<AlignmentMolecule>) this) {
            m.getStatus().resetForNewMap();
        }
    }

    void updateAtoms() {
        for (AlignmentMolecule m : (Iterable<AlignmentMolecule>) this) {
            m.updateAtoms();
        }
    }

    boolean anyChanged() {
        boolean b = false;
        for (AlignmentMolecule m : (Iterable<AlignmentMolecule>) this) {
            if (m.hasChanged()) {
                b = true;
            }
        }
        return b;
    }

    void refreshAll() {
        for (AlignmentMolecule m : (Iterable<AlignmentMolecule>) this) {
            m.refresh();
        }
    }

    void mapPair(int atomId1, int atomId2, int moletonId1) {
        get(moletonId1).mapAtoms(atomId1, atomId2);
    }

    void applyWithFlag(int matchMode, boolean rotatable, AssignedConstraintList ic, AssignedConstraintList ec) {
        for (AlignmentMolecule m : (Iterable<AlignmentMolecule>) this) {
            // Unlike applyPairs and allMapped, this skips only molecules that are both fixed and
            // locked; a molecule that is just one of these is still processed.
            if (!(m.isFixed() && m.isLocked())) {
                m.applyWithFlag(matchMode, rotatable, ic, ec);
            }
        }
    }

    /**
     * Each molecule's atoms are appended in order, and size records the offset where they start. A
     * bond between its atoms j and k therefore becomes a bond between merged atoms size+j and
     * size+k, with the same bond type. Example: after a 5-atom first molecule, atoms 0 and 2 of
     * the second become merged atoms 5 and 7.
     */
    public Molecule toMolecule() {
        Molecule mm = new Molecule();
        mm.setDim(3);
        for (int i = 0; i < molecules.size(); i++) {
            int size = mm.getAtomCount();
            AlignmentMolecule m = (AlignmentMolecule) molecules.elementAt(i);
            Molecule mi = m.getStructure();
            for (int j = 0; j < mi.getAtomCount(); j++) {
                mm.add(mi.getAtom(j));
            }
            // Only entries above the diagonal (k > j) are read, so each bond is added once; an
            // entry of -1 or less means no bond.
            int[][] btab = mi.getBtab();
            for (int j = 0; j < btab.length - 1; j++) {
                for (int k = j + 1; k < btab[j].length; k++) {
                    if (btab[j][k] > -1) {
                        MolBond b = mi.getBond(btab[j][k]);
                        mm.add(new MolBond(mm.getAtom(size + j), mm.getAtom(size + k), b.getType()));
                    }
                }
            }
        }
        return mm;
    }

    /**
     * When coords is null, a new array is sized to the total number of coordinate rows; a supplied
     * array needs at least that many rows. Rows are assigned as returned by getCoordinates, not
     * copied.
     */
    public double[][] collectCoordinates(double[][] coords) {
        if (coords == null) {
            int size = 0;
            for (AlignmentMolecule m : (Iterable<AlignmentMolecule>) this) {
                size += m.getCoordinates().length;
            }
            coords = new double[size][];
        }
        int c = 0;
        for (AlignmentMolecule mi : (Iterable<AlignmentMolecule>) this) {
            for (int i = 0; i < mi.getCoordinates().length; i++) {
                coords[c++] = mi.getCoordinates()[i];
            }
        }
        return coords;
    }
}
