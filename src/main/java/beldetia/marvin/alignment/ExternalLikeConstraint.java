package beldetia.marvin.alignment;

/**
 * Abstract class for external constraints with a selectable potential function
 *
 * @see ExternalMolecularConstraint
 * @see ExternalUserConstraint
 */
abstract class ExternalLikeConstraint extends AssignedConstraint implements
        ExternalLikeConstraintIf {

    double scale;
    int type;

    public ExternalLikeConstraint(int ast, double amp, double dec, int type) {
        super( ast );
        setPotential( amp, dec, type );
        // Fixed at construction from the weight; later weight changes do not update it.
        scale = Math.sqrt( getWeight() );
    }

    /**
     * Choose the desired potential function
     *
     * @param amp  amplitude
     * @param dec  decay
     * @param mode potential type
     */
    public void setPotential(double amp, double dec, int mode) {
        type = mode;
        // Modes 0 to 4 pick the function; any other mode keeps the previous potential, which may
        // be null.
        if( type == 0 ){
            potential = new QuadraticPotential( amp, dec, 0 );
        }
        else if( type == 1 ){
            potential = new ExternalHalfBowlPotential( amp, dec );
        }
        else if( type == 2 ){
            potential = new GaussianPotential( amp, dec );
        }
        else if( type == 3 ){
            potential = new GaussianDouble( amp, dec );
        }
        else if( type == 4 ){
            potential = new ExpPotential( amp, dec, 0 );
        }
    }

    /**
     * Set type of external constraint
     *
     * @param eType Type of coordinate based constraint
     */
    public void changeType(int eType) {
        if( potential != null ){
            // Keeps amplitude and decay and only swaps the function shape.
            setPotential( potential.getAmplitude(), potential.getDecay(), eType );
        }
        else{
            throw new UnsupportedOperationException(
                    "pot is null" );
        }
    }

    public double getScale() {
        return scale;
    }

    /**
     * @return Flat bottom or shoulder of the potential function see also PotentialFunction#isWithin
     */
    public double getTolerance() {
        return potential.getDecay();
    }

    abstract public int getPartnerAtom(int a);

    abstract public double[] getLocalCoords(int a);

    abstract public double[] getPartnerCoords(int a);

    @Override
    public double getValue() {
        return getPenalty();
    }

    @Override
    public String toString() {
        return "ExternalConstraint tolerance: " + this.getTolerance() + " " + super.toString();
    }

    public int getType() {
        return this.type;
    }

}
