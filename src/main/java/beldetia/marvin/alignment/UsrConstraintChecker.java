/*
 * Checks proposed atom mappings against a constraint list, each of whose elements must implement
 * Mappable or the cast fails.
 */
package beldetia.marvin.alignment;

class UsrConstraintChecker {
    AssignedConstraintList constraints;

    public UsrConstraintChecker(AssignedConstraintList constraints) {
        this.constraints = constraints;
    }

    public void resetConstraints(){
        for (AssignedConstraint ac : (Iterable<AssignedConstraint>) constraints){
            ((Mappable)ac).reset();
        }
    }

    /**
     * Returns true at the first constraint that accepts atom a of molecule m, and false for an
     * empty list.
     */
    boolean checkMapping (int m, int a){
        for (AssignedConstraint ac : (Iterable<AssignedConstraint>) constraints){
            if (((Mappable)ac).checkMapping(m, a)){
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike checkMapping, this calls every constraint even after one has accepted the mapping,
     * and the result is true if any of them did.
     */
    boolean checkMappingWithCoords(int indexMol, double[] c, int a1) {
        boolean res = false;
        for (AssignedConstraint ac : (Iterable<AssignedConstraint>) constraints){
            if (((Mappable)ac).checkMappingWithCoords(indexMol, c, a1)){
                res = true;
            }
        }
        return res;
    }
}
