package beldetia.marvin.alignment.hit;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A (query, target fragment) pair.
 */
class FragmentPair {
    private final Fragment query;
    private final Fragment target;


    public FragmentPair(Fragment query, Fragment target) {
        this.query = query;
        this.target = target;
    }
    
    /**
     * {@linkplain Fragment} related indexes from the full {@linkplain Molecule} related hit map
     * @param map the hit map of the whole query molecule to the whole target molecule
     * @return pair indexes for the query and the target {@linkplain Fragment} respectively
     */
    int[][] toLocalIndexPairs(int[] map) {
        // Capacity is only a size hint; the result holds at most one pair per query atom.
        Collection<int[]> r = new ArrayList<int[]>(target.getAtomCount()); 
        // Position i of map is a whole query atom index and map[i] a whole target index, or -1
        // when unmapped.
        for (int i=0; i<map.length; i++) {
            int li = query.getLocalIndex(i);
            int lj = target.getLocalIndex(map[i]);
            // A pair is kept only when both ends fall inside this pair's fragments; e.g. map {5,
            // -1, 2} with query atoms 0 and 1 local yields one pair for atom 0 at most.
            if(li != -1 && lj != -1) {
                r.add(new int[] { li, lj });
            }
        }
        
        return r.toArray(new int[r.size()][]);
    }
        
    public Fragment getQuery() {
        return query;
    }
    
    public Fragment getTarget() {
        return target;
    }
}
