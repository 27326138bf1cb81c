package beldetia.marvin.alignment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A VolumeOverlap manages a collection of VolumeOverlapConstraints
 * for alignment using volume overlap.
 */
class VolumeOverlap
{

    /**
     * Trades off speed of volume overlap evaluation versus
     * accuracy.
     */
    public static enum MODE
    {

        /**
         * Only the selected constraints (selected atom pairs and ring centers)
         * are considered in the volume overlap.
         */
        SELECTED,
        /**
         * Only overlap of atomic node pairs is considered.
         */
        ATOMIC,
        /**
         * Full overlap computation, also including pairs with non-atomic nodes.
         */
        FULL
    };

    /**
     * Both molecules are fixed at construction; the constraint lists below hold nodes from these
     * two and are never rebuilt when the molecules change.
     */
    AlignmentMolecule molecule1;
    AlignmentMolecule molecule2;
    NodeSum nodes1;
    NodeSum nodes2;
    /**
     * Atom–atom pairs with a positive color weight; updated and summed in ATOMIC and FULL mode.
     */
    List<VolumeOverlapConstraint> atomicConstraints;
    /**
     * Pairs where at least one node is non-atomic; carry no color weight until a type pair is
     * chosen in the energy or gradient loops.
     */
    List<VolumeOverlapConstraint> pairConstraints;
    /**
     * Atom pairs with both atoms selected, plus ring-center pairs. The same atom-pair objects are
     * also in atomicConstraints, so updating one list updates them for the other.
     */
    List<VolumeOverlapConstraint> selectedConstraints;
    /**
     * Distinct node types of each molecule, used as the outer loops over type pairs for the pair
     * constraints.
     */
    int[] types1;
    int[] types2;
    NodeColor colors;

    private MODE mode = MODE.FULL;

    /**
     * Constructs a volume overlap for two molecules. Both molecules
     * must have the same type coloring scheme.
     * @param molecule1
     * @param molecule2
     * @throws AlignmentException if a node type coloring is not available for the
     * molecules
     */
    VolumeOverlap(final AlignmentMolecule molecule1, final AlignmentMolecule molecule2) throws AlignmentException
    {
        this.molecule1 = molecule1;
        this.molecule2 = molecule2;
        // The casts assume both molecules carry a NodeSum; any other node container throws
        // ClassCastException here.
        this.nodes1 = (NodeSum) molecule1.nodes;
        this.nodes2 = (NodeSum) molecule2.nodes;

        // Color weights come from molecule1 only, so both schemes must be the same object; this is
        // a reference comparison, not equals.
        if (molecule1.getColoringScheme() != molecule2.getColoringScheme()) {
            throw new UnsupportedOperationException("Coloring scheme mismatch");
        }
        this.colors = molecule1.getColors();
        this.atomicConstraints = new ArrayList<VolumeOverlapConstraint>();
        this.pairConstraints = new ArrayList<VolumeOverlapConstraint>();
        this.selectedConstraints = new ArrayList<VolumeOverlapConstraint>();
        double colorValue;
        // Ring centers sit at the end of the node list; this bound leaves them out so they are
        // handled only by the second loop.
        for (int i = 0; i < nodes1.size() - nodes1.getRingCenterCount(); i++) {
            final ShapeElement node1 = nodes1.get(i);
            // Excluded or disabled atoms get no constraint at all. Non-atomic nodes are never
            // skipped here.
            if (node1 instanceof ShapeElementAtomic
                    && (molecule1.isAssigned(i) || ((ShapeElementAtomic) node1).isDisabledForConstraints())) {
                continue;
            }
            for (int j = 0; j < nodes2.size() - nodes2.getRingCenterCount(); j++) {
                final ShapeElement node2 = nodes2.get(j);
                if (node2 instanceof ShapeElementAtomic
                        && (molecule2.isAssigned(j) || ((ShapeElementAtomic) node2).isDisabledForConstraints())) {
                    continue;
                }
                if (node1 instanceof ShapeElementAtomic && node2 instanceof ShapeElementAtomic) {
                    final ShapeElementAtomic atom1 = (ShapeElementAtomic) node1;
                    final ShapeElementAtomic atom2 = (ShapeElementAtomic) node2;
                    colorValue = colors.getWeight(atom1.getType(), atom2.getType());
                    // Written as !(x > 0) so zero, negative and NaN weights are all skipped.
                    if (!(colorValue > 0)) {
                        continue;
                    }

                    final VolumeOverlapConstraint atomicConstraint =
                            new VolumeOverlapConstraint(node1, node2);
                    // The weight is stored once here. Pair constraints instead get theirs reset
                    // for every type pair during gradient accumulation.
                    atomicConstraint.setCurrentColorWeight(colorValue);
                    atomicConstraint.calcTypeScale(atom1.getType(), atom2.getType(), colors);

                    if (atom1.isSelected() && atom2.isSelected()) {
                        selectedConstraints.add(atomicConstraint);
                    }
                    atomicConstraints.add(atomicConstraint);

                } else {
                    // No color filtering here; pair constraints are weighted per type pair later,
                    // so their count is the product of the two eligible node counts.
                    final VolumeOverlapConstraint pairConstraint =
                            new VolumeOverlapConstraint(node1, node2);
                    pairConstraints.add(pairConstraint);
                }
            }
        }

        // Ring-center pairs are never put in atomicConstraints or pairConstraints, so they count
        // only in SELECTED mode.
        for (int i = nodes1.size() - nodes1.getRingCenterCount(); i < nodes1.size(); i++) {
            // Assumes every node in the tail range is a ShapeElementRingCenter, as
            // getRingCenterCount implies.
            final ShapeElementRingCenter ring1 = (ShapeElementRingCenter) nodes1.get(i);
            //ring center pairs are only added to the selected constraints:
            for (int j = nodes2.size() - nodes2.getRingCenterCount(); j < nodes2.size(); j++) {
                final ShapeElementRingCenter ring2 = (ShapeElementRingCenter) nodes2.get(j);
                colorValue = colors.getWeight(ring1.getType(), ring2.getType());
                if (!(colorValue > 0)) {
                    continue;
                }

                final VolumeOverlapConstraint ringCenterConstraint =
                        new VolumeOverlapConstraint(ring1, ring2);
                ringCenterConstraint.setCurrentColorWeight(colorValue);
                ringCenterConstraint.calcTypeScale(ring1.getType(), ring2.getType(), colors);

                selectedConstraints.add(ringCenterConstraint);
            }
        }


        types1 = nodes1.getDifferentTypes();
        types2 =  nodes2.getDifferentTypes();
    }


