// Stand-in for outside code that can't be had: small vector helpers used by the alignment code.
package beldetia.marvin.modelling.linalg;

public final class V {

    private V() {
    }

    /** Dot product over the common length of the two vectors. */
    public static double dot(double[] a, double[] b) {
        double s = 0;
        for (int i = 0, n = Math.min(a.length, b.length); i < n; i++) {
            s += a[i] * b[i];
        }
        return s;
    }

    /** Scales v in place to unit length (a zero vector is left unchanged) and returns it. */
    public static double[] normalize(double[] v) {
        double len = Math.sqrt(dot(v, v));
        if (len > 0) {
            for (int i = 0; i < v.length; i++) {
                v[i] /= len;
            }
        }
        return v;
    }
}
