/*
 * Approximates the overlap volume of two spheres as a function of their centre distance with a
 * piecewise cubic f, together with its first and second derivatives df and ddf. ddf is piecewise
 * linear over segments bounded by cutoff1 < cutoff2 < cutoff3, df and f are its successive
 * integrals, and all three are continuous and vanish from cutoff3 on. create searches a grid of
 * cutoff scales for the candidate whose f best matches the exact intersection volume and caches it
 * per pair of radii in a shared static map.
 */
package beldetia.marvin.alignment;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

import static java.lang.Math.PI;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.pow;

final class CubicFunction {

    private static Map<Key,CubicFunction> store = new HashMap<>();

    /**
     * Radii are kept as hundredths truncated to int, smaller first, so argument order does not
     * matter and radii 1.501 and 1.509 both store 150.
     */
    private static class Key {
        private final int min100;
        private final int max100;

        public Key(double radius1, double radius2) {
            this.min100 = (int)(min(radius1,radius2)*100);
            this.max100 = (int)(max(radius1,radius2)*100);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this)  return true;
            if (!(obj instanceof Key)) return false;
            Key other = (Key)obj;
            return (this.max100 == other.max100 && this.min100 == other.min100);
        }

        @Override
        public int hashCode() {
            int hash = 7;
            hash = 29 * hash + this.min100;
            hash = 29 * hash + this.max100;
            return hash;
        }


    }



    private final double minRadius;
    private final double maxRadius;
    private final double cutoff1;
    private final double cutoff2;
    private final double cutoff3;
    private final double normalization;

    private final double r1Scale;
    private final double r2Scale;
    private final double r3Scale;

    private final double firstSegmentQuadratic;
    private final double firstSegmentConstant;
    private final double secondSegmentQuadratic;
    private final double secondSegmentConstant;
    private final double secondSegmentLinear;
    private final double thirdSegmentScale;

    private final double firstSegmentCubic;
    private final double firstSegmentOffset;
    private final double firstSegmentLinear;
    private final double secondSegmentCubic;
    private final double secondSegmentOffset;
    private final double secondSegmentSlope;
    private final double secondSegmentQuadraticTerm;
    private final double thirdSegmentCubic;

    private CubicFunction(double minRadius, double maxRadius, double r1Scale, double r2Scale, double r3Scale) {
        // The parameter r1Scale, the largest scale in create's search, goes into the field r3Scale
        // and vice versa, so toString reports them in that order; the cutoffs below use the
        // parameters directly.
        this.r1Scale = r3Scale;
        this.r2Scale = r2Scale;
        this.r3Scale = r1Scale;
        assert (r3Scale) < (r2Scale);

        this.minRadius = min(minRadius, maxRadius);
        this.maxRadius = max(minRadius, maxRadius);
        final double radiusSum = this.minRadius + this.maxRadius;
        // Example: radii 1 and 2 with scales 1.2, 0.6 and 0.3 give cutoff3 3.6, cutoff2 1.8 and
        // cutoff1 0.9.
        this.cutoff3 = radiusSum * r1Scale;
        this.cutoff2 = radiusSum * r2Scale;
        this.cutoff1 = radiusSum * r3Scale;

        // Chosen so that f(0) equals the smaller sphere's volume 4πr³/3: expanding
        // firstSegmentOffset gives normalization/6 times exactly this denominator.
        this.normalization = 6 *
                (4 * this.minRadius * this.minRadius * this.minRadius * PI / 3)/
                ((this.cutoff1 + this.cutoff2) * (this.cutoff1 + this.cutoff2) - this.cutoff2 * this.cutoff3 - this.cutoff3 * this.cutoff3);

        this.firstSegmentQuadratic = this.normalization / (2 * this.cutoff1);
        this.firstSegmentConstant = this.firstSegmentQuadratic * (-this.cutoff1 * (this.cutoff1 + this.cutoff2 - this.cutoff3));

        this.secondSegmentQuadratic = this.normalization / (2 * (this.cutoff1 - this.cutoff2));
        this.secondSegmentConstant = this.secondSegmentQuadratic * (this.cutoff2 * this.cutoff2 + this.cutoff1 * (this.cutoff2 + this.cutoff3) - this.cutoff2 * this.cutoff3);
        this.secondSegmentLinear = -2 * this.secondSegmentQuadratic * (this.cutoff1 + this.cutoff2);

        this.thirdSegmentScale = -this.normalization / (2 * (this.cutoff2 - this.cutoff3));

        this.firstSegmentCubic = this.normalization / (6 * this.cutoff1);
        this.firstSegmentOffset = this.firstSegmentCubic * this.cutoff1 * this.cutoff2 * (this.cutoff1 + this.cutoff2)
                + this.firstSegmentCubic * this.cutoff1 * (this.cutoff1 - this.cutoff3) * (this.cutoff1 + this.cutoff2 + this.cutoff3);
        this.firstSegmentLinear = -3 * this.firstSegmentCubic * (this.cutoff1 * (this.cutoff1 - this.cutoff3) + this.cutoff1 * this.cutoff2);

        this.secondSegmentCubic = 1 / (6 * (this.cutoff1 - this.cutoff2)) * this.normalization;
        this.secondSegmentOffset = this.secondSegmentCubic * this.cutoff2 * this.cutoff3 * (this.cutoff2 + this.cutoff3)
                - this.secondSegmentCubic * this.cutoff1 * this.cutoff2 * this.cutoff2
                - this.secondSegmentCubic * this.cutoff1 * this.cutoff2 * this.cutoff3
                - this.secondSegmentCubic * this.cutoff1 * this.cutoff3 * this.cutoff3;
        this.secondSegmentSlope = 3 * this.secondSegmentCubic * (this.cutoff1 * (this.cutoff2 + this.cutoff3) - this.cutoff2 * this.cutoff3);
        this.secondSegmentQuadraticTerm = -this.secondSegmentCubic * this.cutoff1 * 3;

        this.thirdSegmentCubic = this.normalization / (6 * (this.cutoff2 - this.cutoff3));

    }

    /**
     * Rises from 0 at x = 0 to normalization at cutoff1, falls to -normalization at cutoff2,
     * returns to 0 at cutoff3 and stays 0; negative x counts as 0, and NaN fails every test and
     * throws.
     */
    public double ddf(double x) {
        x = max(0,x);
        if (x >= 0 && x < this.cutoff1) {
            return this.normalization * x / this.cutoff1;
        } else if (x >= this.cutoff1 && x < this.cutoff2) {
            return -(this.normalization * (this.cutoff1 + this.cutoff2 - 2 * x)) / (this.cutoff1 - this.cutoff2);
        } else if (x >= this.cutoff2 && x < this.cutoff3) {
            return this.normalization * (this.cutoff3 - x) / (this.cutoff2 - this.cutoff3);
        } else if (x >= this.cutoff3) {
            return 0;
        } else {
            throw new IllegalStateException("invalid x");
        }
    }

    /**
     * Continuous at each cutoff: at both cutoff1 and cutoff2 the neighbouring segments give
     * normalization·(cutoff3 - cutoff2)/2.
     */
    public double df(double x) {
        x = max(0,x);
        if (x >= 0 && x < this.cutoff1) {
            return this.firstSegmentConstant + this.firstSegmentQuadratic * x * x;
        } else if (x >= this.cutoff1 && x < this.cutoff2) {
            return this.secondSegmentConstant + this.secondSegmentLinear * x + this.secondSegmentQuadratic * 2 * x * x;
        } else if (x >= this.cutoff2 && x < this.cutoff3) {
            return this.thirdSegmentScale * (this.cutoff3 - x) * (this.cutoff3 - x);
        } else if (x >= this.cutoff3) {
            return 0;
        } else {
            throw new IllegalStateException("invalid x");
        }
    }

    /**
     * Returns firstSegmentOffset, the smaller sphere's volume, at x = 0 and reaches 0 with zero
     * slope at cutoff3; the middle segment is written with dx = cutoff2 - x.
     */
    public double f(double x) {
        x = max(0,x);
        if (x >= 0 && x < this.cutoff1) {
            return this.firstSegmentOffset + this.firstSegmentLinear * x + this.firstSegmentCubic * x * x * x;
        } else if (x >= this.cutoff1 && x < this.cutoff2) {
            double dx = this.cutoff2 - x;
            return this.secondSegmentOffset + this.secondSegmentSlope * x + this.secondSegmentCubic * (x * x * x - dx * dx * dx) + this.secondSegmentQuadraticTerm * x * x;
        } else if (x >= this.cutoff2 && x < this.cutoff3) {
            double dx = this.cutoff3 - x;
            return this.thirdSegmentCubic*dx*dx*dx;
        } else if (x >= this.cutoff3) {
            return 0;
        } else {
            throw new IllegalStateException("invalid x");
        }

    }

    private double sphereVolume(double x) {
        return sphereIntersection(x, minRadius, maxRadius);
    }

    /**
     * Radius of a single sphere with the overlap's volume; at distance 0 with radii 1 and 2 the
     * overlap is the whole smaller sphere, so the result is 1.
     */
    public static double radiusForIntersection(double distance, double minRadius, double maxRadius) {
        return pow(sphereIntersection(distance, minRadius, maxRadius)/4*3/PI,1/3d);
    }

    /**
     * The contained case, x + min <= max, returns the smaller sphere's full volume and also covers
     * x = 0, so the lens formula never divides by zero; centres farther apart than the radius sum
     * give 0.
     */
    private static double sphereIntersection(double x, double minRadius, double maxRadius) {
        double min = min(minRadius, maxRadius);
        double max = max(minRadius, maxRadius);
        if (x + min <= max) {
            return 4 * min * min * min * PI / 3;
        } else if (x > minRadius + maxRadius) {
            return 0;
        } else {
            double y = -x + max + min;
            double Z = max - min;
            return PI * y * y * (x * x - 3 * Z * Z + 2 * x * (max + min)) / (12 * x);
        }
    }

    /**
     * Adds a row exactly at a cutoff that falls strictly between this sample and the next, so the
     * table shows the values at the segment boundaries.
     */
    private StringBuilder appendSample(StringBuilder result, double cutoffPoint, double sampleX, double sampleStep) {
        if (sampleX < cutoffPoint && sampleX + sampleStep > cutoffPoint) {
            result.append(cutoffPoint).append(" ").append(sphereVolume(cutoffPoint))
                    .append(" ").append(f(cutoffPoint)).append(" ")
                    .append(df(cutoffPoint)).append(" ").append(ddf(cutoffPoint)).append("\n");
        }
        return result;
    }

    private String tabulate() {
        StringBuilder result = new StringBuilder();
        result.append("x sphere f(x) df(x) ddf(x)" + " ").append("\n");
        double step = cutoff3 * 0.01;
        for (double x = 0; x < cutoff3 * 1.2; x += step) {

            final double sphere = sphereVolume(x);
            result.append(x).append(" ").append(sphere).append(" ").append(f(x)).append(" ").append(df(x)).append(" ").append(ddf(x)).append("\n");
            appendSample(result,cutoff1,x,step);
            appendSample(result,cutoff2,x,step);
            appendSample(result,cutoff3,x,step);
        }

        return result.toString();

    }

    /**
     * Sum of squared differences between f and the exact overlap in steps of 1% of cutoff3 up to
     * 1.2 times cutoff3, so the tail where f is 0 is included.
     */
    private double fitError() {
        double result = 0;
        double step = cutoff3 * 0.01;
        for (double x = 0; x < cutoff3 * 1.2; x += step) {
            final double sphere = sphereVolume(x);
            final double delta = (f(x)-sphere);
            result+=delta*delta;
        }
        return result;
    }


    @Override
    public final String toString() {
        NumberFormat formatter = new DecimalFormat("0.00");
        return "r1Scale: " + formatter.format(r1Scale) + " r2Scale: " + formatter.format(r2Scale) + " r3Scale: " + formatter.format(r3Scale);
    }

    /**
     * Synchronized because the static map is shared; the first call for a key runs the grid
     * search, and later calls with radii in the same hundredths reuse that fit, built from the
     * first caller's exact radii.
     */
    public static synchronized CubicFunction create(double minRadius, double maxRadius) {
        final Key key = new Key(minRadius, maxRadius);
        CubicFunction cf = store.get(key);
        if (cf==null) {
            // Scales step by 0.1, so each candidate has r3 < r2 < r1 and rising cutoffs; on equal
            // fit errors the earlier candidate is kept.
            for (double r1= 0.8; r1 < 1.5; r1 += 0.1) {
                for (double r2 = 0.3; r2 <= r1-0.1; r2 += 0.1) {
                    for (double r3 = 0.1; r3 <= r2-0.1; r3+=0.1) {
                        final CubicFunction cubicFunction = new CubicFunction(minRadius, maxRadius, r1, r2, r3);
                        if (cf==null || cf.fitError()>cubicFunction.fitError()) {
                            cf = cubicFunction;
                        }
                    }
                }
            }
            store.put(key,cf);
        }
        return cf;
    }

}
