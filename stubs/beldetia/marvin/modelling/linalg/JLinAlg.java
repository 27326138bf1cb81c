// Stand-in for outside code that can't be had: linear algebra helper used to test gradients.
package beldetia.marvin.modelling.linalg;

public final class JLinAlg {

    private JLinAlg() {
    }

    /**
     * The largest component of v; with absolute true the largest absolute value. An empty vector
     * gives 0.
     */
    public static double VectMaxComponent(double[] v, boolean absolute) {
        if (v.length == 0) {
            return 0;
        }
        double max = absolute ? Math.abs(v[0]) : v[0];
        for (double x : v) {
            max = Math.max(max, absolute ? Math.abs(x) : x);
        }
        return max;
    }
}
