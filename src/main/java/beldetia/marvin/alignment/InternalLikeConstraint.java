/*
 * Base for constraints between two atom indices, with -1 marking an index not yet assigned. Once
 * both indices are set, the constraint counts as complete and as satisfied. reset clears both
 * indices and both coordinate arrays.
 */
package beldetia.marvin.alignment;

abstract class InternalLikeConstraint extends AssignedConstraint {

    int index2;
    int index1;

    public InternalLikeConstraint(int t) {
        super(t);
        index2 = -1;
        index1 = -1;
    }

    public int getIndex1() {
        return index1;
    }

    public int getIndex2() {
        return index2;
    }

    public boolean isComplete() {
        return index1 != -1 && index2 != -1;
    }

    public void reset() {
        index2 = index1 = -1;
        secondCoords = firstCoords = null;
    }

    @Override
    public boolean isSatisfied() {
        return index1 != -1 && index2 != -1;
    }

    @Override
    public String toString() {
        // Indices are printed one-based, so index 0 shows as 1.
        int correction = 1;
        return "Constraint between atoms: " + (index1 + correction) + " " + (index2 + correction) + "\t" + super.toString() + " Disabled:" + assigned;
    }
}
