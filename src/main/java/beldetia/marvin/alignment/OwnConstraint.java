/*
 * Base for constraints holding two atom indices and their coordinate arrays, with -1 marking an
 * unset index. setFirst and setSecond each fill one side, and clearAtoms undoes both. toString
 * prints the indices one-based, second index first.
 */
package beldetia.marvin.alignment;

abstract class OwnConstraint extends MolecularConstraint {

    int index1, index2;
    double[] firstCoords, secondCoords;

    public OwnConstraint() {
        super();
        index1 = index2 = -1;
    }

    public int getIndex2() {
        return index2;
    }

    public int getIndex1() {
        return index1;
    }

    public void setFirst(double[] crd, int ind) {
        firstCoords = crd;
        index1 = ind;
    }

    public void setSecond(double[] crd, int ind) {
        secondCoords = crd;
        index2 = ind;
    }

    @Override
    public String toString() {
        return "Constraint between atoms: " + (index2 + 1) + " " + (index1 + 1) + "\t" + super.toString();
    }

    public void clearAtoms() {
        index1 = index2 = -1;
        secondCoords = firstCoords = null;
    }
}