    /**
     * Entering or leaving SELECTED mode also toggles selected mode on any flexible molecule. A
     * non-rigid molecule must be a FlexibleMolecule or the cast fails.
     */
    public void setMode(final MODE mode)
    {
        this.mode = mode;
        if (mode == MODE.SELECTED) {
            if (!molecule1.isRigid()) {
                ((FlexibleMolecule) molecule1).setSelectedMode(true);
            }
            if (!molecule2.isRigid()) {
                ((FlexibleMolecule) molecule2).setSelectedMode(true);
            }
        } else {
            if (!molecule1.isRigid()) {
                ((FlexibleMolecule) molecule1).setSelectedMode(false);
            }
            if (!molecule2.isRigid()) {
                ((FlexibleMolecule) molecule2).setSelectedMode(false);
            }
        }
    }


    public MODE getMode()
    {
        return mode;
    }


    private void updateConstraints(final List<VolumeOverlapConstraint> constraints)
    {
        for (int i = 0; i < constraints.size(); ++i) {
            constraints.get(i).update();
        }
    }

    /**
     * Update the volume overlap to current molecule positions.
     * @throws AlignmentException
     */
    public void update() throws AlignmentException
    {
        // In SELECTED mode only the selected list is refreshed, so atomic and pair constraints
        // keep stale values until the mode changes and update runs again.
        if (this.mode == MODE.SELECTED) {
            updateConstraints(selectedConstraints);
            return;
        }


        updateConstraints(atomicConstraints);

        if (this.mode == MODE.ATOMIC) {
            return;
        }

        // All three MODE values return before the end, so nothing after this block runs.
        if (this.mode == MODE.FULL) {
            updateConstraints(pairConstraints);
            return;
        }
    }


    /**
     * Calculates the sum of the overlap of the enabled constraints for the given type pair.
     * @param constraints
     * @return sum of overlap energy
     */
    private double sumEnergy(final int color1, final int color2, final double colorWeight,
            final List<VolumeOverlapConstraint> constraints)
    {
        double sum = 0;
        for (int i = 0; i < constraints.size(); ++i) {
            final VolumeOverlapConstraint constraint = constraints.get(i);
            if (!constraint.isDisabled()) {
                constraint.calcTypeScale(color1, color2, colors);
                constraint.setCurrentColorWeight(colorWeight);
                sum += constraint.getEnergy();
            }
        }
        return sum;
    }


