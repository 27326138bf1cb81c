package beldetia.marvin.alignment;

/**
 * skeleton class for backtracking algorithm <br>
 */
public abstract class Backtracking {
    /**
     * Default step limit for search methods
     */
    public static final long DEFAULT_STEP_LIMIT = Long.MAX_VALUE;
    /**
     * Step limit for search methods
     */
    private long stepCountLimit = DEFAULT_STEP_LIMIT;
    private long stepCount = 0;
    private boolean stepLimitReached = false;
    /**
     * true, if partially completed state can be regarded as a solution
     */
    private boolean allowPartialSolution = false;
    /**
     * lower bound for acceptable size of partial solution
     */
    private int partialSolutionLowerBound = 1;
    /**
     * size of the search space
     *
     * "baseNumbers" holds the number of possible values for each position
     *
     * values can range from 0 until "baseNumbers[pos]-1", for each "pos"
     **/
    private int problemSize = 0;
    private int[] baseNumbers = null;
    /**
     * values[pos] holds the current value for "pos"
     **/
    private int[] values = null;
    /**
     * true, if all values have been exhausted at the first position
     **/
    private boolean carry = false;
    private int pos = 0;

    /**
     * baseNumbers is used as given; it must have at least problemSize entries.
     */
    public Backtracking(int problemSize, int[] baseNumbers) {
        this.problemSize = problemSize;
        this.baseNumbers = baseNumbers;
        values = new int[problemSize];
    }

    /**
     * Every position takes values 0..problemSize-1. For example, problemSize 3 gives bases
     * [3,3,3], which is 27 states.
     */
    public Backtracking(int problemSize) {
        this(problemSize, null);
        baseNumbers = new int[problemSize];
        for (int i = 0; i < baseNumbers.length; i++) {
            baseNumbers[i] = problemSize;
        }
    }

    public void setAllowPartialSolution(boolean enable) {
        this.allowPartialSolution = enable;
    }

    public void setPartialSolutionLowerBound(int bound) {
        this.partialSolutionLowerBound = bound;
    }

    protected abstract void processBeforeNext();

    protected abstract void processAfterNext();

    protected abstract boolean good();

    /*
     * set the step limit
     */
    public void setStepCountLimit(long stepLimit) {
        this.stepCountLimit = stepLimit;
    }

    public boolean isStepCountLimitReached() {
        return stepLimitReached;
    }

    /*
     * find first possible assignment
     */
    public boolean findFirst() {
        resetState();
        carry = false;
        pos = 0;
        while (true) {
            if (carry) {
                // Reached only when carry is true, so this returns false: every combination at
                // position 0 is used up.
                return !carry;
            } else if (searchForward()) {
                return true;
            } else if (stepLimitReached) {
                return false; // result is undetermined
            } else {
                backtrack();
            }
        }
    }

    /*
     * find next possible assignment
     */
    public boolean findNext() {
        if (stepLimitReached) {
            return false;
        }
        // Moves past the last reported solution before searching again. If carry is already set,
        // the loop below returns false at once.
        if (!carry) {
            backtrack();
        }
        while (true) {
            if (carry) {
                return false;
            } else if (searchForward()) {
                return true;
            } else if (stepCount > stepCountLimit) {
                return false; // result is undetermined
            } else {
                backtrack();
            }
        }
    }

    public int getPos() {
        return pos;
    }

    public int getValue() {
        return values[pos];
    }

    public int getValue(int index) {
        return values[index];
    }

    /**
     * Returns the live array; later searches overwrite it.
     */
    public int[] getValues() {
        return values;
    }

    /**
     * get current base for available values
     */
    public int getBaseNumber(int index) {
        return baseNumbers[index];
    }

    /*
     * return true if x reach its full base limit
     */
    public boolean isMaxValueAtPos(int x) {
        return values[x] == (baseNumbers[x] - 1);
    }

    /*
     * return the size of search-state
     */
    public double getComplexity() {
        // The product is kept as a double because it quickly exceeds int or long. For example, 20
        // positions of base 20 give 20^20.
        double result = 1;
        for (int i = 0; i < problemSize; i++) {
            result *= baseNumbers[i];
        }
        return result;
    }

    /*
     * for debug purposes:
     *
     * print out members of backtracking algorithm
     */
    public void dump() {
        System.out.println("--> Backtracking.dump()");
        System.out.println("partialSolutionAllowed =" + this.allowPartialSolution);
        System.out.println("partialSolutionLowerBound =" + this.partialSolutionLowerBound);
        System.out.println("problemSize =" + this.problemSize);
        System.out.print("baseNumber=[");
        for (int aa : baseNumbers) {
            System.out.print(aa + ", ");
        }
        System.out.println("]");
        System.out.print("state=[");
        for (int aa : values) {
            System.out.print(aa + ", ");
        }
        System.out.println("]");
        System.out.println("carry =" + carry);
        System.out.println("pos = " + pos);
        System.out.println("<-- Backtracking.dump()");
    }

    /**
     * Advances pos while good() accepts the current prefix, counting one step per acceptance. At
     * pos == problemSize the assignment is complete, and pos is moved back to the last index. With
     * partial solutions allowed, it returns as soon as an accepted prefix reaches the lower bound.
     */
    private boolean searchForward() {
        while (true) {
            if (pos == problemSize) {
                pos = pos - 1;
                return true;
            } else if (good()) {
                ++stepCount;
                if (stepCount > stepCountLimit) {
                    stepLimitReached = true;
                    return false;
                } else if (allowPartialSolution &&
                        pos >= partialSolutionLowerBound) {
                    return true;
                } else {
                    ++pos;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Works like an odometer. It increments the value at pos, or, when that value is exhausted,
     * resets it to 0 and moves one position left. Running out at position 0 sets carry.
     * processBeforeNext runs before every increment attempt and processAfterNext after every step
     * back.
     */
    private void backtrack() {
        while (true) {
            processBeforeNext();
            if (values[pos] < (baseNumbers[pos] - 1)) {
                ++values[pos];
                carry = false;
                return;
            } else if (pos == 0) {
                carry = true;
                return;
            } else {
                values[pos] = 0;
                --pos;
                processAfterNext();
            }
        }
    }

    /**
     * stepCount is not cleared here, so the step limit spans findFirst/findNext calls until
     * reset().
     */
    private void resetState() {
        for (int i = 0; i < values.length; i++) {
            values[i] = 0;
        }
        stepLimitReached = false;
    }

    public void reset() {
        resetState();
        pos = 0;
        stepCount = 0;
    }
}
