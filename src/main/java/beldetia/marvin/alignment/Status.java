/*
 * Holds the outcome of one alignment run: the constraint and volume scores, the step count, the
 * elapsed time, three termination flags and an optional list of per-molecule StatusMol entries.
 * Setters fill it in, clone makes an independent copy, and toString renders it as labelled lines.
 */
package beldetia.marvin.alignment;

import java.io.Serializable;
import java.util.ArrayList;

public class Status implements Serializable {

    private double constraintScore;
    private double volumeScore;
    private int stepCount;
    private long time;
    /**
     * Starts true, so a status reads as converged unless a caller sets it to false.
     */
    private boolean converged = true;
    private boolean timeLimitReached = false;
    private boolean stepLimitReached = false;
    /**
     * Stays null until the first addStatusMol call creates the list.
     */
    private ArrayList<StatusMol> statusMols;

    @Override
    protected Status clone() {
	Status clone = new Status();
	clone.volumeScore = volumeScore;
	clone.constraintScore = constraintScore;
	clone.stepCount = stepCount;
	clone.time = time;
	clone.converged = converged;
	clone.timeLimitReached = timeLimitReached;
	clone.stepLimitReached = stepLimitReached;
	// A null list stays null in the clone; otherwise each entry is copied through its own clone,
	// so edits to the copy's entries do not reach this status.
	if (statusMols != null) {
	    clone.statusMols = new ArrayList<StatusMol>();
	    for (StatusMol statusMol : statusMols) {
		clone.statusMols.add(statusMol.clone());
	    }
	}
	return clone;
    }

    public int getStepCount() {
	return stepCount;
    }

    public void setStepCount(int stepCount) {
	this.stepCount = stepCount;
    }

    public long getTime() {
	return time;
    }

    public void setTime(long time) {
	this.time = time;
    }

    public double getConstraintScore() {
	return constraintScore;
    }

    public void setConstraintScore(double constraintScore) {
	this.constraintScore = constraintScore;
    }

    public double getVolumeScore() {
	return volumeScore;
    }

    public void setVolumeScore(double volumeScore) {
	this.volumeScore = volumeScore;
    }

    public boolean isConverged() {
	return converged;
    }

    public void setConverged(boolean converged) {
	this.converged = converged;
    }

    public boolean isStepLimeitReached() {
	return stepLimitReached;
    }

    public void setStepLimitReached(boolean stepLimitReached) {
	this.stepLimitReached = stepLimitReached;
    }

    public boolean isTimeLimeitReached() {
	return timeLimitReached;
    }

    public void setTimeLimitReached(boolean timeLimitReached) {
	this.timeLimitReached = timeLimitReached;
    }

    /**
     * Before any addStatusMol call the list is null and this throws NullPointerException; an
     * out-of-range index throws from ArrayList.get.
     */
    public StatusMol getStatusMol(int i) {
	return statusMols.get(i);
    }

    public void addStatusMol(StatusMol statusMol) {
	if (statusMols == null) {
	    statusMols = new ArrayList<StatusMol>();
	}
	statusMols.add(statusMol);
    }

    @Override
    public String toString() {
	String out = "StepCount: " + stepCount + " \n"
		+ "Converged: " + converged +


		"\n"
		+ "StepLimitReached: " + stepLimitReached;
	out += "\n"
		+ "TimeLimitReached:" + timeLimitReached;

	// The constraint score is printed under the RmsdScore label.
	out += "\n"
		+ "VolumeScore: " + volumeScore +


		"\n"
		+ "RmsdScore: " + constraintScore + " \n";
	// Each StatusMol adds one line after the score lines.
	if (statusMols != null) {
	    for (StatusMol statusMol : statusMols) {
		out += statusMol.toString() + "\n";
	    }
	}
	return out;
    }
}
