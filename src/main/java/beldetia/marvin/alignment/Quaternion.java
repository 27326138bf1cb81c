package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;

import java.text.DecimalFormat;

/*
 * rotate(double[]) does this: 
 * Quaternion{v = (v, 0), Quaternion q}
 * q.multiply(v);
 * q.multiply(conj(q));
 * <p>
 * Utilizada para rotacionar moleculas durante o alignment
 * Quaternion would represent a rotation, if it were a unit quaternion. 
 * However in the alignment process it is not.
 *  
 *@see Matrix3x3
 * Quartenions: q = (u, v, w, s) in which u, v, w express a vector
 * and s the scalar part.
 */
public class Quaternion
        implements RotationByAngles {

    /*
     * To handle the rotation four variables are used, u,v,w,s: u,v,w are
     * cartesian components of the rotation axis and s is a term equivalent
     * to the trigonometric term cos(a/2) where a is the rotation angle. They
     * are normalized by sqrt(u*u + v*v + w*w + s*s) when used.
     */
    double u, v, w;

    /**
     * The components need not have unit length; normFactor = 1/|q|^2 rescales results.
     */
    double s = 1.0;

    double normFactor;

    Matrix3x3 m;

    Matrix3x3 scratchM;

    Matrix3x3 dm;

    double derivativeResult[] = new double[3];

    public Quaternion() {
        m = new Matrix3x3();
        scratchM = new Matrix3x3();
        dm = new Matrix3x3();
        u = 0;
        v = 0;
        w = 0;
        s = 1.0;

        // Identity start: (0,0,0,1) gives normFactor 1 and an identity matrix.
        updateNormFactor();

        updateRotationMatrix();
    }

    protected Quaternion clone() {
        Quaternion q = new Quaternion();
        q.copyFrom(this);
        q.updateNormFactor();
        q.updateRotationMatrix();
        return q;
    }

    /**
     * Returns normalized.
     *
     */
    public String toString() {
        final double factor = Math.sqrt(normFactor);
        return " " + u + " " + v + " " + w + " " + s + "\n normalized: "
                + (u * factor) + " " + (v * factor) + " " + (w * factor) + " "
                + (s * factor);
    }

    void copyFrom(Quaternion q) {
        setComponents(q.u, q.v, q.w, q.s);
    }

    /**
     * Neither the matrix nor normFactor is updated here; callers must call updateRotationMatrix
     * and updateNormFactor afterwards.
     */
    void setComponents(double u, double v, double w, double s) {
        // these values need normalization before usage if length isnt 1
        this.u = u;
        this.v = v;
        this.w = w;
        this.s = s;
    }

    /**
     * This method sets the quaternion based on theta and axis:
     * <pre>
     * u, v, w -> axis
     * theta -> rotation in radian
     * </pre>
     */
    public void setAxisAndAngle(double u, double v, double w,
            double theta) {
        double len = Math.sqrt(u * u + v * v + w * w);
        // Axes shorter than 1e-4 are rejected before dividing by the length.
        if (len < 1E-4)
            throw new UnsupportedOperationException(
                    "Axis length approaches zero");
        double c = MolGeom.cos(theta / 2);
        // Dividing by len normalizes the axis, so the quaternion has unit length.
        double s = MolGeom.sin(theta / 2) / len;
        setComponents(u * s, v * s, w * s, c);

        updateRotationMatrix();
        updateNormFactor();
    }

    public double getS() {
        return s;
    }

    public double getU() {
        return u;
    }

    public double getV() {
        return v;
    }

    public double getW() {
        return w;
    }

    public void setEulerXYZ(double phi, double theta, double psi) {

        double C1 = MolGeom.cos(phi / 2);
        double C2 = MolGeom.cos(theta / 2);
        double C3 = MolGeom.cos(psi / 2);
        double S1 = MolGeom.sin(phi / 2);
        double S2 = MolGeom.sin(theta / 2);
        double S3 = MolGeom.sin(psi / 2);

        setComponents(S1 * C2 * C3 - C1 * S2 * S3, C1 * S2 * C3 + S1 * C2 * S3,
                C1 * C2 * S3 - S1 * S2 * C3, C1 * C2 * C3 + S1 * S2 * S3);

        updateRotationMatrix();
        updateNormFactor();
    }

    void updateRotationMatrix() {
        // Matrix of the unnormalized quaternion; rotate multiplies by normFactor, which gives a
        // proper rotation for any nonzero length.
        m.setParams(s * s + u * u - v * v - w * w, 2 * (u * v - s * w), 2
                * (u * w + s * v), 2 * (u * v + s * w), s * s - u * u + v * v
                - w * w, 2 * (v * w - s * u), 2 * (u * w - s * v), 2
                * (v * w + s * u), s * s - u * u - v * v + w * w);
    }
    
    /**
     * Human friendly interpretation of the values in the quaternion.
     * 
     * @return text representation of the quaternion.
     */
    public String angleAndAxis() {
        double factor = Math.sqrt(normFactor);
    	// Normalizing first keeps the acos argument in range; at theta 0 the sine is 0 and the
    	// axis parts become NaN.
    	double theta = Math.acos(s * factor) * 2;
    	double x = u * factor / Math.sin(theta / 2);
    	double y = v * factor / Math.sin(theta / 2);
    	double z = w * factor / Math.sin(theta / 2);
    	DecimalFormat nf = new DecimalFormat("0.000");
    	return "theta: " + MolGeom.forHumans(theta) + " { " + nf.format(x) + " " + nf.format(y) + " " + nf.format(z) + " }";    	
    }

    private void setDerivativeMatrices(double a11, double a12, double a13,
            double a21, double a22, double a23, double a31, double a32,
            double a33, double dSDx) {
        scratchM.setParams(a11, a12, a13, a21, a22, a23, a31, a32, a33);
        scratchM.multiplyByScalar(2 * normFactor);
        dm.getParamsFrom(m);
        dm.multiplyByScalar(-dSDx * 2 * normFactor * normFactor);
        dm.add(scratchM);
    }

    void derivativeWrtU() {
        setDerivativeMatrices(s, -w, v, w, s, -u, -v, u, s, s);
    }

    void derivativeWrtV() {
        setDerivativeMatrices(u, v, w, v, -u, -s, w, s, -u, u);
    }

    void derivativeWrtW() {
        setDerivativeMatrices(-v, u, s, u, v, w, -s, w, -v, v);
    }

    void derivativeWrtS() {
        setDerivativeMatrices(-w, -s, u, s, -w, v, u, v, w, w);
    }

    /**
     * Multiplies the rotation matrix with a given vector (normalized).
     */
    public double[] rotate(double[] v) {
        // The matrix is not refreshed here; it reflects the last updateRotationMatrix call.
        v = m.mulAndWriteBack(v);
        v[0] *= normFactor;
        v[1] *= normFactor;
        v[2] *= normFactor;
        return v;
    }

    double[] multiplyDerivative(double[] v) {
        // Reuses one buffer, so each call overwrites the array returned by the call before.
        derivativeResult = dm.multiplyByVec(v, derivativeResult);
        return derivativeResult;
    }

    void updateNormFactor() {
        double norm = u * u + v * v + w * w + s * s;
        // Norms under 1e-5 are rejected so the reciprocal stays bounded.
        if (norm < 1e-5)
            throw new UnsupportedOperationException(
                    " Axis length approaches zero: " + norm);
        normFactor = 1.0 / norm;
    }

    /** Multiplies this by the given quaternion and writes it back to this quaternion */
    void multiply(Quaternion q) {

        double X, Y, Z, newS;
        /*
         * this code exactly follows the algebra definition of quaternion
         * multiplication
         */
        X = (v * q.w - w * q.v) + (s * q.u + u * q.s);
        Y = (w * q.u - u * q.w) + (s * q.v + v * q.s);
        Z = (u * q.v - v * q.u) + (s * q.w + w * q.s);
        newS = s * q.s - u * q.u - v * q.v - w * q.w;

        // The components are overwritten before the exception below, so this quaternion is left
        // changed while its matrix and normFactor are not.
        u = X;
        v = Y;
        w = Z;
        s = newS;

        // normFactor is not updated here
        throw new UnsupportedOperationException("Not sure if this is ok.");

    }
}
