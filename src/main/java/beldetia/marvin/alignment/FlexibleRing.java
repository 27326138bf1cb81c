/*
 * Tracks one ring of atoms for flexible alignment: which ring bonds may rotate, which are
 * deletable, and which bond is currently opened. Bond i joins ringAtoms[i] to the next ring atom,
 * wrapping at the end. buildRingConstraints opens the next non-deletable bond: it sets its
 * coupling entries to -1, marks each end in the other's partner list with -2, and returns ring
 * constraints built from current distances. applySkip restores the saved coupling value and
 * partner entries, and resetSkipIndex returns to the unopened state.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;

import java.util.BitSet;

/**
 * represents ring in FlexibleAlignment
 *
 */
class FlexibleRing {

    private int[] ringAtoms;
    private BitSet rotatableBonds;
    private BitSet deletableBonds;
    private boolean currentlyAffected = false;
    /**
     * Ring position of the opened bond; -1 means none is open.
     */
    private int ringSeqIndex = -1;
    /**
     * Coupling value of the opened bond, saved before it is overwritten and restored by applySkip.
     */
    private int skipValue = -1;
    /**
     * Positions in the two atoms' partner lists where the other atom was marked with -2, used by
     * applySkip to put it back.
     */
    private int skipIndexA = -1;
    private int skipIndexB = -1;
    private int ringId;

    private RingConstraint[] ringConstraints;
    private double ringStiffness;
    double[][] coordinates;

    /**
     * Requires an opened bond; with ringSeqIndex at -1, the array access throws.
     */
    public int getFirstSkipAtom() {
        return ringAtoms[ringSeqIndex];
    }

    public int getSecondSkipAtom() {
        int nextIndex = getNextIndex(ringSeqIndex);
        return ringAtoms[nextIndex];
    }

    public int getRotatableCount() {
        return rotatableBonds.cardinality();
    }

    public boolean isRotatable(int index) {
        return rotatableBonds.get(index);
    }

    public void disableRotation(int index) {
        if(!isRotatable(index)) {
            throw new UnsupportedOperationException("Not rotatable");
        }
        rotatableBonds.set(index, false);
    }

    /**
     * Undoes buildRingConstraints and does nothing when no bond is open. ringSeqIndex stays as it
     * is, so the next buildRingConstraints continues after this bond.
     */
    public void applySkip(int[][] atomCouplings, int[][] partners) {
        if (ringSeqIndex == -1) {
            return;
        }
        int a = getFirstSkipAtom();
        int b = getSecondSkipAtom();
        atomCouplings[a][b] = skipValue;
        atomCouplings[b][a] = skipValue;

        // restore the neighbour entries of the skipped bond
        partners[a][skipIndexA] = b;
        partners[b][skipIndexB] = a;
    }

    /**
     * The constraint distance is the current Euclidean distance between the two atoms; b becomes
     * the first side and a the second.
     */
    private RingConstraint createRingConstraint(int a, int b, boolean onlySkipped) {
        double distance = Math.sqrt(MolGeom.getDistSq(coordinates[a], coordinates[b]));
        RingConstraint ra = new RingConstraint(distance, ringStiffness, getRingId());
        ra.setFirst(coordinates[b], b);
        ra.setSecond(coordinates[a], a);
        return ra;
    }

    public int getSkipValue() {
        return skipValue;
    }

    public void setSkipValue(int skipValue) {
        this.skipValue = skipValue;
    }

    @Override
    public String toString() {
        String str = "Ring ID:" + ringId + "\n";
        str += "currentlyAffected: " + currentlyAffected + "\n";
        for (int i = 0; i < ringAtoms.length; i++) {
            int a = ringAtoms[i];
            int b = ringAtoms[getNextIndex(i)];
            str += "" + (a + 1) + "\t" + (b + 1) + "\t rot?";
            str += "" + rotatableBonds.get(i) + "\t del?" + !deletableBonds.get(i) + "\n";
        }
        str += describeSkip();
        return str;
    }

    /**
     * Returns 0 when either atom is outside the ring, 2 when the bond between them is rotatable
     * and 1 otherwise; non-adjacent atoms throw.
     */
    public int getBondType(int indexA, int indexB) {
        int a = -1, b = -1;
        for (int i = 0; i < ringAtoms.length; i++) {
            if (ringAtoms[i] == indexA) {
                a = i;
            }
            if (ringAtoms[i] == indexB) {
                b = i;
            }
        }

        if (a == -1 || b == -1) {
            return 0;
        }

        // Orders the pair so that b follows a. In a six-atom ring, (3,2) becomes (2,3) and (0,5)
        // becomes (5,0), while (5,0) stays, so a is the bond index in every case.
        if (a > b && !(a == ringAtoms.length - 1 && b == 0) || (b == ringAtoms.length - 1 && a == 0)) {
            int tmp = a;
            a = b;
            b = tmp;
        }
        if (b == getNextIndex(a)) {
            if (rotatableBonds.get(a)) {
                return 2;
            }
            return 1;
        } else {//non-adjacent atoms are not handled
            System.out.println("ERROR");
            System.out.println("requested atoms: " + indexA + " " + indexB);
            System.out.println("requested atoms: " + a + " " + b);
            MolGeom.wr(ringAtoms);
            throw new UnsupportedOperationException("bondatoms mismatch in ring");
        }

    }

    public boolean isCurrentlyAffected() {
        return currentlyAffected;
    }

