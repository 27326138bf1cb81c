/*
 * A min/max distance interval between two shape element nodes, or between two atoms of a set. Two
 * intervals can be compared by overlap ratio, intersected into a third, or checked for the
 * triangle inequality. Only tanimoto needs the nodes and nodeColor.
 */
package beldetia.marvin.alignment;

public class DistanceRange {
    private double min;
    private double max;
    private ShapeElementNode node1;
    private ShapeElementNode node2;
    /**
     * Used only in tanimoto, to check that the two ranges connect nodes of matching types.
     */
    private final NodeColor nodeColor;
    private double minFactor;
    private int firstAtom;
    private int secondAtom;
    private int firstIndex;
    private int secondIndex;

    DistanceRange(final double min, final double max, final ShapeElementNode node1, final ShapeElementNode node2,
        final NodeColor nodeColor) {
        this.min = min;
        this.max = max;
        this.node1 = node1;
        this.node2 = node2;
        this.nodeColor = nodeColor;
    }



    // zero range
    DistanceRange(final NodeColor nodeColor) {
        this.node1 = null;
        this.node2 = null;
        this.nodeColor = nodeColor;
    }

    /**
     * Range of an atom pair of a DistanceRangeSet; the atoms and their positions in the set are
     * given by the setters, and there are no nodes or colors.
     */
    DistanceRange(final double minFactor) {
        this.node1 = null;
        this.node2 = null;
        this.nodeColor = null;
        this.minFactor = minFactor;
    }

    void setFirstAtom(final int firstAtom) {
        this.firstAtom = firstAtom;
    }

    void setSecondAtom(final int secondAtom) {
        this.secondAtom = secondAtom;
    }

    void setFirstIndex(final int firstIndex) {
        this.firstIndex = firstIndex;
    }

    void setSecondIndex(final int secondIndex) {
        this.secondIndex = secondIndex;
    }

    void setMax(final double max) {
        this.max = max;
    }

    void setMin(final double min) {
        this.min = min;
    }

    /**
     * Returns the overlap length divided by the span from the smaller min to the larger max. For
     * [1,3] and [2,5] that is (3−2)/(5−1) = 0.25. For disjoint [1,2] and [3,4] the negative
     * overlap is clamped, giving 0. The node types must match in one of the two pairings, or it
     * throws "type mismatch". Only this range's own min and max are checked for being negative.
     */
    public double tanimoto(final DistanceRange other) {
        if (min < 0 || max < 0) {
            throw new UnsupportedOperationException();
        } else if ((nodeColor.isSameTypeOrBothShapeLabelled(node1.getType(), other.getNode1().getType())
            && nodeColor.isSameTypeOrBothShapeLabelled(node2.getType(), other.getNode2().getType()))
            || (nodeColor.isSameTypeOrBothShapeLabelled(node2.getType(), other.getNode1().getType())
            && nodeColor.isSameTypeOrBothShapeLabelled(node1.getType(), other.getNode2().getType()))) {
            double smallerMin = min;
            double biggerMin = other.getMin();
            double smallerMax = max;
            double biggerMax = other.getMax();
            if (min > other.getMin()) {
                smallerMin = other.getMin();
                biggerMin = min;
            }
            if (max > other.getMax()) {
                smallerMax = other.getMax();
                biggerMax = max;
            }
            final double denominator = biggerMax - smallerMin;
            // Reached when both ranges are the same single point, such as [2,2] and [2,2].
            if (denominator <= 0) {
                throw new UnsupportedOperationException();
            } else {
                double numerator = smallerMax - biggerMin;
                if (numerator < 0) {
                    numerator = 0;
                }
                return numerator / denominator;
            }
        } else {
            throw new UnsupportedOperationException("type mismatch");
        }
    }

    /**
     * Writes the intersection into res even when it is empty. The return value tells whether it is
     * non-empty. [1,3] and [2,5] give [2,3] and true. [1,2] and [3,4] leave res as min 3, max 2
     * and return false. Touching ends such as [1,2] and [2,3] count as non-empty.
     */
    public static boolean section(final DistanceRange range1, final DistanceRange range2, final DistanceRange res) {
        res.setMin(Math.max(range1.getMin(), range2.getMin()));
        res.setMax(Math.min(range1.getMax(), range2.getMax()));
        if (res.getMax() < res.getMin()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Fails when any range's min exceeds the sum of the other two maxima, since no triangle with
     * such sides can exist. For example, [5,6], [1,2], [1,2] fail because 5 > 2+2.
     */
    public static boolean fulfillsTriangleInequality(final DistanceRange range1, final DistanceRange range2,
        final DistanceRange range3) {
        if (range1.min > range2.max + range3.max) {
            return false;
        }
        if (range2.min > range1.max + range3.max) {
            return false;
        }
        if (range3.min > range2.max + range1.max) {
            return false;
        }
        return true;
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }

    ShapeElementNode getNode1() {
        return node1;
    }

    ShapeElementNode getNode2() {
        return node2;
    }

    void setNode1(final ShapeElementNode node1) {
        this.node1 = node1;
    }

    void setNode2(final ShapeElementNode node2) {
        this.node2 = node2;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        return builder.append(getAtom1()).append(";")
            .append(getAtom2()).append("_")
            .append(min).append(";").append(max).toString();
    }

    /**
     * Needs node1 to be non-null. Gives the node's first atom sequence number.
     */
    public int getAtom1() {
        return node1.getFirstAtomSeq();
    }

    public int getAtom2() {
        return node2.getFirstAtomSeq();
    }
}
