/*
 * Mutable 3x3 matrix of doubles stored as nine row-major fields named mRC; copy, set, add and
 * scale change this instance in place, and the two vector products apply it to a 3-vector.
 */
package beldetia.marvin.alignment;

class Matrix3x3 {

    double m00, m01, m02,
            m10, m11, m12,
            m20, m21, m22;

    public Matrix3x3() {
    }

    public void getParamsFrom(Matrix3x3 matrix) {
        m00 = matrix.m00;
        m01 = matrix.m01;
        m02 = matrix.m02;
        m10 = matrix.m10;
        m11 = matrix.m11;
        m12 = matrix.m12;
        m20 = matrix.m20;
        m21 = matrix.m21;
        m22 = matrix.m22;
    }

    public void setParams(double a00, double a01, double a02,
            double a10, double a11, double a12,
            double a20, double a21, double a22) {
        m00 = a00;
        m01 = a01;
        m02 = a02;
        m10 = a10;
        m11 = a11;
        m12 = a12;
        m20 = a20;
        m21 = a21;
        m22 = a22;
    }

    public void add(Matrix3x3 matrix) {
        m00 += matrix.m00;
        m01 += matrix.m01;
        m02 += matrix.m02;
        m10 += matrix.m10;
        m11 += matrix.m11;
        m12 += matrix.m12;
        m20 += matrix.m20;
        m21 += matrix.m21;
        m22 += matrix.m22;
    }

    public void multiplyByScalar(double scalar) {
        m00 *= scalar;
        m01 *= scalar;
        m02 *= scalar;
        m10 *= scalar;
        m11 *= scalar;
        m12 *= scalar;
        m20 *= scalar;
        m21 *= scalar;
        m22 *= scalar;
    }

    /**
     * Writes the product into u and returns it; vec and u must be different arrays, because u[0]
     * is stored before rows 1 and 2 read vec[0].
     */
    public double[] multiplyByVec(double[] vec, double[] u) {
        u[0] = m00 * vec[0] + m01 * vec[1] + m02 * vec[2];
        u[1] = m10 * vec[0] + m11 * vec[1] + m12 * vec[2];
        u[2] = m20 * vec[0] + m21 * vec[1] + m22 * vec[2];

        return u;
    }

    /**
     * Multiply the matrix with the supplied vector and store
     * the result in the vector
     * @param vec the vector to multiply
     * @return the same vector
     */
    public double[] mulAndWriteBack(double[] vec) {
        // All three rows are computed into locals before any is stored, so vec can serve as both
        // input and output; for the identity matrix vec comes back unchanged.
        double x = m00 * vec[0] + m01 * vec[1] + m02 * vec[2];
        double y = m10 * vec[0] + m11 * vec[1] + m12 * vec[2];
        double z = m20 * vec[0] + m21 * vec[1] + m22 * vec[2];
    
        vec[0] = x;
        vec[1] = y;
        vec[2] = z;
        return vec;    
    }

    @Override
    public String toString() {
        // Each row, including the last, ends with a newline, and entries are separated by single
        // spaces.
        return "" + m00 + " " + m01 + " " + m02 + "\n"
                + m10 + " " + m11 + " " + m12 + "\n"
                + m20 + " " + m21 + " " + m22 + "\n";
    }
}
