package beldetia.marvin.alignment;

import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.linalg.internals.ChangeCorrector;
import beldetia.marvin.modelling.struc.MolGeom;

import java.util.Arrays;

/**
 * Base Function for minimization
 */
abstract class Function implements GradientOptimization.FunctionToMinimize {

	/**
	 * Gradient array
	 */
	double[] gradient;

	/**
	 * Variable array
	 */
	double[] variables;

	/**
	 * Time limit of minimization in milliseconds (-1 means no limit)
	 */
	private final long timeLimit;

    /**
     * Minimization stops when the largest gradient component is below this limit
     */
    private final double gradientLimit;

    /**
     * Step limit of minimization (-1 means no limit)
     */
	private final int stepLimit;

	/**
	 * Starting time of minimization (-1 if not started yet)
	 */
	private long startTime = -1;

	/**
	 * Progress monitor of the minimization
	 */
	public MProgressMonitor progressMonitor;

	/**
	 * Current progress counter
	 */
	private int progressCounter = 0;
	
	/**
	 * Start number of the progress bar
	 */
	private int progressBarCounterStart;

	/**
	 * Current step
	 */
	int stepCount = 0;

	/**
	 * Visualizer watches the minimization
	 */
	Visualizer visualizer;

	/**
	 * Status contains the state of current minimization state information
	 */
	Status status;

	/**
	 * True while the numeric derivate is being calculated
	 */
	boolean inNumericDerivate = false;

	public Function(int stepLimitL, int timeLimitL, double gradLimit) {
		stepLimit = stepLimitL;
		timeLimit = timeLimitL;
		status = new Status();
        gradientLimit = gradLimit;
	}

	/**
	 * Sets the gradient optimization that uses this function
	 */
	public abstract void setGr(GradientOptimization go);

	/**
	 * Sets the progress bar in UI
	 */
	public void setProgressMonitor(MProgressMonitor pm) {
		progressMonitor = pm;
	}
	
	/**
	 * Sets the progress bar start number
	 */
	public void setProgressBarCounterStart(int counterStart) {
		progressBarCounterStart = counterStart;
	}
	
	/**
	 * Sets the progress counter of the progress bar in this class
	 */
	public void setProgressBarCounter(int counter) {
		progressCounter = counter;
	}
	
	/**
	 * Gets the progress counter of the progress bar in this class
	 */
	public int getProgressBarCounter() {
		return progressCounter;
	}

    /**
     * Checked once per optimizer step, in this order: user cancel, step limit, gradient
     * convergence, time limit. Any of them returning true ends the minimization.
     */
    public boolean isCancelled() {
        status.setStepCount(stepCount);
        if (progressMonitor != null) {
            // Progress advances by at most about 1500 ticks past the start value set for this run,
            // so a long run cannot push the bar past its allotted range.
            if ((progressCounter - progressBarCounterStart) <= 1500) {
                progressCounter++;
                progressMonitor.setProgressValue(progressCounter);
            }
            if (progressMonitor.isCanceled()) {
                return true;
            }
        }
        // Uses equality, so a step limit of -1 is never reached because stepCount starts at 0 and
        // only grows.
        if (stepCount == stepLimit) {
            status.setStepLimitReached( true);
            return true;
        }
        // Convergence is skipped on the first step, when the gradient may not have been computed
        // yet. It compares the largest absolute value of the gradient components; an empty gradient
        // never converges here.
        if (stepCount > 1
                && gradientLimit > Arrays.stream(gradient).map(Math::abs).max().orElse(Double.POSITIVE_INFINITY)) {
            return true;
        }
        if (timeLimit > -1) {
            // The clock starts on the first call rather than in the constructor, so setup time
            // does not count against the limit and the first call never times out.
            if (startTime == -1) {
                startTime = System.currentTimeMillis();
            } else {
                final long time = System.currentTimeMillis() - startTime;
                status.setTime( time);
                if (time > timeLimit) {
                    status.setTimeLimitReached( true);
                    return true;
                }
            }
        }
        return false;
    }