    /**
     * Returns the weighted overlap volume between molecule 1 and molecule 2.
     * @throws AlignmentException
     * @return overlap volume
     */
    public double getWeightedOverlap() throws AlignmentException
    {

        // Energy in the selected and atomic lists already includes each constraint's stored color
        // weight. Pair constraints are given the weight of each type pair below.
        double sum = 0.0;
        if (mode == MODE.SELECTED) {
            for (VolumeOverlapConstraint constraint : selectedConstraints) {
                if (!constraint.isDisabled()) {
                    sum += constraint.getEnergy();
                }
            }
            return sum;
        }

        for (VolumeOverlapConstraint constraint : atomicConstraints) {
            if (!constraint.isDisabled()) {
                sum += constraint.getEnergy();
            }
        }
        if (this.mode == MODE.ATOMIC) {
            return sum;
        }


        // Pair constraints are summed once for every type pair with a non-zero weight, each time
        // rescaled by that pair's type scale. With 3 and 4 distinct types, up to 12 passes are
        // made over pairConstraints.
        for (int type1 : types1) {
            for (int type2 : types2) {
                final double colorWeight = colors.getWeight(type1, type2);
                if (colorWeight == 0) {
                    continue;
                }
                sum += sumEnergy(type1, type2, colorWeight, pairConstraints);
            }
        }
        return sum;
    }     


    /**
     * Disables the atomic and pair constraints that share a node with
     * any of the supplied constraints.
     * @param constraints list of constraints whose nodes disable overlap constraints
     */
    void disableConstraints(final List<AlignmentConstraint> constraints)
    {
        for (AlignmentConstraint constraint : constraints) {

            for (VolumeOverlapConstraint constraint2 : atomicConstraints) {
                constraint2.setDisabled(constraint);
            }

            for (VolumeOverlapConstraint constraint2 : pairConstraints) {
                constraint2.setDisabled(constraint);
            }
        }
    }


    /**
     * Enables all constraints.
     */
    public void enableAll()
    {
        for (VolumeOverlapConstraint constraint2 : atomicConstraints) {
            constraint2.setDisabled(false);
        }

        for (VolumeOverlapConstraint constraint2 : pairConstraints) {
            constraint2.setDisabled(false);
        }
    }


    /**
     * Mutates every enabled constraint's type scale and color weight, so these values depend on
     * the last type pair processed.
     */
    private double[] accumulateGradientForTypes(final DegreeOfFeedom dof, double[] grad,
            final List<VolumeOverlapConstraint> constraints, final int type1, final int type2, final double colorWeight) throws AlignmentException
    {
        for (int i = 0; i < constraints.size(); ++i) {

            final VolumeOverlapConstraint constraint = constraints.get(i);
            if (!constraint.isDisabled()) {
                constraint.calcTypeScale(type1, type2, colors);
                constraint.setCurrentColorWeight(colorWeight);
                // dof.gradient may return a new array; the returned reference must be threaded
                // through rather than the argument reused.
                grad = dof.gradient(grad, constraint);
            }
        }
        return grad;
    }


    /**
     * Add change in energy caused by changing the degree of freedom to the grad array
     * @param dof a degree of freedom
     * @param grad
     * @return
     * @throws AlignmentException
     */
    private double[] accumulateGradientForFeedom(final DegreeOfFeedom dof, double[] grad) throws AlignmentException
    {

        if (!dof.isEnabled()) {
            return grad;
        }
        // SELECTED mode uses the stored per-constraint weights; no type-pair loop is run.
        if (this.mode == MODE.SELECTED) {
            for (int i = 0; i < selectedConstraints.size(); ++i) {
                final VolumeOverlapConstraint constraint = selectedConstraints.get(i);
                if (!constraint.isDisabled()) {
                    grad = dof.gradient(grad, constraint);
                }
            }
            return grad;
        }

        for (int i = 0; i < atomicConstraints.size(); ++i) {
            final VolumeOverlapConstraint constraint = atomicConstraints.get(i);
            if (!constraint.isDisabled()) {
                grad = dof.gradient(grad, constraint);
            }
        }


        if (this.mode == MODE.ATOMIC) {
            return grad;
        }

        // Mirrors getWeightedOverlap so the gradient matches the weighted energy for the same
        // mode.
        for (int type1 : types1) {
            for (int type2 : types2) {

                final double typeWeight = colors.getWeight(type1, type2);
                if (typeWeight != 0) {
                    grad = accumulateGradientForTypes(dof, grad, pairConstraints, type1, type2, typeWeight);
                }
            }
        }
        return grad;
    }


    /**
     * Calculate the current gradient from a mode and the present position of molecules 1 and 2
     * for each degree of freedom in molecule 1 and 2.
     * @throws AlignmentException
     * @return gradient over the degrees of freedom.
     */
    public double[] gradient(double[] grad) throws AlignmentException
    {
        molecule1.dofIndex = 0;
        final Iterator iter1 = molecule1.getDofIterator();
        while (iter1.hasNext()) {
            grad = accumulateGradientForFeedom((DegreeOfFeedom) iter1.next(), grad);
        }

        molecule2.dofIndex = 0;
        final Iterator iter2 = molecule2.getDofIterator();
        while (iter2.hasNext()) {
            grad = accumulateGradientForFeedom((DegreeOfFeedom) iter2.next(), grad);
        }
        return grad;
    }


}
