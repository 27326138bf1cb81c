// Stand-in for outside code that can't be had: atom pair to bond index lookup of the molecule
// model.
package beldetia.core.util;

import java.util.HashMap;
import java.util.Map;

/** Bond index by the indices of its two atoms, built from a molecule's bond list. */
public class BondTable {
    private final Map<Long, Integer> index = new HashMap<>();

    /** @param ends per bond the indices of its two atoms */
    public BondTable(int[][] ends) {
        for (int b = 0; b < ends.length; b++) {
            index.putIfAbsent(key(ends[b][0], ends[b][1]), b);
        }
    }

    private static long key(int i, int j) {
        int lo = Math.min(i, j), hi = Math.max(i, j);
        return ((long) lo << 32) | (hi & 0xffffffffL);
    }

    /** Index of the bond between atoms i and j, -1 when they are not bonded. */
    public int getBondIndex(int i, int j) {
        Integer b = index.get(key(i, j));
        return b == null ? -1 : b;
    }
}