    public void setCurrentlyAffected(boolean currentlyAffected) {
        this.currentlyAffected = currentlyAffected;
    }

    public FlexibleRing(int ringId,
            int[] atoms,
            BitSet bonds,
            BitSet delBonds,
            double sKConst,
            double[][] coordinates) {
        this.ringId = ringId;
        this.ringAtoms = atoms;
        this.rotatableBonds = bonds;
        this.deletableBonds = delBonds;
        this.ringStiffness = sKConst;
        this.coordinates = coordinates;
    }

    /**
     * Wraps around: in a six-atom ring, 5 goes to 0.
     */
    public int getNextIndex(int index) {
        int i = index + 1;
        if (i == ringAtoms.length) {
            i = 0;
        }
        return i;
    }

    /**
     * Steps forward from the current bond past deletable ones. With ringSeqIndex at -1, BitSet.get
     * throws for the negative index, so a position must already be set.
     */
    public int advanceSkipIndex() {
        while (deletableBonds.get(ringSeqIndex)) {
            ringSeqIndex = getNextIndex(ringSeqIndex);
        }
        System.out.println("RingSeq increased to :" + ringSeqIndex);
        return ringSeqIndex;
    }

    /**
     * Wraps around: 0 goes to the last ring position.
     */
    public int getPreviousIndex(int index) {
        int i = index - 1;
        if (i == -1) {
            i = this.ringAtoms.length - 1;
        }
        return i;
    }

    public void resetSkipIndex() {
        ringSeqIndex = -1;
        skipValue = -1;
    }

    public String describeSkip() {
        if (ringSeqIndex == -1) {
            return "No skipped atoms yet.";
        }
        int nextIndex = getNextIndex(ringSeqIndex);
        String str = "Skipping atoms : " + (ringAtoms[ringSeqIndex] + 1) + " " + (ringAtoms[nextIndex] + 1);
        str += " (" + ringSeqIndex + " out of " + ringAtoms.length + ")";
        return str;
    }

    /**
     * Moves to the next non-deletable bond and opens it. It returns null once the index wraps
     * around to or past its start. The first call from -1 reaches the first non-deletable bond. All
     * bonds deletable makes the loop endless.
     */
    RingConstraint[] buildRingConstraints(int[][] atomCouplings, int[][] partners) {
        int firstIndex = ringSeqIndex;
        getNextIndex(ringSeqIndex);
        // step to the next bond that is not deletable
        while (deletableBonds.get(ringSeqIndex = getNextIndex(ringSeqIndex))) {
        }
        // Example for a six-atom ring with no deletable bonds: from -1 the index reaches 0 and
        // bond 0 opens, and later calls open bonds 1 through 5. The next call wraps to 0; since 5
        // >= 0, null is returned with ringSeqIndex left at 0.
        if (firstIndex >= ringSeqIndex) {
            return null;// wrapped around: all bonds have been considered
        }

        int secondIndex = getNextIndex(ringSeqIndex);

        int a = ringAtoms[ringSeqIndex];
        int b = ringAtoms[secondIndex];


        // Saved so that applySkip can restore it.
        skipValue = atomCouplings[a][b];
        //mark this as visited. 
        atomCouplings[a][b] = -1;
        atomCouplings[b][a] = -1;
        skipIndexA = findAndMarkNeighbor(a, b, partners);
        skipIndexB = findAndMarkNeighbor(b, a, partners);

        int c = secondIndex;
        int d = ringSeqIndex;
        c = getNextIndex(c);
        d = getPreviousIndex(d);

        boolean rigidGroup = false;
        if (rigidGroup) {//connect to stiff group
            ringConstraints = new RingConstraint[2];
            ringConstraints[0] = createRingConstraint(a, ringAtoms[c], false);
            ringConstraints[1] = createRingConstraint(ringAtoms[d], b, false);
        } else {
            // One slot for each partner of a and of b other than each other, plus a last slot for
            // the a-b constraint. Example: a with 3 partners and b with 2 gives 2 + 1 + 1 = 4
            // slots.
            ringConstraints = new RingConstraint[(partners[a].length - 1)
                    + (partners[b].length - 1) + 1];
           
            int pIndex = 0;
            // Each remaining partner of a is tied to b, and each partner of b to a, using current
            // distances; entries marked -2 are passed over.
            for (int i = 0; i < partners[a].length; i++) {
                int e = partners[a][i];
                if (e != -2) {
                    ringConstraints[pIndex++] = createRingConstraint(b, e, false);
                }
            }
            for (int i = 0; i < partners[b].length; i++) {
                int f = partners[b][i];
                if (f != -2 ) {
                    ringConstraints[pIndex++] = createRingConstraint(a, f, false);
                }
            }
        }
        // The last slot holds a constraint across the opened bond itself.
        ringConstraints[ringConstraints.length - 1] = createRingConstraint(b, a, true);
        return ringConstraints;
    }

    // marks the neighbour in the partner list of atom with -2 and returns its position
    private int findAndMarkNeighbor(int atom, int neighbor, int[][] partners) {
        int[] m = partners[atom];
        for (int i=0;i<m.length;i++) {
                if (m[i]==neighbor) {
                    m[i] = -2;
                    return i;
                }
        }
        // The list is left unchanged when the neighbour is absent.
        return -1;
    }

    public int[] getRingAtoms() {
        return ringAtoms;
    }

    public int getRingId() {
        return ringId;
    }
}
