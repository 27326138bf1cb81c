// Stand-in for outside code that can't be had: one common substructure found by the search.
package com.beldetia.search.mcs;

/** A common substructure as an atom mapping from the query to the target. */
public final class McsSearchResult {
    private final int[] mapping;
    private final double dissimilarity;

    McsSearchResult(int[] mapping, double dissimilarity) {
        this.mapping = mapping;
        this.dissimilarity = dissimilarity;
    }

    /** For each query atom the index of its target atom, or -1 (a shared array: do not change it). */
    public int[] getAtomMapping() {
        return mapping;
    }

    /**
     * 1 - Tanimoto of the common substructure: 1 - k / (nq + nt - k) with k the mapped atoms and
     * nq, nt the atoms taking part in the search (hydrogens and lone pairs do not).
     */
    public double getDissimilarity() {
        return dissimilarity;
    }
}
