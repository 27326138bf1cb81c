// Stand-in for outside code that can't be had: topological distances and shortest paths of a
// molecular graph by breadth-first search.
package com.beldetia.search.util;

import beldetia.struc.Molecule;

import java.util.Arrays;
import java.util.Optional;

/** Bond-count distances; a source's search runs on first use and is kept. */
public class ShortestPath {
    private final int[][] nb;
    private final int[][] dist, prev;

    public ShortestPath(Molecule mol) {
        this(mol.getCtab());
    }

    /** @param ctab neighbour atom indices per atom */
    public ShortestPath(int[][] ctab) {
        this.nb = ctab;
        this.dist = new int[ctab.length][];
        this.prev = new int[ctab.length][];
    }

    private void search(int s) {
        if (dist[s] != null) {
            return;
        }
        int n = nb.length;
        int[] d = new int[n], p = new int[n], queue = new int[n];
        Arrays.fill(d, -1);
        Arrays.fill(p, -1);
        d[s] = 0;
        int head = 0, tail = 0;
        queue[tail++] = s;
        while (head < tail) {
            int a = queue[head++];
            for (int b : nb[a]) {
                if (d[b] < 0) {
                    d[b] = d[a] + 1;
                    p[b] = a;
                    queue[tail++] = b;
                }
            }
        }
        dist[s] = d;
        prev[s] = p;
    }

    /** Number of bonds on a shortest path, empty when the atoms are not connected. */
    public Optional<Integer> getDistance(int i, int j) {
        search(i);
        return dist[i][j] < 0 ? Optional.empty() : Optional.of(dist[i][j]);
    }

    /** Atom indices of a shortest path from i to j (both included), empty when not connected. */
    public Optional<int[]> getPath(int i, int j) {
        search(i);
        int d = dist[i][j];
        if (d < 0) {
            return Optional.empty();
        }
        int[] path = new int[d + 1];
        for (int k = d, a = j; k >= 0; k--, a = prev[i][a]) {
            path[k] = a;
        }
        return Optional.of(path);
    }

    public boolean areConnected(int i, int j) {
        search(i);
        return dist[i][j] >= 0;
    }
}
