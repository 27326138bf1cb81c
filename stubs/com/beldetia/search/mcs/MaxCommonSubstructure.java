// Stand-in for outside code that can't be had: maximum common substructure search between two
// molecules. A branch and bound search that grows a connected, induced common substructure atom
// by atom from every seed pair (each query atom is either mapped to a consistent target atom or
// left out), bounded by per-element counts of what is still reachable. Rings come from CDK's
// relevant cycles, aromaticity from the molecule model's CDK-based perception.
package com.beldetia.search.mcs;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.openscience.cdk.graph.MinimumCycleBasis;
import org.openscience.cdk.graph.RelevantCycles;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Finds the largest common substructures of a query and a target. Hydrogens and lone pairs
 * (atomic number 130) take no part. Results come largest first; all mappings of the largest size
 * found are reported (up to a limit), in query atom indices mapped to target atom indices. The
 * search stops after a time limit with the best mappings found by then.
 */
public final class MaxCommonSubstructure {
    private static final long TIME_LIMIT_NANOS = 5_000_000_000L;
    private static final int MAX_MAPPINGS = 1000;
    private static final int LONE_PAIR_ATNO = 130;
    private static final int RING = 8;

    private final McsSearchOptions options;
    private Molecule query, target;
    private List<McsSearchResult> results;
    private int next;

    private MaxCommonSubstructure(McsSearchOptions options) {
        this.options = options;
    }

    public static MaxCommonSubstructure newInstance(McsSearchOptions options) {
        return new MaxCommonSubstructure(options);
    }

    public void setQuery(Molecule query) {
        this.query = query;
        results = null;
    }

    public void setTarget(Molecule target) {
        this.target = target;
        results = null;
    }

    public boolean hasNextResult() {
        search();
        return next < results.size();
    }

    public McsSearchResult nextResult() {
        if (!hasNextResult()) {
            throw new NoSuchElementException();
        }
        return results.get(next++);
    }

    // ---------------------------------------------------------------- set-up

    /** One molecule's graph as the search sees it. */
    private static final class Graph {
        final int n;
        final boolean[] used;
        final MolAtom[] atoms;
        /** Bond code per atom pair: 0 none, else the bond type (4 aromatic) plus RING for ring bonds. */
        final int[][] bond;
        final int[][] nbrs;
        final List<int[]> rings = new ArrayList<>();
        int usedCount;

        Graph(Molecule mol) {
            n = mol.getAtomCount();
            used = new boolean[n];
            atoms = new MolAtom[n];
            for (int i = 0; i < n; i++) {
                atoms[i] = mol.getAtom(i);
                int z = atoms[i].getAtno();
                used[i] = z != 1 && z != LONE_PAIR_ATNO;
                usedCount += used[i] ? 1 : 0;
            }
            bond = new int[n][n];
            boolean[] aromatic = perceivedAromatic(mol);
            List<List<Integer>> adj = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                adj.add(new ArrayList<>());
            }
            for (int b = 0; b < mol.getBondCount(); b++) {
                MolBond mb = mol.getBond(b);
                int i = mol.indexOf(mb.getAtom1()), j = mol.indexOf(mb.getAtom2());
                if (i < 0 || j < 0 || !used[i] || !used[j]) {
                    continue;
                }
                int type = aromatic[b] ? MolBond.AROMATIC : Math.max(MolBond.SINGLE, Math.min(MolBond.AROMATIC, mb.getType()));
                bond[i][j] = type;
                bond[j][i] = type;
                adj.get(i).add(j);
                adj.get(j).add(i);
            }
            nbrs = new int[n][];
            for (int i = 0; i < n; i++) {
                nbrs[i] = adj.get(i).stream().mapToInt(Integer::intValue).toArray();
            }
            int[][] paths;
            try {
                paths = new RelevantCycles(nbrs).paths();
            } catch (RuntimeException ex) {
                paths = new MinimumCycleBasis(nbrs).paths();
            }
            for (int[] p : paths) {
                int[] ring = Arrays.copyOf(p, p.length - 1);
                rings.add(ring);
                for (int k = 0; k < ring.length; k++) {
                    int a = ring[k], c = ring[(k + 1) % ring.length];
                    bond[a][c] |= RING;
                    bond[c][a] |= RING;
                }
            }
        }

