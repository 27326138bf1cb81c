package beldetia.marvin.alignment;

/**
 * Represents class for graph invariants creation
 */
interface GraphInvariants {

    /**
     * Compute the graph invariants
     *
     * @return array of graph invariants, one per atom
     */
    int[] getInvariants();

    /**
     * Computes partitions of atoms based on graph invariants
     *
     * @return array of arrays (indices which belongs together)
     */
    int[][] getPartition();


    /**
     * Gives the given atoms a new atom number, greater than every current one
     *
     * @param items atom indices
     * @return new GraphInvariants
     */
    GraphInvariants distinguish(Integer... items);
}
