package beldetia.marvin.alignment;

/**
 * Defines an abstract potential functions or external constraints
 */
interface ExternalLikeConstraintIf extends AssignedConstraintIf {

    /**
     * Choose the desired potential function
     *
     * @param amp  amplitude
     * @param dec  decay
     * @param mode potential type
     * @see PotentialFunction
     */
    void setPotential( double amp, double dec, int mode );

    /**
     * Set type of external constraint
     *
     * @param eType Type of coordinate based constraint
     */
    void changeType( int eType );

    double getScale();

    /**
     * Flat bottom or shoulder of the potential function
     * see also PotentialFunction#isWithin
     */
    double getTolerance();

    int getPartnerAtom( int a );

    int getType();

    double[] getLocalCoords( int a );

    double[] getPartnerCoords( int a );

}