        private static boolean[] perceivedAromatic(Molecule mol) {
            boolean[] arom = new boolean[mol.getBondCount()];
            for (int b = 0; b < arom.length; b++) {
                arom[b] = mol.getBond(b).getType() == MolBond.AROMATIC;
            }
            try {
                Molecule copy = mol.cloneMolecule();
                copy.aromatize(1);
                for (int b = 0; b < arom.length; b++) {
                    arom[b] |= copy.getBond(b).getType() == MolBond.AROMATIC;
                }
            } catch (RuntimeException ex) {
                // perception failed: the given bond types are used
            }
            return arom;
        }
    }

    private void search() {
        if (results != null) {
            return;
        }
        if (query == null || target == null) {
            throw new IllegalStateException("query and target must be set");
        }
        next = 0;
        Graph q = new Graph(query), t = new Graph(target);
        int[] none = new int[q.n];
        Arrays.fill(none, -1);
        List<int[]> found = new Search(q, t, none).run();
        if (!options.connectedMode) {
            List<int[]> extended = new ArrayList<>();
            for (int[] m : found.subList(0, Math.min(20, found.size()))) {
                extended.add(addFragments(q, t, m));
            }
            found = extended;
        }
        List<int[]> kept = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (int[] m : found) {
            if (count(m) >= Math.max(1, options.minFragmentSize) && seen.add(Arrays.toString(m))) {
                kept.add(m);
            }
        }
        kept.sort(Comparator.comparingInt(m -> -count(m)));
        results = new ArrayList<>();
        for (int[] m : kept) {
            int k = count(m);
            results.add(new McsSearchResult(m, 1 - (double) k / (q.usedCount + t.usedCount - k)));
        }
    }

    /** Adds further common pieces, largest first, to a mapping (disconnected mode). */
    private int[] addFragments(Graph q, Graph t, int[] mapping) {
        int[] m = mapping;
        while (true) {
            List<int[]> more = new Search(q, t, m).run();
            if (more.isEmpty() || count(more.get(0)) - count(m) < Math.max(1, options.minFragmentSize)) {
                return m;
            }
            m = more.get(0);
        }
    }

    /** The mapping as reported: partly mapped rings dropped (KEEP_RINGS), one piece (connected mode). */
    private int[] finish(Graph q, Graph t, int[] m) {
        if (options.ringHandlingMode == RingHandlingMode.KEEP_RINGS) {
            trimPartialRings(q, t, m);
        }
        if (options.connectedMode) {
            keepLargestPiece(q, m);
        }
        return m;
    }

    private static int count(int[] m) {
        int k = 0;
        for (int x : m) {
            k += x >= 0 ? 1 : 0;
        }
        return k;
    }

    /** Unmaps ring atoms none of whose rings is mapped whole, on either side, until none is left. */
    private static void trimPartialRings(Graph q, Graph t, int[] m) {
        boolean changed = true;
        while (changed) {
            changed = false;
            int[] inverse = new int[t.n];
            Arrays.fill(inverse, -1);
            for (int i = 0; i < m.length; i++) {
                if (m[i] >= 0) {
                    inverse[m[i]] = i;
                }
            }
            boolean[] qDrop = partial(q, m), tDrop = partial(t, inverse);
            for (int i = 0; i < m.length; i++) {
                if (m[i] >= 0 && (qDrop[i] || tDrop[m[i]])) {
                    m[i] = -1;
                    changed = true;
                }
            }
        }
    }

    /** Mapped atoms that are on rings but on no ring mapped whole. */
    private static boolean[] partial(Graph g, int[] m) {
        boolean[] onRing = new boolean[g.n], whole = new boolean[g.n];
        for (int[] ring : g.rings) {
            boolean all = true;
            for (int a : ring) {
                onRing[a] = true;
                all &= m[a] >= 0;
            }
            if (all) {
                for (int a : ring) {
                    whole[a] = true;
                }
            }
        }
        boolean[] drop = new boolean[g.n];
        for (int a = 0; a < g.n; a++) {
            drop[a] = m[a] >= 0 && onRing[a] && !whole[a];
        }
        return drop;
    }

    /** Keeps only the largest connected piece (in the query) of a mapping. */
    private static void keepLargestPiece(Graph q, int[] m) {
        int[] piece = new int[q.n];
        Arrays.fill(piece, -1);
        int bestPiece = -1, bestSize = 0, pieces = 0;
        for (int s = 0; s < q.n; s++) {
            if (m[s] < 0 || piece[s] >= 0) {
                continue;
            }
            int size = 0;
            List<Integer> stack = new ArrayList<>();
            stack.add(s);
            piece[s] = pieces;
            while (!stack.isEmpty()) {
                int a = stack.remove(stack.size() - 1);
                size++;
                for (int b : q.nbrs[a]) {
                    if (m[b] >= 0 && piece[b] < 0) {
                        piece[b] = pieces;
                        stack.add(b);
                    }
                }
            }
            if (size > bestSize) {
                bestSize = size;
                bestPiece = pieces;
            }
            pieces++;
        }
        for (int a = 0; a < q.n; a++) {
            if (m[a] >= 0 && piece[a] != bestPiece) {
                m[a] = -1;
            }
        }
    }

    // ---------------------------------------------------------------- the search

    /** Grows one connected common piece on top of a fixed mapping; keeps the largest ones. */
    private final class Search {
        private final Graph q, t;
        private final int[] map;
        private final boolean[] tUsed, off;
        private final int[] mapped;
        private int mappedCount;
        private final int[] piece;
        private int pieceSize;
        private final int[] qLabel, tLabel;
        private final int labels;
        private final boolean[][] compatible;
        private final int fixedCount;
        private int best;
        private final List<int[]> found = new ArrayList<>();
        private final Set<String> foundKeys = new HashSet<>();
        private final long deadline = System.nanoTime() + TIME_LIMIT_NANOS;
        private long nodes;
        private boolean timeUp;

        Search(Graph q, Graph t, int[] fixed) {
            this.q = q;
            this.t = t;
            map = fixed.clone();
            tUsed = new boolean[t.n];
            off = new boolean[q.n];
            mapped = new int[q.n];
            piece = new int[q.n];
            for (int i = 0; i < q.n; i++) {
                off[i] = !q.used[i] || map[i] >= 0;
                if (map[i] >= 0) {
                    tUsed[map[i]] = true;
                    mapped[mappedCount++] = i;
                }
            }
            fixedCount = mappedCount;
            Map<Integer, Integer> ids = new HashMap<>();
            qLabel = new int[q.n];
            tLabel = new int[t.n];
            for (int i = 0; i < q.n; i++) {
                qLabel[i] = ids.computeIfAbsent(label(q.atoms[i]), k -> ids.size());
            }
            for (int j = 0; j < t.n; j++) {
                tLabel[j] = ids.computeIfAbsent(label(t.atoms[j]), k -> ids.size());
            }
            labels = ids.size();
            compatible = new boolean[q.n][t.n];
            for (int i = 0; i < q.n; i++) {
                for (int j = 0; j < t.n; j++) {
                    compatible[i][j] = q.used[i] && t.used[j] && atomsMatch(q.atoms[i], t.atoms[j]);
                }
            }
        }

        private int label(MolAtom a) {
            return options.atomTypeMatching ? a.getAtno() : 0;
        }

        private boolean atomsMatch(MolAtom a, MolAtom b) {
            return (!options.atomTypeMatching || a.getAtno() == b.getAtno())
                    && (!options.chargeMatching || a.getCharge() == b.getCharge())
                    && (!options.isotopeMatching || a.getMassno() == b.getMassno())
                    && (!options.radicalMatching || a.getRadical() == b.getRadical())
                    && (!options.atomMapMatching || a.getAtomMap() == 0 || b.getAtomMap() == 0
                        || a.getAtomMap() == b.getAtomMap());
        }

        private boolean bondsMatch(int bq, int bt) {
            if ((bq == 0) != (bt == 0)) {
                return false;
            }
            if (bq == 0) {
                return true;
            }
            if (options.ringHandlingMode == RingHandlingMode.KEEP_RINGS && (bq & RING) != (bt & RING)) {
                return false;
            }
            if (!options.bondTypeMatching) {
                return true;
            }
            int a = bq & 7, b = bt & 7;
            return a == b || (!options.orderSensitive && (a == MolBond.AROMATIC || b == MolBond.AROMATIC)
                    && a != MolBond.TRIPLE && b != MolBond.TRIPLE);
        }

        /** Whether query atom i may map to target atom j, given every pair mapped so far (induced substructure). */
        private boolean consistent(int i, int j) {
            if (tUsed[j] || !compatible[i][j]) {
                return false;
            }
            for (int k = 0; k < mappedCount; k++) {
                int a = mapped[k];
                if (!bondsMatch(q.bond[i][a], t.bond[j][map[a]])) {
                    return false;
                }
            }
            return true;
        }

        private void assign(int i, int j) {
            map[i] = j;
            tUsed[j] = true;
            mapped[mappedCount++] = i;
            piece[pieceSize++] = i;
        }

        private void unassign(int i) {
            tUsed[map[i]] = false;
            map[i] = -1;
            mappedCount--;
            pieceSize--;
        }

        List<int[]> run() {
            Integer[] seeds = new Integer[q.n];
            int[] choices = new int[q.n];
            for (int i = 0; i < q.n; i++) {
                seeds[i] = i;
                for (int j = 0; j < t.n; j++) {
                    choices[i] += compatible[i][j] ? 1 : 0;
                }
            }
            Arrays.sort(seeds, Comparator.<Integer>comparingInt(i -> choices[i]).thenComparingInt(i -> -q.nbrs[i].length));
            for (int i : seeds) {
                if (off[i] || timeUp) {
                    continue;
                }
                for (int j = 0; j < t.n && !timeUp; j++) {
                    if (consistent(i, j)) {
                        assign(i, j);
                        grow();
                        unassign(i);
                    }
                }
                // every piece holding this atom has been seen
                off[i] = true;
            }
            return found;
        }

        private void grow() {
            if ((++nodes & 1023) == 0 && System.nanoTime() > deadline) {
                timeUp = true;
            }
            if (timeUp) {
                return;
            }
            int bound = fixedCount + pieceSize + bound();
            if (bound < best || (bound == best && found.size() >= MAX_MAPPINGS)) {
                return;
            }
            // the frontier atom with the fewest candidates is decided next
            int pick = -1;
            List<Integer> pickCandidates = null;
            for (int p = 0; p < pieceSize; p++) {
                for (int i : q.nbrs[piece[p]]) {
                    if (off[i] || map[i] >= 0 || (pickCandidates != null && pickCandidates.isEmpty())) {
                        continue;
                    }
                    List<Integer> c = candidates(i);
                    if (pickCandidates == null || c.size() < pickCandidates.size()) {
                        pick = i;
                        pickCandidates = c;
                    }
                }
            }
            if (pick < 0) {
                record();
                return;
            }
            for (int j : pickCandidates) {
                assign(pick, j);
                grow();
                unassign(pick);
            }
            off[pick] = true;
            grow();
            off[pick] = false;
        }

        /** Target atoms a frontier atom can take: unused neighbours of a mapped neighbour's image. */
        private List<Integer> candidates(int i) {
            List<Integer> c = new ArrayList<>();
            for (int a : q.nbrs[i]) {
                if (map[a] >= 0) {
                    for (int j : t.nbrs[map[a]]) {
                        if (consistent(i, j)) {
                            c.add(j);
                        }
                    }
                    return c;
                }
            }
            return c;
        }

        /** Per-label counts of undecided atoms reachable from the piece, matched up on both sides. */
        private int bound() {
            int[] qc = new int[labels], tc = new int[labels];
            boolean[] qSeen = new boolean[q.n], tSeen = new boolean[t.n];
            List<Integer> stack = new ArrayList<>();
            for (int p = 0; p < pieceSize; p++) {
                stack.add(piece[p]);
                qSeen[piece[p]] = true;
            }
            while (!stack.isEmpty()) {
                int a = stack.remove(stack.size() - 1);
                for (int b : q.nbrs[a]) {
                    if (!qSeen[b] && !off[b] && map[b] < 0) {
                        qSeen[b] = true;
                        qc[qLabel[b]]++;
                        stack.add(b);
                    }
                }
            }
            for (int p = 0; p < pieceSize; p++) {
                stack.add(map[piece[p]]);
                tSeen[map[piece[p]]] = true;
            }
            while (!stack.isEmpty()) {
                int a = stack.remove(stack.size() - 1);
                for (int b : t.nbrs[a]) {
                    if (!tSeen[b] && !tUsed[b]) {
                        tSeen[b] = true;
                        tc[tLabel[b]]++;
                        stack.add(b);
                    }
                }
            }
            int sum = 0;
            for (int l = 0; l < labels; l++) {
                sum += Math.min(qc[l], tc[l]);
            }
            return sum;
        }

        /** Keeps the finished mapping of a leaf when it is among the largest. */
        private void record() {
            int[] m = finish(q, t, map.clone());
            int score = count(m);
            if (score > best) {
                best = score;
                found.clear();
                foundKeys.clear();
            }
            if (score == best && found.size() < MAX_MAPPINGS && foundKeys.add(Arrays.toString(m))) {
                found.add(m);
            }
        }
    }
}
