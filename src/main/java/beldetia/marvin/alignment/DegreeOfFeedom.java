package beldetia.marvin.alignment;

/**
 * One degree of freedom of a molecule in the optimization (translation, rotation or a dihedral).
 * It owns getLength consecutive entries of the shared variable and gradient vectors, starting at
 * getPosition.
 */
interface DegreeOfFeedom {

    /**
     * Positions must not overlap: a degree of freedom of length 3 at position 0 leaves the next
     * one starting at 3.
     */
    void setPosition(int position);

    int getPosition();

    int getLength();

    int getMolID();

    /**
     * Adds the derivative of the interaction's energy by this degree of freedom to its entries of
     * the gradient.
     *
     * @return the gradient, which may be a new array
     */
    double[] gradient(double[] gradient, Interaction interaction);

    /**
     * Writes the current values into the variable vector and returns it.
     */
    double[] getVariable(double[] var);

    /**
     * Reads the values from the variable vector and moves the nodes accordingly.
     */
    void setVariable(double[] var);

    /**
     * Reads the values from the variable vector without moving any node.
     */
    void setVariableValueOnly(double[] var);

    boolean isEnabled();

    /**
     * True when the step to the given variables is below the convergence limit.
     */
    boolean isSmallStep(double[] var);
}
