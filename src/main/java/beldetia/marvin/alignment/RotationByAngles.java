/*
 * Contract for setting rotation angles about X, Y and Z and rotating coordinate arrays.
 */
package beldetia.marvin.alignment;

interface RotationByAngles {

    public void setEulerXYZ(double ax, double ay, double az);

    public double[] rotate(double[] crd);
}
