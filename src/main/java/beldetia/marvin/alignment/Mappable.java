package beldetia.marvin.alignment;

/**
 * A user constraint that is bound to atoms while mappings are tried.
 */
interface Mappable {

    /**
     * True when the constraint accepts atom a of molecule m.
     */
    boolean checkMapping(int m, int a);

    /**
     * Offers the coordinates of atom a of molecule indexMol to the constraint.
     *
     * @return true when the constraint took them
     */
    boolean checkMappingWithCoords(int indexMol, double[] c, int a);

    /**
     * Forgets every binding made by the two calls above.
     */
    void reset();
}
