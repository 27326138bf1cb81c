/*
 * Minimizes one flexible molecule over its dihedrals, exactly as the parent does, while also
 * keeping the min-max constraint's distance from the two most recent gradient calls; initialize
 * clears both stored distances.
 */
package beldetia.marvin.alignment;

class FunctionMinMax extends FunctionOneFlexibleMol {
    private final MinMaxConstraint constraint;
    private double lastDist = -1;
    private double previousDist = -1;

    FunctionMinMax(final FlexibleMolecule mol, final int stepLimit,
                   final int timeLimit, final int progresslimit,
                   final MinMaxConstraint mmcons, final double gradientLimit) throws AlignmentException {
        super(mol, stepLimit, timeLimit, progresslimit, gradientLimit);
        constraint = mmcons;
    }

    @Override
    public double[] getFunctionGradient() {
        // -1 marks a distance not yet recorded: the first call fills previousDist, the second
        // fills lastDist, and every later call shifts lastDist into previousDist before reading
        // the new distance.
        if (previousDist == -1) {
            previousDist = constraint.getDist();
        } else if (lastDist == -1) { 
            lastDist = constraint.getDist();
        } else {
            previousDist = lastDist;
            lastDist = constraint.getDist();
        }
        return super.getFunctionGradient();
    }

    @Override
    public boolean isCancelled() {
        return super.isCancelled();
    }

    @Override
    void initialize() {
        super.initialize();
        lastDist = -1;
        previousDist = -1;
    }
}
