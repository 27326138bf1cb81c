package beldetia.marvin.alignment;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Removes atomic maps around atoms with changing chirality, based on the
 * fragments that are connected to those atoms.
 */
class NeighborDemapper {

    /**
     * Rows are indexed by toAlign atom index; each row lists that atom's neighbor indices, so a
     * row's length is the atom's degree.
     */
    private final int[][] adjacency; // the adjacency matrix of the toAlign molecule

    /**
     * Entry -1 means the atom is unmapped; demap() reads this array and never changes it.
     */
    private final int[] mask; // mask for of toAlign (atom indices of the toAlign molecule)

    private final int[] changingAtoms; //atom indices of the toAlign molecule which have inverting chirality

    private static Logger logger = Logger.getLogger(NeighborDemapper.class.getName());

    /**
     * Constructor.
     *
     * @param adjacency adjacency matrix of toAlign
     * @param toAlignMask atomic map
     * @param changingAtoms toAlign atoms with the chiral plane inverted
     */
    public NeighborDemapper(final int[][] adjacency, final int[] toAlignMask, final int[] changingAtoms) {
        this.adjacency = adjacency;
        this.mask = toAlignMask;
        this.changingAtoms = changingAtoms;
        // Adjacency and mask must both be indexed by toAlign atom index, so their lengths must
        // agree.
        Preconditions.checkArgument(adjacency.length == toAlignMask.length);
        for (int i = 0; i < changingAtoms.length; i++) {
            // Every changing atom must have 3 or 4 neighbors in the graph, whether or not they are
            // mapped.
            int neighborCount = adjacency[changingAtoms[i]].length;
            Preconditions.checkArgument(neighborCount == 3 || neighborCount == 4);
        }
    }

    /* Represents a graph fragment attached to a pseudo-root atom. */
    private static class NeighborFragment {

        private final int[] mask; // mask for the fragment
        private final int size; //how many members the fragment has
        List<Integer> neighbors; // a list of neighbor atom indices which are part of the fragment


        public NeighborFragment(final int[] mask, final List<Integer> neighbors) {
            this.mask = mask;
            // Size counts only the mapped members (entries above -1), not the length of the mask.
            int size = 0;
            for (int i : mask) {
                if (i > -1) {
                    size++;
                }
            }
            this.size = size;
            this.neighbors = neighbors;
        }

        // sets this atoms to -1 withing the passed map
        public void removeMeFrom(final int[] from) {
            for (int i = 0; i < mask.length; i++) {
                if(mask[i] > -1) {
                    from[i] = -1;
                }
            }
        }

        /**
         * A fragment touching the root through two or more neighbors closes a ring through the
         * root.
         */
        boolean isCyclic() {
            return neighbors.size() > 1;
        }
    }

    /*
     * Checks if the position at the specified index contains a valid (not -1) value.
     */
    private static boolean isValidAtPosition(final int[] index, final int position) {
        // Only -1 counts as unmapped here, while fragment sizes only count entries above -1.
        return index[position] != -1;
    }

    //returns the sum fragment sizes for fragments that are cyclic
    private static int getCyclicSize(final List<NeighborFragment> fragments) {
        int size = 0;
        for (NeighborFragment frag: fragments) {
            if(frag.isCyclic()){
                size += frag.size;
            }
        }
        return size;
    }

    //returns the sum fragment sizes for fragments that are acyclic
    private static int getAcyclicSize(final List<NeighborFragment> fragments) {
        int size = 0;
        for (NeighborFragment frag: fragments) {
            if(!frag.isCyclic()){
                size += frag.size;
            }
        }
        return size;
    }

    // removes any fragments which are forming a ring
    private static void removeCyclic(final List<NeighborFragment> fragments, final int[] from) {
        for (NeighborFragment frag: fragments) {
            if(frag.isCyclic()){
                frag.removeMeFrom(from);
            }
        }
    }

    // removes any fragments which are not forming a ring
    private static void removeACyclic(final List<NeighborFragment> fragments, final int[] from) {
        for (NeighborFragment frag: fragments) {
            if(!frag.isCyclic()){
                frag.removeMeFrom(from);
            }
        }
    }

    /*
     * Wraps the fragments that are connected to the specified pseudo-root
     * through at least one of its neighbors.
     */
    private List<NeighborFragment> createFragments(final List<int[]> fragments, final int pseudoRoot) {
        final List<NeighborFragment> result = new ArrayList<NeighborFragment>();

        for (int[] mask : fragments) {
            final List<Integer> neighbors = new ArrayList<Integer>();
            for (int neighbor : adjacency[pseudoRoot]) {
                if(isValidAtPosition(mask, neighbor)){
                    neighbors.add(neighbor);
                }
            }
            if (!neighbors.isEmpty()) {
                result.add(new NeighborFragment(mask, neighbors));
            }
        }
        return result;
    }

