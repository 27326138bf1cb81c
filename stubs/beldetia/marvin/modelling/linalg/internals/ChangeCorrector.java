// Stand-in for outside code that can't be had: the hook through which a function to minimize
// adjusts a proposed change of its variables (e.g. wraps angle changes into [-pi, pi]).
package beldetia.marvin.modelling.linalg.internals;

public interface ChangeCorrector {

    /** Corrects the proposed change of the variables, in place or as a new array, and returns it. */
    double[] correct(double[] change);
}
