// Stand-in for outside code that can't be had: the progress monitor the flexible alignment
// reports to. This one only keeps the values given to it; a user interface would show them.
package beldetia.marvin.util;

public class MProgressMonitor {

    private int value;
    private volatile boolean canceled;

    public void setProgressValue(int value) {
        this.value = value;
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
        return "progress " + value + (canceled ? " canceled" : "");
    }
}
