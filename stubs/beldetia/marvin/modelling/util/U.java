// Stand-in for outside code that can't be had: numeric utility helpers.
package beldetia.marvin.modelling.util;

public final class U {

    private U() {
    }

    /** True if d is a finite number (neither NaN nor infinite). */
    public static boolean isDoubleOK(double d) {
        return !Double.isNaN(d) && !Double.isInfinite(d);
    }

    /** The largest (signed) element of a; an empty array gives negative infinity. */
    public static double max(double[] a) {
        double m = Double.NEGATIVE_INFINITY;
        for (double x : a) {
            m = Math.max(m, x);
        }
        return m;
    }
}
