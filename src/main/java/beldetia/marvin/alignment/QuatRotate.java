package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;

/**
 * Methods to handle quaternions as needed for rotating.
 *
 */
public class QuatRotate {

    private static final double CUTOFF_ANGLE = Math.PI;
    /*
     * angles below .01 radians are treated better by doing series expansions
     * rather than use the general rotation matrix formulass
     */
    private static final double MIN_ANGLE = .01;

    /**
     * Rescales the rotation vector in place to an equivalent rotation whose
     * angle is not above Pi.
     *
     * @param axis
     *            the rotation vector, its length is the angle in radians
     */
    private void reduceAngle(double[] axis) {
        // trim the rotation angle
        double norm = MolGeom.getLength(axis);
        // Rotations by theta and by theta minus 2*Pi about the same axis are equal, so the vector
        // is scaled in place to an angle in [0, Pi].
        if (norm > CUTOFF_ANGLE) {
            double norm0 = norm;
            if (norm > 2 * Math.PI) {
                norm = norm0 % (2 * Math.PI);
                MolGeom.mul(axis, norm / norm0);
            }
            if (norm > Math.PI) {
                norm0 = norm;
                norm = 2 * Math.PI - norm;
                // Flips the vector so its length becomes 2*Pi - norm, for example 4 becomes about
                // 2.28, pointing the other way.
                MolGeom.mul(axis, 1 - 2 * Math.PI / norm0);
            }
        }
    }

    /**
     * Return a unit quaternion corresponding to the rotation vector.
     *
     * @return a quaternion corresponding to the rotation vector
     * @param rotvec is the <em>in</em> rotation vector.
     */

    public Quaternion getExpM(double[] rotvec) {
        /*
         * rotation angle is truncated to within CUTOFF_ANGLE
         */
        reduceAngle(rotvec);
        // The caller's array is changed in place: first reduced, then scaled into the vector part.
        double theta = MolGeom.getLength(rotvec);
        double C = Math.cos(0.5 * theta);
        double S = Math.sin(0.5 * theta);
        /*
         * below MIN_ANGLE we can get better accuracy using a series expansion
         */
        if (theta < MIN_ANGLE) {
            // The Taylor form of sin(theta/2)/theta avoids dividing by a near-zero angle.
            MolGeom.mul(rotvec, 0.5 - theta * theta / 48);
        } else {
            MolGeom.mul(rotvec, S / theta);
        }
        Quaternion q = new Quaternion();
        q.setComponents(rotvec[0], rotvec[1], rotvec[2], C);
        q.updateNormFactor();
        return q;
    }

    /**
     * Return the derivative of the rotation vector wrt the index-th component.
     *
     * @return the derivative as a non-normalized quaternion.
     */
    private Quaternion derivativeQuaternion(double[] rotvec, int index) {
        double toff, coff1, soff1, coff2, soff2, a, b, aux;
        double theta = MolGeom.getLength(rotvec);
        double C = Math.cos(0.5 * theta);
        double S = Math.sin(0.5 * theta);
        double[] v;
        // Only indices 0 to 2 name a component of the rotation vector.
        if (index < 0 || index >= 3) {
            throw new UnsupportedOperationException(
                    "Derivative index is wrong !");
        } else if (theta < MIN_ANGLE) {
            // The series branch avoids the 1/theta terms of the general formula near zero.
            a = theta * theta / 48;
            b = theta * theta / 40 - 1;
            soff1 = (.5 - a);
            soff2 = rotvec[index] * b / 24;
            toff = -.5 * rotvec[index] * soff1;
            coff1 = soff2 * rotvec[index] + soff1;
            coff2 = soff2;
            int next = (index + 1) % 3;
            int after = (index + 2) % 3;
            v = new double[4];
            v[3] = toff;
            v[index] = coff1;
            v[next] = coff2 * rotvec[next];
            v[after] = coff2 * rotvec[after];
        } else {
            int next = (index + 1) % 3;
            int after = (index + 2) % 3;
            aux = 1 / theta;
            b = rotvec[index] * aux * aux;
            aux *= S;
            b *= (.5 * C - aux);
            soff1 = aux;
            toff = -.5 * rotvec[index] * soff1;
            coff1 = b * rotvec[index] + soff1;
            coff2 = b;
            v = new double[4];
            v[3] = toff;
            v[index] = coff1;
            v[next] = coff2 * rotvec[next];
            v[after] = coff2 * rotvec[after];
        }
        Quaternion q = new Quaternion();
        q.setComponents(v[0], v[1], v[2], v[3]);
        q.updateNormFactor();
        return q;
    }

    /**
     * This method constructs a tensor product of two quaternions.
     *
     * @param q1
     *            a quaternion
     * @param q2
     *            another quaternion
     * @return the tensor product of q1 and q2
     */
    private Matrix3x3 tensorProduct(Quaternion q1, Quaternion q2) {
        // this method multiplies two unnormalized quaternions !
        double[] part = { -4 * q1.u * q2.u, -4 * q1.v * q2.v, -4 * q1.w * q2.w,
                2 * (q1.u * q2.v + q1.v * q2.u), 2 * (q1.s * q2.w + q1.w * q2.s),
                2 * (q1.u * q2.w + q1.w * q2.u), 2 * (q1.v * q2.s + q1.s * q2.v),
                2 * (q1.w * q2.v + q1.v * q2.w), 2 * (q1.s * q2.u + q1.u * q2.s)};
        Matrix3x3 m = new Matrix3x3();
        m.setParams(part[1] + part[2], part[3] - part[4], part[5] + part[6],
                part[3] + part[4], part[0] + part[2], part[7] - part[8],
                part[5] - part[6], part[7] + part[8], part[0] + part[1]);
        return m;
    }

    /**
     * Return a 3x3 matrix whose three columns are the derivatives of the
     * rotated vector v wrt the three components of the rotation vector,
     * multiplied by -1.
     *
     * @return a 3x3 matrix where the three columns are (dR_i/di; i=1, 2, 3)
     *
     * @param f1
     *            first component of the <em>in</em> rotation vector
     * @param f2
     *            second component of the <em>in</em> rotation vector
     * @param f3
     *            third component of the <em>in</em> rotation vector
     * @param v
     *            is the <em>in</em> 3-vector v on which the derivative rotates
     *
     */

    public Matrix3x3 getdRdV3XVab(double f1, double f2, double f3, double[] v) {
        // calculate derivative of: q*v*q^{-1}
        double[] rotvec = {f1, f2, f3};
        double[][] m = new double[3][3];
        // getExpM scales its argument in place, so it gets a copy and the derivatives below see
        // the rotation vector itself.
        Quaternion q1 = getExpM(rotvec.clone());
        Quaternion q2;
        double[] partialResult = new double[3];
        for (int i = 0; i < 3; i++) {
            q2 = derivativeQuaternion(rotvec, i);
            Matrix3x3 matrix = tensorProduct(q1, q2);
            matrix.multiplyByVec(v, partialResult);
            m[0][i] = partialResult[0];
            m[1][i] = partialResult[1];
            m[2][i] = partialResult[2];
        }

        Matrix3x3 result = new Matrix3x3();
        result.setParams(m[0][0], m[0][1], m[0][2], m[1][0], m[1][1], m[1][2],
                m[2][0], m[2][1], m[2][2]);
        // The sign is flipped, so the columns are minus the derivatives, as documented.
        result.multiplyByScalar(-1);
        return result;

    }
}
