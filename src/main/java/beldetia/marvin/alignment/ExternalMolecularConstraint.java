package beldetia.marvin.alignment;

/**
 * Suitable for the geometry matching of several similar molecules
 * <p/>
 * All constraints information are flatten out
 * (do not use calls of objects as arguments)
 *
 * @see AtomColors
 */
class ExternalMolecularConstraint extends ExternalLikeConstraint {
    int molId2 = -1;
    int atom1 = -1;
    int atom2 = -1;

    /**
     * Creates a partially initialized objects, adjust parameters of the work of
     * optimization function (named here potential function)
     * <p/>
     * The objects tend to be unassigned.
     *
     * @param m1  the first molecule which is first mentioned in the
     *            calculation
     * @param m2  the second molecule which is second mentioned
     * @param amp Amplitude of the potential function
     * @param dec Decay of the potential function
     * @param mode potential type
     * @see #setPotential(double amp, double dec, int mode )
     */
    public ExternalMolecularConstraint(int m1, int m2, double amp, double dec,
                                       int mode) {
        super( m1, amp, dec, mode );
        molId2 = m2;
    }

    /**
     * (re)Set all first side information.
     *
     * @param m0   molecule index
     * @param atom atom index
     * @param p    atom coordinates
     */
    public void setFirstSide(int m0, int atom, double[] p) {
        localCoords = p;
        index = m0;
        atom1 = atom;
    }

    /**
     * (re)Set all second side information.
     *
     * @param m0   molecule index
     * @param atom atom index
     * @param p    atom coordinates
     */
    public void setSecondSide(int m0, int atom, double[] p) {
        partnerCoords = p;
        molId2 = m0;
        atom2 = atom;
    }

    @Override
    public boolean matchesIndex(int mol) {
        return mol == index || mol == molId2;
    }

    @Override
    public int getPartnerAtom(int molId) {
        // Checked before index, so when both molecule ids are equal atom2 wins.
        if( molId2 == molId ){
            return atom2;
        }
        if( index == molId ){
            return atom1;
        }
        return -1;
    }

    public int getMolId2() {
        return molId2;
    }

    @Override
    public double[] getPartnerCoords(int mol) {
        // Coordinates are returned from the viewpoint of mol: its partner side is the other end.
        // Unknown molecules get null.
        if( mol == index ){
            return partnerCoords;
        }
        else if( mol == molId2 ){
            return localCoords;
        }
        return null;
    }

    @Override
    public double[] getLocalCoords(int mol) {
        if( mol == index ){
            return localCoords;
        }
        else if( mol == molId2 ){
            return partnerCoords;
        }
        return null;
    }

    @Override
    public String toString() {
        // Atom numbers are printed one-based.
        int shift = 1;
        return super.toString() + " molID1:" + index + " at1: "
                + ( shift + atom1 ) + " molID2: " + molId2 + " at2: "
                + ( shift + atom2 );
    }

    @Override
    public boolean isAssigned() {
        // Unassigned until both sides have been set.
        return atom1 != -1 && atom2 != -1;
    }
}
