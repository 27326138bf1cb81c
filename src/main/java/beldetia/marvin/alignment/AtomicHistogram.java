package beldetia.marvin.alignment;

import java.text.DecimalFormat;

/**
 * Represents a histogram of the 1-distances of specific type of atoms in a molecule. Used by the shapesearch algorithm.
 */
class AtomicHistogram {
    /**
     * Histograms are stored trimmed: the array starts at firstBin, and bins outside the array read
     * as zero.
     */
    public static final double EPS = 1e-6;
    ///Type of the atom
    int type;
    ///The histogram, counting the number of specific distances. Array index '0' correspond to zero distances, '1' to 1*binSize distances etc.
    int[] histogram;
    ///The size of the bins of the histogram. Or differently the length of the increment for each index of the histogram array.
    double binSize;
    ///The index of the first non-zero bin of the histogram
    int firstBin;

    /**
     * Gets the first non-zero bin of the histogram
     *
     * @return
     */
    public int getMinBin() {
        return firstBin;
    }

    /**
     * Gets index of the last non-zero bin +1
     *
     * @return
     */
    public int getMaxBin() {
        // Exclusive bound: firstBin 3 with 4 values covers bins 3 to 6 and returns 7.
        return firstBin + histogram.length;
    }

    /**
     * Gets the value of the histogram at the given index
     *
     * @param i
     * @return
     */
    public int getValue(int i) {
        return i >= getMinBin() && i < getMaxBin() ? histogram[i - firstBin] : 0;
    }

    AtomicHistogram(int type, int[] histogram, double binSize, int firstBin) {
        this.type = type;
        this.histogram = histogram;
        this.binSize = binSize;
        this.firstBin = firstBin;
    }

    /**
     * Computes the 'tanimoto' metric represending molecular similarity of this and the argument
     * histogram. The metric between two molecules is computed in the following:
     * <p/>
     * Tanimoto(p,q) = N_both / (N_this + N_other - N_both)
     * <p/>
     * Here N_both is the sum of minimum of each bin. (When intersecting two histograms
     * this is the common part according to the number of distances) 
     * i.e.: N_both = sum_i min(this_i, other_i)
     * <p/>
     * When there are both bins of the same type (&0 bins), only the part of the bins with
     * more value will result in actual N_this/N_other.
     *
     * @param other
     * @return
     */
    public double tanimoto(AtomicHistogram other) {




        // Bin sizes are compared exactly, so histograms must be built with the same bin size
        // value.
        if (other.getBinsize() != this.getBinsize()) throw new IllegalStateException("BinSize mismatch");

        //check if intersecting the bins
        if (this.getMaxBin() < other.getMinBin() || other.getMaxBin() < this.getMinBin()) return 0d;



        //the intersecting range of the bins
        int max = Math.min(this.getMaxBin(), other.getMaxBin());
        // Overlap range [min, max); e.g. bins 2..6 and 4..9 overlap on 4..6.
        int min = Math.max(this.getMinBin(), other.getMinBin());
        //numerator: common bins
        int nO = 0;
        //unreduced denominator: where each bin is the maximum of the two histograms
        int nDU = 0;
        // Numerator sums the per-bin minimum, the denominator the per-bin maximum over the
        // overlap; values 3 and 5 give 3 and 5.
        for (int i = min; i < max; i++) {
            nO += Math.min(this.getValue(i), other.getValue(i));
            nDU += Math.max(this.getValue(i), other.getValue(i));
        }

        int leftLeft = 0;
        int rightRight = 0;

        //flag to mark that the left side of this or other has unmatched values
        boolean otherLeftFlag = false, otherRightFlag = false, thisLeftFlag = false, thisRightFlag = false;

        //adjust which one of the bins is bigger: on the left side
        for (int i = other.getMinBin(); i < min; i++) {
            // Bins before the overlap belong to only one histogram, and all their counts go to the
            // denominator.
            leftLeft += other.getValue(i);
            otherLeftFlag = true;
        }
        for (int i = this.getMinBin(); i < min; i++) {
            leftLeft += this.getValue(i);
            thisLeftFlag = true;
        }

        //and on the right side
        for (int i = max; i < other.getMaxBin(); i++) {
            rightRight += other.getValue(i);
            otherRightFlag = true;
        }
        for (int i = max; i < this.getMaxBin(); i++) {
            rightRight += this.getValue(i);
            thisRightFlag = true;
        }


        //the remaining uncompared bins cannot be on the same side of both histograms
        if (otherLeftFlag && thisLeftFlag) throw new UnsupportedOperationException();
        // Both histograms cannot extend past the overlap on the same side; if they do, the overlap
        // bounds are wrong and it throws.
        if (otherRightFlag && thisRightFlag) {
            throw new UnsupportedOperationException();
        }
        // Two empty histograms would divide by zero, so this throws; toString() here itself
        // throws, so the printout never completes.
        if ((nDU + leftLeft + rightRight) == 0){
            System.err.println(this);
            System.err.println("");
            System.err.println(other);
            throw new UnsupportedOperationException();
        }
        // E.g. overlap minima 3, maxima 5, plus 2 unmatched counts gives 3/7 about 0.43.
        return nO / (double) (nDU + leftLeft + rightRight);
    }

    /**
     * gets type
     *
     * @return
     */
    public int getType() {
        return type;
    }

    /**
     * gets Bin size
     *
     * @return
     */
    public double getBinsize() {
        return binSize;
    }

    /**
     * gets Histogram
     *
     * @return
     */
    public int[] getHistogram() {
        return histogram;
    }

    /**
     * is comaparable
     *
     * @param other
     * @param color
     * @return
     */
    public boolean isComaparable(AtomicHistogram other, NodeColor color) {
        // Comparable when the color treats the types as the same or both as shape-labelled, and
        // the bin sizes are exactly equal.
        return color.isSameTypeOrBothShapeLabelled(this.type, other.getType()) && this.binSize == other.getBinsize();
    }

    public String toString(NodeColor color) {
        DecimalFormat df = new DecimalFormat("0.00");
        StringBuilder sb = new StringBuilder();
        sb.append(color.typeLabel(type)).append("\n");
        for (int i = 0; i < histogram.length; i++) {
            sb.append(df.format((i + firstBin) * binSize)).append(" ").append(histogram[i]).append("\n");

        }
        return sb.toString();
    }

    @Override
    public String toString() {
        // The color is needed to label the type, so use toString(NodeColor) instead.
        throw new UnsupportedOperationException("dont use this");
    }
}
