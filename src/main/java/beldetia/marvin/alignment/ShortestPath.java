package beldetia.marvin.alignment;

/**
 * Topological distances and paths between atoms of a molecule.
 */
interface ShortestPath {

    /**
     * Number of bonds on the shortest path between the two atoms.
     */
    int distanceOf(int id1, int id2);

    /**
     * Atom indices along the shortest path from id1 to id2.
     */
    int[] pathBetween(int id1, int id2);

    boolean areConnected(int id1, int id2);
}
