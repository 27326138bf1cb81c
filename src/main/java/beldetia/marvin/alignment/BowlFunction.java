/*
 * One-sided clamp penalty on a value x against a bound x0: zero on the allowed side, cubic for the
 * first width beyond the bound, then quadratic. computeDerivative gives the slope of computeEnergy
 * in x; upper clamps penalize x above x0, lower clamps x below it.
 */
package beldetia.marvin.alignment;

class BowlFunction {

    double weight, width;

    public BowlFunction(double weight, double width) {
        this.weight = weight;
        this.width = width;
    }

    double computeEnergy(double x, double x0, boolean isUpClamp) {
        double sign = 1;
        if (!isUpClamp) {
            sign = -1;
        }
        double offset = sign * width;
        if (sign * x <= sign * x0) {
            return 0;
        } else {
            double dX = x0 - x;
            if (x * sign < sign * (x0 + offset)) {
                // At x = x0 + offset both pieces equal weight·offset²/6 with slope
                // weight·offset/2, so energy and derivative are continuous; with weight 6, width
                // 1, an upper clamp and x0 0, x 0.5 gives 0.125 and x 2 gives 7 with slope 9.
                return -weight * dX * dX * dX / (6 * offset);
            } else {
                return weight / 6 * (offset * offset +
                        3 * offset * dX +
                        3 * dX * dX);
            }
        }
    }

    double computeDerivative(double x, double x0, boolean isUpClamp) {
        double sign = 1;
        if (!isUpClamp) {
            sign = -1;
        }
        double offset = sign * width;
        if (sign * x <= sign * x0) {
            return 0;
        } else {
            double dX = x0 - x;
            if (x * sign < sign * (x0 + offset)) {
                return weight * dX * dX / (2 * offset);
            } else {
                return -weight * (dX + offset / 2);
            }
        }
    }

    public double getWeight() {
        return weight;
    }
}
