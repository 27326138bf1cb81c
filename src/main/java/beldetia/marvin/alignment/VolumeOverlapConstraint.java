package beldetia.marvin.alignment;

/**
 * A VolumeOverlapConstraint calculates the overlap
 * of two atoms and encapsulates it as a constraint
 * to interface with optimization routines. The overlap
 * function of the pair is created by PairFactory.
 * The scale factor is calculated from
 * a node type coloring scheme.
 * Call update() to reset the internals to current values before
 * calling getEnergy or derivateDividedByDist.
 */
class VolumeOverlapConstraint implements Interaction
{

    //By storing atoms rather than positions,
    //changing positions of the atoms does not
    //invalidate the VolumeOverlapConstraint.
    private final ShapeElement element1;
    /**
     * Elements are held by reference, so moving them changes the result after the next update()
     * without rebuilding the constraint.
     */
    private final ShapeElement element2;

    //The integralValue and derivative depend not only on the
    //positions of the atoms, but on the parameters of
    //ElementFn which are calculated on construction.
    private final ElementFn pairFn;
    private double derivative = 0;
    private double integralValue = 0;

    //changes based on the type coloring scheme
    private double typeScale = 0;
    /**
     * Defaults to 1 so a constraint whose weight was never set contributes unscaled.
     */
    private double colorWeight = 1;


    boolean disabled = false;


    /**
     * Initializes with a seed pair of atoms.
     * Uses PairFactory.create to translate
     * two atoms into an ElementFn function.
     * @param a1
     * @param a2
     */
    VolumeOverlapConstraint(final ShapeElement a1, final ShapeElement a2)
    {
        this.pairFn = PairFactory.create(a1, a2);
        this.element1 = a1;
        this.element2 = a2;
    }


    public boolean isDisabled()
    {
        return disabled;
    }


    public void setDisabled(final boolean disabled)
    {
        this.disabled = disabled;
    }


    /**
     * Disables the constraint if it shares a node with the supplied constraint.
     * @param constraint
     */
    public void setDisabled(final AlignmentConstraint constraint)
    {
        // One shared node in either slot is enough to disable the pair.
        if (element1.equalsForDisabling(constraint.getNode1()) || element1.equalsForDisabling(constraint.getNode2())) {
            setDisabled(true);
            return;
        }
        if (element2.equalsForDisabling(constraint.getNode1()) || element2.equalsForDisabling(constraint.getNode2())) {
            setDisabled(true);
        }
    }

    /**
     * Updates the internal position integralValue and derivative values
     * to current positions of atoms.
     */
    @Override
    public void update()
    {
        //the sign is negative when the parities of the two elements differ
        double sign = -1;
        // Sign is +1 when the parity sum is even and -1 when it is odd. For example parities 1 and
        // 2 give 3, so sign is -1.
        final int paritySum = element1.getOrder() + element2.getOrder();
        if (paritySum % 2 == 0) {
            sign = 1;
        }
        // Assumes PairFactory always returns an ElementFnPair; otherwise this cast throws.
        final ElementFnPair pair = (ElementFnPair) pairFn;
        pair.update();
        derivative = pair.getDerivateDividedByDist() * sign;
        integralValue = pairFn.integral() * sign;
    }


    /**
     * Calculates the type scale of the pair
     * from the given node types.
     * @param pos1
     * @param pos2
     * @param colors
     */
    public void calcTypeScale(final int pos1, final int pos2, final NodeColor colors)
    {
        typeScale = element1.getTypeScale(pos1, colors)
                * element2.getTypeScale(pos2, colors);
    }


    /**
     * Sets the type scale, invariant to position.
     * @param typeScale
     */
    public void setTypeScale(final double typeScale)
    {
        this.typeScale = typeScale;
    }


    /**
     * Calculates the value of the volume overlap at the specified point.
     * @param point
     * @return
     */
    public double getValue(final double[] point)
    {
        // Recomputes the parity sign because getValue evaluates pairFn directly and does not use
        // the cached values from update().
        double sign = -1;
        final int paritySum = element1.getOrder() + element2.getOrder();
        if (paritySum % 2 == 0) {
            sign = 1;
        }

        return pairFn.getValue(point) * typeScale * colorWeight * sign;

    }


    /**
     * Returns the first atom.
     */
    @Override
    public ShapeElement getNode1()
    {
        return element1;
    }


    /**
     * Returns the second atom.
     */
    @Override
    public ShapeElement getNode2()
    {
        return element2;
    }


    /**
     * Returns the distance between the two atoms from the alignment.
     */
    @Override
    public double getDist()
    {
        return Math.sqrt(getDistSQ());
    }


    /**
     * Returns the distance between the two atoms from the alignment
     * squared.
     */
    @Override
    public double getDistSQ()
    {        
        return element1.getDistSQ(element2);
    }


    /**
     * Returns d Energy/d Disp / dist.
     * This value is proportional to the derivative
     * of energy with respect to the positions of two atoms,
     * but does not include the other derivative factors such
     * as change in position with degrees of freedom.
     */
    @Override
    public double derivateDividedByDist()
    {
        // The negation makes a larger overlap give a lower energy for the minimizer.
        // derivateDividedByDist and getEnergy both use this sign.
        return -derivative * typeScale * colorWeight;
    }


    /*
     * Calculates the overlap between the two elements.
     */
    @Override
    public double getEnergy()
    {
        return -integralValue * typeScale * colorWeight;

    }


    public void setCurrentColorWeight(final double colorWeight)
    {
        this.colorWeight = colorWeight;
    }


    @Override
    public String toString()
    {
        // toString calls update(), so printing a constraint refreshes its cached integral and
        // derivative.
        update();
        final StringBuffer buf = new StringBuffer("VolumeOverlapConstraint between: \n");
        buf.append(element1.toString());
        buf.append("\n");
        buf.append(element2.toString());
        buf.append(" tscale: ");
        buf.append(typeScale);
        return buf.toString();
    }


    public double getCurrentColorWeight()
    {
        return colorWeight;
    }
}
