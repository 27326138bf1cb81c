// Stand-in for outside code that can't be had: a cancel hook polled by long computations.
package beldetia.marvin.modelling.util;

public interface SimpleCanceller {

    /** True when the computation should stop. */
    boolean isCancelled();
}
