/*
 * Builds a 3×3 rotation matrix from three angles and applies it to points, overwriting each input
 * array.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;

class EulerRotate implements RotationByAngles {
    Matrix3x3 m = new Matrix3x3();


    /**
     * The matrix is Rz(gamma)·Ry(beta)·Rx(alpha), so a point turns about x first, then y, then z.
     * With alpha = beta = 0 and gamma a quarter turn, the matrix is [[0,−1,0],[1,0,0],[0,0,1]] and
     * maps (1,0,0) to (0,1,0).
     */
    public void setEulerXYZ(double alpha, double beta, double gamma) {
        final double cosAlpha = MolGeom.cos(alpha);
        final double sinAlpha = MolGeom.sin(alpha);
        final double cosBeta = MolGeom.cos(beta);
        final double sinBeta = MolGeom.sin(beta);
        final double cosGamma = MolGeom.cos(gamma);
        final double sinGamma = MolGeom.sin(gamma);

        final double m00 = cosBeta * cosGamma;
        final double m10 = cosBeta * sinGamma;
        final double m20 = -sinBeta;

        final double m01 = cosGamma * sinAlpha * sinBeta - cosAlpha * sinGamma;
        final double m11 = cosAlpha * cosGamma + sinAlpha * sinBeta * sinGamma;
        final double m21 = cosBeta * sinAlpha;

        final double m02 = cosAlpha * cosGamma * sinBeta + sinAlpha * sinGamma;
        final double m12 = cosAlpha * sinBeta * sinGamma - cosGamma * sinAlpha;
        final double m22 = cosAlpha * cosBeta;
        this.m.setParams(m00, m01, m02, m10, m11, m12, m20, m21, m22);
    }



    public double[] rotate(double[] ptInOut) {
        // The input array is overwritten with the rotated point.
        return m.mulAndWriteBack(ptInOut);
    }

    public EulerRotate() {
    }
}
