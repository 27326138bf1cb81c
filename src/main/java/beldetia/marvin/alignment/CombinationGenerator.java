package beldetia.marvin.alignment;

import java.math.BigInteger;

public class CombinationGenerator {

    private int[] indices;
    private int itemCount;
    private int chooseCount;
    private BigInteger numLeft;
    private BigInteger total;

    //------------
    // Constructor
    //------------

    public CombinationGenerator(int n, int r) {
        if (r > n) {
            throw new IllegalArgumentException();
        }
        if (n < 1) {
            throw new IllegalArgumentException();
        }
        itemCount = n;
        chooseCount = r;
        indices = new int[r];
        // Total count is n! / (r! (n-r)!); for n = 5, r = 2 that is 10.
        total = factorial(n).divide(factorial(r).multiply(factorial(n - r)));
        reset();
    }

    //--------------------
    // Reset Combinations
    //--------------------

    public void reset() {
        for (int i = 0; i < indices.length; i++) {
            indices[i] = i;
        }
        // Starts from the first combination 0, 1, ..., r-1, which next returns unchanged on its
        // first call.
        numLeft = new BigInteger(total.toString());
    }

    //------------------------------------------------
    // Return number of combinations not yet generated
    //------------------------------------------------

    public BigInteger getNumLeft() {
        return numLeft;
    }

    //-----------------------------
    // Are there more combinations?
    //-----------------------------

    public boolean hasNext() {
        return (numLeft.compareTo(BigInteger.ZERO) == 1);
    }

    //------------------------------------
    // Return total number of combinations
    //------------------------------------

    public BigInteger getTotal() {
        return total;
    }

    //------------------
    // Compute factorial
    //------------------

    private static BigInteger factorial(int n) {
        BigInteger fact = BigInteger.ONE;
        for (int i = n; i > 1; i--) {
            fact = fact.multiply(new BigInteger(Integer.toString(i)));
        }
        return fact;
    }

    public int[] next() {

        if (numLeft.equals(total)) {
            numLeft = numLeft.subtract(BigInteger.ONE);
            return indices;
        }

        int i = chooseCount - 1;
        // Finds the rightmost index not yet at its maximum value n - r + i, then resets the
        // following indices to consecutive values.
        while (indices[i] == itemCount - chooseCount + i) {
            i--;
        }
        indices[i] = indices[i] + 1;
        for (int j = i + 1; j < chooseCount; j++) {
            indices[j] = indices[i] + j - i;
        }

        numLeft = numLeft.subtract(BigInteger.ONE);
        // The same array is returned each time and changed by later calls.
        return indices;
    }

    public int getTotalInt() {
        BigInteger maxInt = BigInteger.valueOf(Integer.MAX_VALUE);
        // Returns -1 when the total is at least Integer.MAX_VALUE.
        if (total.min(maxInt).equals(maxInt)) {
            return -1;
        } else {
            return total.intValue();
        }
    }
}