    /*
     * Compares two neighboring fragments based on their sizes. The fragment with
     * the smaller size is considered to be "less" than the one with the greater size.
     */
    private static class FragComparator implements Comparator<NeighborFragment> {

        /**
         * Ascending by size. Ties give 0, and Collections.sort is stable, so equal-sized fragments
         * keep the order they were found in.
         */
        @Override
        public int compare(final NeighborFragment o1, final NeighborFragment o2) {
            if (o1.size < o2.size) {
                return -1;
            }
            if (o1.size > o2.size) {
                return 1;
            }
            return 0;
        }

    }

    // counts how many neighbor atoms are valid in the MCS at the provided atom index number
    private int countValidNeighbors(final int atom) {
        // Reads the original mask, so atoms unmapped by earlier iterations of demap() still count
        // here.
        int neibCount = 0;
        for (int i : adjacency[atom]) {
            if (mask[i] != -1) {
                neibCount++;
            }
        }
        return neibCount;
    }

    /**
     * Takes the initial atomic permutation and returns a copy where the atomic maps
     * of certain fragments around the atoms with changing chirality are removed.
     * @return The modified atomic permutation.
     */
    public int[] demap() {
        if(logger.isLoggable(Level.FINE)){
            logger.log(Level.FINE, "Atoms with changing chirality (index according to the " +
                    "toAlign molecule):\n" + Arrays.toString(changingAtoms));
        }
        // used for sorting the fragments
        final FragComparator comp = new FragComparator();
        // Removals build up in this copy across all changing atoms. Fragments for later atoms are
        // found in it, so they already lack parts removed for earlier ones.
        final int[] demapped = mask.clone();

        for (int i = 0; i < changingAtoms.length; i++) {
            // The mapped check and the neighbor count use the original mask, not demapped.
            if(mask[changingAtoms[i]] != -1) {
                final int neibCount = countValidNeighbors(changingAtoms[i]);

                /*
                 * Only atoms with at least three valid neighbors (in terms of the MCS)
                 * are checked for ambiguity.
                 */
                if (neibCount >= 3) {
                    // The root is unmapped only while its fragments are found, so they come out
                    // split at it. It is restored right after.
                    demapped[changingAtoms[i]] = -1;
                    final List<int[]> fragList = new FindFrags(adjacency, demapped).getFragments();
                    final List<NeighborFragment> frags = createFragments(fragList, changingAtoms[i]);
                    demapped[changingAtoms[i]] = mask[changingAtoms[i]];
                    if(logger.isLoggable(Level.FINE)){
                        String debugMessage = "Fragment count for " + changingAtoms[i] + " is " +
                            frags.size() + "\n";
                        debugMessage += "MCS Neighbor count for " + changingAtoms[i] +
                        " is " + neibCount;
                        logger.log(Level.FINE, debugMessage);
                    }
                    // With fewer than two fragments no part of the map can be given up alone.
                    if (frags.size() < 2) {
                        continue;
                    }
                    // After sorting, first and second are the two smallest fragments.
                    Collections.sort(frags, comp);
                    final NeighborFragment first = frags.get(0);
                    final NeighborFragment second = frags.get(1);
                    if(neibCount == 4) {
                        // if all fragments are completely separated, then we can discard the smallest two
                        if (frags.size() == 4) {
                            first.removeMeFrom(demapped);
                            second.removeMeFrom(demapped);
                            /*
                             * With three fragments, the smaller of the cyclic and the
                             * acyclic groups is removed.
                             */
                        } else if (frags.size() == 3) {
                            // Ties between the cyclic and acyclic totals remove the acyclic
                            // fragments.
                            final int cyclicSize = getCyclicSize(frags);
                            final int acyclicSize = getAcyclicSize(frags);
                            if (cyclicSize < acyclicSize) {
                                removeCyclic(frags, demapped);
                            } else {
                               removeACyclic(frags, demapped);
                            }
                        } else if (frags.size() == 2) {
                            // Only when every fragment is cyclic, that is, no mapped atom lies in
                            // an acyclic fragment, is the smallest one removed.
                            if (getAcyclicSize(frags) == 0) {
                                first.removeMeFrom(demapped);
                            }
                        }
                    } else if (neibCount == 3) {
                        // With three mapped neighbors, the smallest fragment is removed however
                        // many fragments (two or three) there are.
                        first.removeMeFrom(demapped);
                    }
                }
            }
        }
        return demapped;
    }

}
