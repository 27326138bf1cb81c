// Stand-in for outside code that can't be had: topological distances of a molecule, handed on
// to the breadth-first search of com.beldetia.search.util.ShortestPath.
package beldetia.util;

import beldetia.struc.Molecule;

/** Bond-count distances between the atoms of the last calculated molecule. */
public class ShortestPath {
    private com.beldetia.search.util.ShortestPath paths;

    public ShortestPath() {
    }

    public void calculate(Molecule mol) {
        paths = new com.beldetia.search.util.ShortestPath(mol);
    }

    /** Number of bonds between atoms i and j; Integer.MAX_VALUE when they are not connected. */
    public int minDist(int i, int j) {
        return paths.getDistance(i, j).orElse(Integer.MAX_VALUE);
    }
}
