// Stand-in for outside code that can't be had: the gradient based minimizer the alignment code
// drives. Limited-memory BFGS with a backtracking (Armijo) line search.
package beldetia.marvin.modelling.linalg;

import beldetia.marvin.modelling.linalg.internals.ChangeCorrector;

/**
 * Minimizes a {@link FunctionToMinimize}. Protocol with the function:
 * <ul>
 * <li>the array returned by {@code getVariables()} is updated in place and then passed to
 * {@code setVariables} (first with the starting values unchanged); it is read again after every
 * accepted step;</li>
 * <li>an outer step is one search direction; {@link #getNumberOfInnerSteps()} counts the
 * {@code setVariables} calls made so far within it (0 at the first trial point), and the last
 * point set in an outer step is always the accepted one;</li>
 * <li>{@code isCancelled()} is asked once per outer step, after the gradient at the current point
 * has been computed.</li>
 * </ul>
 */
public class GradientOptimization {

    /** The function interface the minimizer works on. */
    public interface FunctionToMinimize {

        /** The function value at the variables last set. */
        double getFunctionValue();

        /** The gradient at the variables last set; may be an array the function reuses. */
        double[] getFunctionGradient();

        /** Applies the variables; false if they could not be applied. */
        boolean setVariables(double[] variables);

        /** The current variables (the optimizer updates this array in place). */
        double[] getVariables();

        /** True when the function wants the optimization to stop. */
        boolean isCancelled();

        /** Corrector for proposed changes of the variables, or null if none is needed. */
        default ChangeCorrector getChangeCorrector() {
            return null;
        }
    }

    /** Thrown when the function gives no finite value or gradient to work with. */
    public static class GradientOptimizationException extends Exception {
        public GradientOptimizationException(String message) {
            super(message);
        }
    }

    private static final int HISTORY = 7;
    private static final int MAX_OUTER_STEPS = 2000;
    private static final int MAX_LINE_SEARCH_STEPS = 40;
    private static final double ARMIJO = 1e-4;
    private static final double MIN_STEP_COMPONENT = 1e-12;
    private static final double STEP_LIMIT = 1e-7;

    private final FunctionToMinimize function;
    private double gradientRMSLimit = 1e-3;
    private double maxStepComponent = 1.0;
    private boolean useStepCriteria = true;
    private boolean converged;
    private int innerSteps;

    public GradientOptimization(FunctionToMinimize function) {
        this.function = function;
    }

    /** The run stops as converged when the root mean square of the gradient is below this. */
    public void setGradientRMSLimit(double limit) {
        gradientRMSLimit = limit;
    }

    /** No component of a step may be larger than this in absolute value. */
    public void setMaxStepComponent(double max) {
        maxStepComponent = max;
    }

    /** Whether a vanishing step (nothing more to gain along the search direction) counts as convergence. */
    public void setUseStepCriteria(boolean use) {
        useStepCriteria = use;
    }

    /**
     * The largest gradient component at which the run stops at once: below it the gradient RMS is
     * below its limit too.
     */
    public double getStopAtGradientMax() {
        return gradientRMSLimit;
    }

    /** Whether the last run ended by a convergence criterion (not by cancel or step count). */
    public boolean isOptimizationConverged() {
        return converged;
    }

    /** The number of setVariables calls made so far in the current outer step. */
    public int getNumberOfInnerSteps() {
        return innerSteps;
    }

