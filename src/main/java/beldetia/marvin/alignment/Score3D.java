/*
 * Scores how well a molecule matches a reference molecule by comparing distance ranges between
 * selected atoms. setQuery must run first; it builds the reference's range set and registers it
 * with the pair scorer. Each score call builds the same kind of set for the other molecule, sums
 * the pair score over every query range paired with every moving range, and divides by the two
 * molecules' total atom count. A failure while building the ranges prints a stack trace; score
 * then returns -1.0, and setQuery leaves the earlier query in place.
 */
package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

class Score3D {
    /**
     * Pair scorer that holds both range sets and, for the chosen pair of indexes, gives one pair
     * score.
     */
    AtmSimDistRngs distRanges;
    Molecule refMolecule;
    DistanceRangeSet distanceRanges;

    public Score3D(double tolerance) {
        distRanges = new AtmSimDistRngs(tolerance);
    }

    /**
     * The query set is kept in two places: in distRanges for scoring and in distanceRanges as the
     * bound of the outer loop in score.
     */
    public void setQuery(Molecule refMolecule, DistanceRangeSet distanceRanges){
        distRanges.setQueryRanges(distanceRanges);
        this.refMolecule = refMolecule;
        this.distanceRanges = distanceRanges;
    }

    public void setQuery(Molecule refMolecule){
        try {
            int[] fixAtArr = AtomColors.getArrayOfON(refMolecule);
            int[] colors = AtomColors.colorByAtNo(fixAtArr, refMolecule);
            setQuery(refMolecule, new DistanceRangeSet(refMolecule, fixAtArr, colors, false));
        } catch (AlignmentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fewer than two atoms of the given atomic number throws an unchecked
     * UnsupportedOperationException, which the catch for AlignmentException does not handle.
     */
    public void setQuery(Molecule refMolecule, int atomicNo){
        try {
            int[] fixAtArr = AtomColors.getArrayOf(refMolecule, atomicNo);
            if (fixAtArr.length < 2){
                throw new UnsupportedOperationException("Few atoms are selected in the query");
            }
            int[] colors = AtomColors.colorByAtNo(fixAtArr, refMolecule);
            setQuery(refMolecule, new DistanceRangeSet(refMolecule, fixAtArr, colors, false));
        } catch (AlignmentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns -1.0 when the ranges cannot be built.
     */
    public double score(Molecule mol){
        try {
            int[] movAtArr = AtomColors.getArrayOfON(mol);
            int[] colors = AtomColors.colorByAtNo(movAtArr, mol);
            return score(mol, new DistanceRangeSet(mol, movAtArr, colors, false));
        } catch (AlignmentException e) {
            e.printStackTrace();
        }
        return -1.0;
    }

    public double score(Molecule mol, int atomicNo){
        try {
            int[] movAtArr = AtomColors.getArrayOf(mol, atomicNo);
            // Fewer than two matching atoms scores 0 rather than failing, unlike the matching
            // setQuery.
            if (movAtArr.length < 2){
                return 0;
            }
            int[] colors = AtomColors.colorByAtNo(movAtArr, mol);
            return score(mol, new DistanceRangeSet(mol, movAtArr, colors, false));
        } catch (AlignmentException e) {
            e.printStackTrace();
        }
        return -1.0;
    }

    /**
     * Throws a NullPointerException if no query was set, because distanceRanges and refMolecule
     * are still null. Example: a pair-score sum of 6.0 with a 10-atom reference and a 14-atom
     * molecule gives 6.0 / 24 = 0.25.
     */
    public double score(Molecule mol, DistanceRangeSet movRanges){
        distRanges.setMovingRanges(movRanges);
        double score = 0.0;
        for (int i = 0; i < distanceRanges.size(); i++) {
            distRanges.setQueryIndex(i);
            for (int i2 = 0; i2 < movRanges.size(); i2++) {
                distRanges.setMovingIndex(i2);
                score += distRanges.getPairScore();
            }
        }
        return score / (refMolecule.getAtomCount() + mol.getAtomCount());
    }

}
