/*
 * Enumerates every permutation of 0..n-1 in lexicographic order, reusing a single array. The
 * constructor stores n! as a BigInteger, and reset restores the identity permutation and the
 * remaining count. next returns the identity first and then advances in place, while hasNext
 * reports whether any remain.
 */
package beldetia.marvin.alignment;

import java.math.BigInteger;

public class PermutationGenerator {

    private int[] permutation;
    private BigInteger numLeft;
    private BigInteger total;

    public PermutationGenerator(int n) {
        // n below 1 is rejected; n = 1 gives a total of 1 and a single permutation.
        if (n < 1) {
            throw new IllegalArgumentException("Min 1");
        }
        permutation = new int[n];
        total = getFactorial(n);

        reset();
    }

    public void reset() {
        for (int i = 0; i < permutation.length; i++) {
            permutation[i] = i;
        }
        numLeft = new BigInteger(total.toString());
    }

    public BigInteger getNumLeft() {
        return numLeft;
    }

    public BigInteger getTotal() {
        return total;
    }

    public boolean hasNext() {
        // compareTo returns 1 only when numLeft is above zero.
        return numLeft.compareTo(BigInteger.ZERO) == 1;
    }

    private static BigInteger getFactorial(int n) {
        BigInteger fact = BigInteger.ONE;
        for (int i = n; i > 1; i--) {
            fact = fact.multiply(new BigInteger(Integer.toString(i)));
        }
        return fact;
    }

    /**
     * Must be called only while hasNext is true. The returned array is the generator's own and
     * changes on the next call, so callers must copy it to keep a permutation.
     */
    public int[] next() {
        // The first call after reset returns the identity unchanged.
        if (numLeft.equals(total)) {
            numLeft = numLeft.subtract(BigInteger.ONE);
            return permutation;
        }
        // Find largest index i with permutation[i] < permutation[i+1]
        int i = permutation.length - 2;
        while (permutation[i] > permutation[i + 1]) {
            i--;
        }
        // Find index j such that permutation[j] is the smallest value
        // greater than permutation[i] to the right of permutation[i]
        int j = permutation.length - 1;
        while (permutation[i] > permutation[j]) {
            j--;
        }
        // Interchange permutation[i] and permutation[j]
        int tmp = permutation[i];
        permutation[i] = permutation[j];
        permutation[j] = tmp;
        // Put tail end of permutation after ith position in increasing order
        int r = permutation.length - 1;
        int s = i + 1;
        // Reversing the tail gives its smallest order. Example: from 0 2 1, i = 0 and j = 2; the
        // swap gives 1 2 0 and the reversal gives 1 0 2.
        while (r > s) {
            int thisTmp = permutation[s];
            permutation[s] = permutation[r];
            permutation[r] = thisTmp;
            r--;
            s++;
        }
        numLeft = numLeft.subtract(BigInteger.ONE);
        return permutation;
    }
}
