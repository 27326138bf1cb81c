/*
 * Scores how well an alignment molecule overlaps a target as a Tanimoto coefficient. Two extra
 * grids, each pairing one molecule with itself, supply the self-overlap terms. The constructor
 * updates both of them before this grid's own update. For each colour pair, pairValue divides the
 * cross overlap by the sum of the two self overlaps minus the cross overlap, then multiplies by
 * scale.
 */
package beldetia.marvin.alignment;

/**
 *
 *
 * Volume overlap grid that returns the Tanimoto coefficient as a measure of
 * the overlap.
 *
 *
 */
class TanimotoGrid extends VolumeOverlapGrid {

    /**
     * Necessary to calculate the common volume. grid1 is the alignment molecule,
     *  and grid2 is the target molecule.
     */
    private final VolumeOverlapGrid selfGrid1;
    /**
     * Target molecule measured against itself; pairs with selfGrid1 in the denominator.
     */
    private final VolumeOverlapGrid selfGrid2;

    TanimotoGrid(AlignmentMolecule alignmentMolecule, AlignmentMolecule targetMolecule) throws AlignmentException {
        super(alignmentMolecule, targetMolecule);
        selfGrid1 = new VolumeOverlapGrid(alignmentMolecule, alignmentMolecule);
        selfGrid2 = new VolumeOverlapGrid(targetMolecule, targetMolecule);
        // Both self grids are updated before this grid's own update() call.
        selfGrid1.update();
        selfGrid2.update();
        update();
    }

    @Override
    double pairValue(double[] coord, int from, int to) throws AlignmentException {
        double tanimoto = 0;
        double currentColorWeight = colorWeights.getWeight(from, to);
        // A colour weight of zero or less skips all constraint evaluation and returns 0.
        if (currentColorWeight > 0) {
            double nominator = 0;
            // Each constraint object has its type scale and colour weight reset for the current
            // pair just before getValue. Both the regular and the pair constraints add to the same
            // cross-overlap sum.
            for (VolumeOverlapConstraint c: constraints) {
                c.calcTypeScale(from, to, coloring.getColors());
                c.setCurrentColorWeight(currentColorWeight);
                nominator += c.getValue(coord);
            }
            for (VolumeOverlapConstraint c: pairConstraints) {
                c.calcTypeScale(from, to, coloring.getColors());
                c.setCurrentColorWeight(currentColorWeight);
                nominator += c.getValue(coord);
            }
            double selfOverlap1 = selfGrid1.pairValue(coord, from, to);
            double selfOverlap2 = selfGrid2.pairValue(coord, from, to);
            // Overlaps A∩B / (A + B − A∩B). With cross overlap 8 and self overlaps 10 and 12, the
            // result is 8 / 14 ≈ 0.571 times scale. A zero denominator gives infinity or NaN under
            // double division.
            tanimoto = nominator / (selfOverlap1 + selfOverlap2 - nominator) * scale;
        }
        return tanimoto;
    }

}
