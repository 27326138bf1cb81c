package beldetia.marvin.alignment;

/**
 * Similarity of an atom of one molecule to an atom of another, computed from their distance
 * range sets. Set both sets, select an atom in each, then read getSimilarity.
 */
abstract class AtmSim {

    /**
     * Tolerance handed to the distance range iterators.
     */
    double tolerance;

    DistanceRangeIterator first;
    DistanceRangeIterator second;

    AtmSim(double tolerance) {
        this.tolerance = tolerance;
    }

    /**
     * Similarity of the two selected atoms.
     */
    public abstract double similarity();

    public double getSimilarity() {
        return similarity();
    }

    public void setFirstSet(DistanceRangeSet s) {
        first = new DistanceRangeIterator(s, tolerance);
    }

    public void setSecondSet(DistanceRangeSet s) {
        second = new DistanceRangeIterator(s, tolerance);
    }

    public void selectFirst(int argSerial) {
        first.select(argSerial);
    }

    public void selectSecond(int argSerial) {
        second.select(argSerial);
    }

    /**
     * Same as selectFirst.
     */
    public void setFirstAtom(int argSerial) {
        selectFirst(argSerial);
    }

    /**
     * Same as selectSecond.
     */
    public void setSecondAtom(int argSerial) {
        selectSecond(argSerial);
    }

    /**
     * @return the selected atom of the first set, -1 if there is none
     */
    public int getFirstAtom() {
        return first == null ? -1 : first.getSelectedAtom();
    }

    /**
     * @return the selected atom of the second set, -1 if there is none
     */
    public int getSecondAtom() {
        return second == null ? -1 : second.getSelectedAtom();
    }
}
