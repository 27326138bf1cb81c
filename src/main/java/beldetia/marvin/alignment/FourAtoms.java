package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

import java.util.BitSet;

/**
 * Finds four atoms of a molecule, which is located far away each other.
 *
 */
class FourAtoms {
    private int[] selectedAtoms;
    private BitSet atomsOnPaths;
    private ShortestPath shortestPath;
    private int[] path;

    /**
     * The default constructor.
     * If the paramters contains only 1 atom, then the first atom is selected.
     * @param m this molecule must contain only one structure.
     * @throws IllegalArgumentException if the param's atoms count is 0.
     */
    FourAtoms(Molecule m) {
        // With a single atom no shortest-path data is built, and the only selection is atom 0.
        if (m.getAtomCount() == 0) {
            throw new IllegalArgumentException("Molecule contains no atoms");
        } else if (m.getAtomCount() == 1) {
            selectedAtoms = new int[1];
            selectedAtoms[0] = 0;
            return;
        }
        shortestPath = new ShortestPathImpl(m);
        int maxDistance = -1;
        int[] selected = new int[4];
        int nextSelected = 0;
        path = new int[m.getAtomCount()];
        // distances[at1][at2] contains the distance between at1 and at2 atoms
        int[][] distances = new int[m.getAtomCount()][m.getAtomCount()];
        // the absolute maximum in distances matrix
        for (int i = 0; i < distances.length - 1; i++) {
            for (int j = i + 1; j < distances.length; j++) {
                distances[i][j] = shortestPath.distanceOf(i, j);
                distances[j][i] = distances[i][j];

                // Starts from the two atoms with the greatest bond distance; the first such pair
                // found wins.
                if (maxDistance == -1 || distances[i][j] > maxDistance) {
                    maxDistance = distances[i][j];
                    selected[0] = i;
                    selected[1] = j;
                    nextSelected = 2;
                }
            }
        }
        atomsOnPaths = new BitSet(m.getAtomCount());
        addPathAtoms(selected[0], selected[1]);
        int targetDistance = -1;
        int candidateDistance = -1;
        do {
            candidateDistance = -1;
            int candidate = -1;
            // Each new atom is the one whose distance to the nearest atom already on a path is
            // greatest.
            for (int i = 0; i < m.getAtomCount(); i++) {
                if (!atomsOnPaths.get(i)) {
                    targetDistance = -1;
                    for (int j = 0; j < m.getAtomCount(); j++) {
                        if (atomsOnPaths.get(j)) {
                            if (targetDistance == -1 || distances[i][j] < targetDistance) {
                                targetDistance = distances[i][j];
                            }
                        }
                    }
                    assert targetDistance > -1;
                    // do NOT use these atoms, which have 
                    // distances from the shortestpath = 1
                    if (targetDistance > 1) {
                        if (candidateDistance == -1 || (candidateDistance < targetDistance)) {
                            candidateDistance = targetDistance;
                            candidate = i;
                        }
                    }
                }
            }

            if (candidateDistance != -1) {
                // Every chosen atom is joined to the candidate by a shortest path, which adds
                // atoms to the covered set.
                for (int i = 0; i < nextSelected; i++) {
                    addPathAtoms(selected[i], candidate);
                }
                selected[nextSelected++] = candidate;
            }

        } while (candidateDistance != -1 && nextSelected < 4);

        selectedAtoms = new int[nextSelected];
        System.arraycopy(selected, 0, selectedAtoms, 0, nextSelected);
    }

    private void addPathAtoms(int atom1, int atom2) {
        path = shortestPath.pathBetween(atom1, atom2);
        for (int pathAtom : path) {
            atomsOnPaths.set(pathAtom, true);
        }
    }

    /** 
     * Returns the selected atoms.
     * @return the selected atoms.
     * @see #FourAtoms(beldetia.struc.Molecule) 
     */
    public int[] getSelected() {
        return selectedAtoms;
    }
}
