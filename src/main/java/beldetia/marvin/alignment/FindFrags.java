/*
 * Splits the mapped atoms (mapping[i] != −1) into connected components of the adjacency graph
 * using breadth-first search. Each component is stored as a full-length array holding the mapping
 * only for its own atoms, with −1 elsewhere. build runs once, on first use by any accessor, and
 * its result is cached. getLargestMapping wraps the component with the most mapped atoms as an
 * MCS.Mapping.
 */
package beldetia.marvin.alignment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

class FindFrags {
    final int[][] adjacency;
    /**
     * −1 marks an unmapped atom. Such atoms are never seeds, never entered and never part of a
     * fragment.
     */
    final int[] mapping;
    private final List<int[]> fragments = new ArrayList<>();
    private final BitSet visited = new BitSet();
    private final Queue<Integer> queue;
    private boolean built = false;

    public FindFrags(final int[][] adjacency, final int[] mapping) {
        this.adjacency = adjacency;
        this.mapping = mapping;
        // Checked only when assertions are enabled.
        assert adjacency.length == mapping.length;
        queue = new LinkedList<Integer>();
    }

    private void build() {
        if(built){
            return;
        }
        built = true;
        int[] frag = null;
        for (int i = 0; i < mapping.length; i++) {
            // Each unvisited mapped atom starts a new component, and frag then points to it for
            // the search below. The while loop runs on every pass but does nothing unless a seed
            // was just offered.
            if (!visited.get(i) && mapping[i] != -1) {
                visited.set(i, true);
                fragments.add(frag = createEmptyMapping());
                assert queue.isEmpty();
                queue.offer(i);
            }
            while (!queue.isEmpty()) {
                final int qi = queue.poll();
                // Copies the mapping value only for atoms the search reaches.
                frag[qi] = mapping[qi];
                for (int j = 0; j < adjacency[qi].length; j++) {
                    final int n = adjacency[qi][j];
                    // Unmapped neighbours block the search. For chain 0–1–2 with mapping [5,−1,7],
                    // this gives two fragments, [5,−1,−1] and [−1,−1,7].
                    if (!visited.get(n) && mapping[n] != -1) {
                        visited.set(n, true);
                        queue.offer(n);
                    }
                }
            }
        }
    }

    int countFragments() {
        build();
        return fragments.size();
    }

    List<int[]> getFragments() {
        build();
        // Returns the internal list, so changes made by the caller are seen by later calls.
        return fragments;
    }

    /**
     * Counts non −1 entries in each fragment, and a tie keeps the earlier one. With no fragments,
     * the count stays −1 and the array is all −1.
     */
    MCS.Mapping getLargestMapping() {
        build();
        int n = -1;
        int[] ret = createEmptyMapping();
        for (int[] m : fragments) {
            int N = 0;
            for (int i = 0; i < m.length; ++i) {
                if (m[i] != -1) {
                    ++N;
                }
            }
            if (N > n) {
                n = N;
                ret = m;
            }
        }
        assert (ret != null);
        return new MCS.Mapping(n, ret);
    }

    private int[] createEmptyMapping() {
        final int[] ret = new int[mapping.length];
        Arrays.fill(ret, -1);
        return ret;
    }
}
