/*
 * Contract for a 3D element function: centre, value at a point, total integral and an expanded
 * copy.
 */
package beldetia.marvin.alignment;

import java.io.Serializable;

interface ElementFn extends Serializable{
    public double[] getCrd();
    public double integral();
    public double getValue(double point[]);
    public void toggleBig(boolean big);
    public ElementFn expand();
}
