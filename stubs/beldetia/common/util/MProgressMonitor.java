// Stand-in for outside code that can't be had: a progress monitor of a long calculation. This
// one only keeps the values given to it; a user interface would show them.
package beldetia.common.util;

public class MProgressMonitor {

    private String note = "";
    private int minimum;
    private int maximum = 100;
    private int value;
    private volatile boolean canceled;

    /** A new, not canceled monitor of the same kind. */
    public MProgressMonitor newInstance() {
        return new MProgressMonitor();
    }

    /** Starts a task: its description and the range of its progress values. */
    public void initProgressMonitor(String note, int minimum, int maximum) {
        this.note = note;
        this.minimum = minimum;
        this.maximum = maximum;
        this.value = minimum;
    }

    /** Sets the progress, clamped into the range. */
    public void setProgressValue(int value) {
        this.value = Math.max(minimum, Math.min(maximum, value));
    }

    public int getMaximum() {
        return maximum;
    }

    public boolean isCanceled() {
        return canceled;
    }

    /** Asks the calculation to stop; it sees this through isCanceled(). */
    public void cancel() {
        canceled = true;
    }

    @Override
    public String toString() {
        return note + " " + value + " [" + minimum + ", " + maximum + "]" + (canceled ? " canceled" : "");
    }
}
