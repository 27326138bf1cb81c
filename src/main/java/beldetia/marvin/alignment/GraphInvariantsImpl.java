package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Create graph invariant
 */
class GraphInvariantsImpl implements GraphInvariants {

    private int[][] partition = null;
    private int[] invariants = null;
    private final Molecule molecule;
    private final int[] atomNumbers;

    /**
     * Constructor, which works on a copy of the molecule; given atom numbers replace those of the copy
     *
     * @param molecule molecule
     * @param atomNumbers atom numbers to use, or null to keep the molecule's own
     */
    public GraphInvariantsImpl(Molecule molecule, int[] atomNumbers) {
        // Works on a clone so that overriding atom numbers never touches the caller's molecule.
        this.molecule = molecule.cloneMolecule();

        if (atomNumbers == null) {
            this.atomNumbers = new int[molecule.getAtomCount()];
            for (int i = 0; i < this.atomNumbers.length; i++) {
                this.atomNumbers[i] = molecule.getAtom(i).getAtno();
            }
            return;
        }

        // Copied so later changes to the caller's array cannot alter this instance; only the first
        // atomNumbers.length atoms are renumbered, the others keep their own number.
        for (int i = 0; i < atomNumbers.length; i++) {
            this.molecule.getAtom(i).setAtno(atomNumbers[i]);
        }
        this.atomNumbers = new int[molecule.getAtomCount()];
        for (int i = 0; i < this.atomNumbers.length; i++) {
            this.atomNumbers[i] = this.molecule.getAtom(i).getAtno();
        }
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public GraphInvariants distinguish(Integer... items) {

        // maximum atom number
        int maxAtomNumber = -1;
        for(int i=0;i<atomNumbers.length;i++) {
            if (maxAtomNumber < atomNumbers[i]) {
                maxAtomNumber = atomNumbers[i];
            }
        }

        // One above the current maximum, so the chosen atoms get a number no other atom has; e.g.
        // numbers {6,6,8} give 9.
        maxAtomNumber++;
        int[] newAtomNumbers = atomNumbers.clone();
        for (Integer v : items) {
            // set new atom number
            newAtomNumbers[v] =  maxAtomNumber;
        }

        // Returns a new instance and leaves this one unchanged; each item must be a valid atom
        // index.
        return new GraphInvariantsImpl(molecule, newAtomNumbers);
    }

    @Override
    public int[] getInvariants() {
        // Computed lazily once and cached; callers share the returned array.
        if (invariants == null) {
            invariants = new int[molecule.getAtomCount()];
            molecule.getGrinv(invariants);
        }
        return invariants;
    }

    /**
     * Create partition
     *
     * @param grinv graph invariants
     */
    static int[][] computePartition(int[] grinv) {
        // Groups atom indices by equal invariant value; e.g. {5,3,5} gives the groups {0,2} and
        // {1}.
        Map<Integer, HashSet<Integer>> groups =
                new HashMap<Integer, HashSet<Integer>>();
        for (int i = 0; i < grinv.length; i++) {
            HashSet<Integer> s = groups.get(grinv[i]);
            if (s == null) {
                s = new HashSet<Integer>();
                groups.put(grinv[i], s);
            }

            s.add(i);
        }

        // Group order follows HashMap iteration, and index order inside a group follows HashSet
        // iteration, so neither is sorted.
        int[][] ret = new int[groups.entrySet().size()][];
        int i = 0;
        for (Map.Entry<Integer, HashSet<Integer>> e : groups.entrySet()) {
            int j = 0;
            ret[i] = new int[e.getValue().size()];
            for (Integer v : e.getValue()) {
                ret[i][j++] = v;
            }
            i++;
        }

        return ret;
    }

    Molecule toMolecule() {
        return Util.reType(molecule, getInvariants());
    }
    
    @Override
    public int[][] getPartition() {
        // Cached after the first call, like the invariants.
        if (partition == null) {
            partition  = computePartition(getInvariants());
        }
        return partition;
    }
}
