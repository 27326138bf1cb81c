/*
 * Lets callers read and store a van der Waals radius for a node.
 */
package beldetia.marvin.alignment;

interface VanDerWaalsInterface {
    
    double getVanDerWaalsRadius();
    
    void setVanDerWaalsRadius(double r);
}