	/**
	 * Initializes the minimization
	 */
	void initialize() {
		updateModel();
		getVariables();
	}

	/**
	 * Resets the counters at start of the minimization
	 */
	void resetCounters() {
		stepCount = 0;
		status.setStepLimitReached( false);
		status.setTimeLimitReached( false);
	}

	abstract void updateModel();

	public void print() {

	}

	public Status getStatusOpt() {
		return status;
	}

	public void print(String s) {
	}

	void setVisualizer(Visualizer vis) {
		visualizer = vis;
	}

	public int getStepCount() {
		return stepCount;
	}

	/**
	 * Calculates numerically the partial derivates of the function
	 */
	public double[] numericDerivate(double[] r) {
		// The flag tells overriding setVariables implementations to skip optimizer bookkeeping
		// while the variables are probed.
		inNumericDerivate = true;
		// Central difference: for f = x^2 at x = 3, ((3 + 1e-5)^2 - (3 - 1e-5)^2) / 2e-5 = 6. Each
		// variable is restored to its saved value so the model ends where it started.
		final double delta = 1E-5;
		for (int i = 0; i < r.length; i++) {
			final double v = variables[i];

			variables[i] += delta;
			setVariables(variables);
			double f1 = getFunctionValue();

			variables[i] = v - delta;
			setVariables(variables);
			final double f2 = getFunctionValue();

			// This works on the shared variables array, not on r. r only receives the results and
			// must have at least as many entries as it is iterated over.
			r[i] = (f1 - f2) / (2 * delta);
			variables[i] = v;
			setVariables(variables);
		}
		inNumericDerivate = false;
		return r;
	}

	/**
	 * Checks the analytical and numerical gradient in debug mode; if they have
	 * large difference exception is thrown
	 */
	void checkGradient() {
		if (Alignment.debug) {
			double tolerance = 0.001;
			double[] r = new double[gradient.length];
			r = numericDerivate(r);
			boolean mismatch = false;
			for (int i = 0; i < r.length; i++) {
				if (Double.isNaN(gradient[i]) || Double.isNaN(r[i])) {
					throw new UnsupportedOperationException(i + "th position of gradient is NAN!!");
				}
				if (Double.isInfinite(gradient[i]) || Double.isInfinite(r[i])) {
					throw new UnsupportedOperationException(i + "th position of gradient is Inf!!");
				}
				final double relDiff = MolGeom.doubleEquals(r[i], gradient[i]);
				final double err = Math.abs(Math.max(r[i], gradient[i]) - Math.min(r[i], gradient[i]));
				// A component is flagged only when both the relative measure exceeds 0.001 and the
				// absolute difference exceeds 1e-6, so tiny gradients do not trip the check.
				if ((relDiff > tolerance) && (err > 1e-6)) {
					mismatch = true;
				}
			}
			if (mismatch) {
				System.err.println("pos num    anal    diff");
				for (int i = 0; i < r.length; i++) {
					double diff = MolGeom.doubleEquals(gradient[i], r[i]);
					System.err.println(i + " " + r[i] + " " + gradient[i] + " " + diff + " "
							+ (gradient[i] / r[i]) + " " + (gradient[i] - r[i]));
				}
				throw new AssertionError("Gradient error!!");
			}
		}
	}

	public abstract void fillStatus();

    public ChangeCorrector getChangeCorrector() {
        return new ChangeCorrector() {
            public double[] correct(final double[] changeR) {
                return changeR;
            }
        };
    }

    /**
     * Wraps an angle into [-PI, PI]. For example 3*PI/2 becomes -PI/2.
     */
    static double angleDiff(double v) {
        while (v > Math.PI)
            v -= 2 * Math.PI;
        while (v < -Math.PI)
            v += 2 * Math.PI;
        if (Math.abs(v) > Math.PI)
            throw new UnsupportedOperationException("d: " + MolGeom.forHumans(v));
        return v;
    }
}
