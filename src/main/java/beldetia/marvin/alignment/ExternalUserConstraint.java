package beldetia.marvin.alignment;

/**
 * Coordinate based user constraints
 *
 * @see ExternalMolecularConstraint
 */

class ExternalUserConstraint extends ExternalLikeConstraint implements Mappable {
    int userId;
    int assignedAtom = -1;

    /**
     * Create new assigned potential
     *
     * @param mol  Molecule that belongs to
     * @param uid  Constraint ID for user
     * @param crd  Coordinate in x,y,z
     * @param amp  Amplitude
     * @param dec  Decay
     * @param mode potential type
     * @see #setPotential(double, double, int)
     */
    public ExternalUserConstraint(int mol, int uid, double[] crd, double amp,
                                  double dec, int mode) throws AlignmentException {
        super( mol, amp, dec, mode );
        // Exactly three coordinates are required; the fixed point is the partner side.
        if( crd.length != 3 ){
            throw new AlignmentException( "There must be x,y,z coordinates in crd." );
        }
        partnerCoords = crd;
        userId = uid;
    }

    /**
     * @return the user ID of this constraint
     */
    public int getUserId() {
        return userId;
    }

    public int getAssignedAtom() {
        return assignedAtom;
    }

    public void setAssignedAtom(int at) {
        assignedAtom = at;
    }

    @Override
    public String toString() {
        String out = "ExternalUserConstraint ID: "
                + ( userId ) + " tolerance: " + getTolerance()
                + " Assigned to atom: " + ( assignedAtom + 1 ) + " ";
        out += super.toString();
        return out;
    }

    @Override
    public double[] getLocalCoords(int mol) {
        if( matchesIndex( mol ) ){
            return localCoords;
        }
        return null;
    }

    public void unassign() {
        setAssignedAtom( -1 );
        localCoords = null;
        recalculate();
    }

    public boolean assign(int mol, double[] coords, int id) {
        // Binds only when the id matches; mol is stored as the assigned atom.
        if( userId == id ){
            assignedAtom = mol;
            localCoords = coords;
            return true;
        }
        return false;
    }

    public boolean matches(int first, int second) {
        // True if either argument equals the user id.
        return first == userId || second == userId;
    }

    @Override
    public int getPartnerAtom(int mol) {
        // Only the owning molecule has a partner atom; it is -1 until assigned.
        if( mol == index ){
            return assignedAtom;
        }
        return -1;
    }

    @Override
    public double[] getPartnerCoords(int mol) {
        if( matchesIndex( mol ) ){
            return partnerCoords;
        }
        return null;
    }

    @Override
    public boolean isAssigned() {
        return assignedAtom != -1;
    }
}
