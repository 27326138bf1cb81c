/*
 * Adapts the ShortestPath interface to the search library's shortest-path class, built from either
 * a molecule or a precomputed distance matrix, and forwards each query with the same two ids.
 */
package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

/**
 * ShortestPath implementation using {@link com.beldetia.search.util.ShortestPath}.
 */
final class ShortestPathImpl implements ShortestPath {
    
    private final com.beldetia.search.util.ShortestPath delegate;
        
    public ShortestPathImpl(final Molecule mol) {
        delegate = new com.beldetia.search.util.ShortestPath(mol);
    }
    
    public ShortestPathImpl(final int[][] dist) {
        delegate = new com.beldetia.search.util.ShortestPath(dist);
    }

    @Override
    public int distanceOf(final int id1, final int id2) {
        // The delegate's result is unwrapped with get(), so a plain int is returned.
        return delegate.getDistance(id1, id2).get();
    }

    @Override
    public int[] pathBetween(final int id1, final int id2) {
        return delegate.getPath(id1, id2).get();
    }

    @Override
    public boolean areConnected(final int id1, final int id2) {
        return delegate.areConnected(id1, id2);
    }
}