    public void run() throws GradientOptimizationException {
        converged = false;
        innerSteps = 0;
        double[] vars = function.getVariables();
        int n = vars.length;
        if (n == 0) {
            converged = true;
            return;
        }
        // start from a state consistent with the variables
        if (!function.setVariables(vars)) {
            throw new GradientOptimizationException("The starting variables cannot be applied");
        }
        double[] x = vars.clone();
        double fx = function.getFunctionValue();
        double[] g = function.getFunctionGradient().clone();
        check(fx, g);
        double[][] s = new double[HISTORY][];
        double[][] y = new double[HISTORY][];
        double[] rho = new double[HISTORY];
        int stored = 0;
        int newest = -1;
        for (int outer = 0; outer < MAX_OUTER_STEPS; outer++) {
            innerSteps = 0;
            if (rms(g) < gradientRMSLimit) {
                converged = true;
                return;
            }
            if (function.isCancelled()) {
                return;
            }
            double[] d = direction(g, s, y, rho, stored, newest);
            if (dot(d, g) >= 0) {
                // not a descent direction: forget the curvature history
                stored = 0;
                d = negate(g);
            }
            ChangeCorrector corrector = function.getChangeCorrector();
            if (corrector != null) {
                d = corrector.correct(d);
            }
            double dMax = maxAbs(d);
            if (dMax > maxStepComponent) {
                scale(d, maxStepComponent / dMax);
                dMax = maxStepComponent;
            }
            double slope = dot(d, g);
            if (!(slope < 0)) {
                if (stored > 0) {
                    stored = 0;
                    continue;
                }
                converged = useStepCriteria;
                return;
            }
            // backtracking line search from the full step
            double alpha = 1;
            double fNew = Double.NaN;
            boolean accepted = false;
            for (int t = 0; t < MAX_LINE_SEARCH_STEPS && alpha * dMax > MIN_STEP_COMPONENT; t++) {
                trial(vars, x, d, alpha);
                boolean ok = function.setVariables(vars);
                innerSteps++;
                fNew = ok ? function.getFunctionValue() : Double.NaN;
                if (fNew <= fx + ARMIJO * alpha * slope) {
                    accepted = true;
                    break;
                }
                double next = 0.5 * alpha;
                if (isFinite(fNew)) {
                    // minimum of the quadratic through f(0), f'(0) and f(alpha), kept in [0.1, 0.5] alpha
                    double q = -slope * alpha * alpha / (2 * (fNew - fx - slope * alpha));
                    next = Math.max(0.1 * alpha, Math.min(next, q));
                }
                alpha = next;
            }
            if (!accepted) {
                trial(vars, x, d, 0);
                function.setVariables(vars);
                innerSteps++;
                if (stored > 0) {
                    // retry from the same point along the steepest descent
                    stored = 0;
                    continue;
                }
                converged = useStepCriteria;
                return;
            }
            double[] gNew = function.getFunctionGradient().clone();
            check(fNew, gNew);
            double[] step = d.clone();
            scale(step, alpha);
            double[] dg = new double[n];
            for (int i = 0; i < n; i++) {
                dg[i] = gNew[i] - g[i];
            }
            double sy = dot(step, dg);
            if (sy > 1e-10 * Math.sqrt(dot(step, step) * dot(dg, dg))) {
                newest = (newest + 1) % HISTORY;
                s[newest] = step;
                y[newest] = dg;
                rho[newest] = 1 / sy;
                stored = Math.min(stored + 1, HISTORY);
            }
            vars = function.getVariables();
            x = vars.clone();
            g = gNew;
            double fOld = fx;
            fx = fNew;
            if (useStepCriteria && maxAbs(step) < STEP_LIMIT
                    && Math.abs(fOld - fx) <= 1e-12 * (1 + Math.abs(fx))) {
                converged = true;
                return;
            }
        }
    }

    /** Writes x + alpha d into the function's variable array. */
    private static void trial(double[] vars, double[] x, double[] d, double alpha) {
        for (int i = 0; i < x.length; i++) {
            vars[i] = x[i] + alpha * d[i];
        }
    }

    /** The L-BFGS two-loop recursion: -H g from the stored pairs (newest last). */
    private static double[] direction(double[] g, double[][] s, double[][] y, double[] rho,
                                      int stored, int newest) {
        double[] q = g.clone();
        double[] a = new double[stored];
        for (int k = 0; k < stored; k++) {
            int i = (newest - k + HISTORY) % HISTORY;
            a[k] = rho[i] * dot(s[i], q);
            for (int j = 0; j < q.length; j++) {
                q[j] -= a[k] * y[i][j];
            }
        }
        if (stored > 0) {
            scale(q, 1 / (rho[newest] * dot(y[newest], y[newest])));
        } else {
            // first step: steepest descent, at most unit length
            scale(q, 1 / Math.max(1, Math.sqrt(dot(q, q))));
        }
        for (int k = stored - 1; k >= 0; k--) {
            int i = (newest - k + HISTORY) % HISTORY;
            double b = rho[i] * dot(y[i], q);
            for (int j = 0; j < q.length; j++) {
                q[j] += (a[k] - b) * s[i][j];
            }
        }
        return negate(q);
    }

    private static void check(double f, double[] g) throws GradientOptimizationException {
        if (!isFinite(f)) {
            throw new GradientOptimizationException("Function value is not a finite number: " + f);
        }
        for (int i = 0; i < g.length; i++) {
            if (!isFinite(g[i])) {
                throw new GradientOptimizationException("Gradient component " + i + " is not a finite number: " + g[i]);
            }
        }
    }

    private static boolean isFinite(double v) {
        return !Double.isNaN(v) && !Double.isInfinite(v);
    }

    private static double rms(double[] v) {
        return Math.sqrt(dot(v, v) / v.length);
    }

    private static double maxAbs(double[] v) {
        double m = 0;
        for (double x : v) {
            m = Math.max(m, Math.abs(x));
        }
        return m;
    }

    private static double dot(double[] a, double[] b) {
        double r = 0;
        for (int i = 0; i < a.length; i++) {
            r += a[i] * b[i];
        }
        return r;
    }

    private static double[] negate(double[] v) {
        double[] r = new double[v.length];
        for (int i = 0; i < v.length; i++) {
            r[i] = -v[i];
        }
        return r;
    }

    private static void scale(double[] v, double f) {
        for (int i = 0; i < v.length; i++) {
            v[i] *= f;
        }
    }
}
