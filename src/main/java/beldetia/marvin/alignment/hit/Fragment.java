package beldetia.marvin.alignment.hit;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An indexed list of non-rgroup pure {@linkplain Molecule molecule} atoms.
 */
final class Fragment {
    /**
     * Pairs an atom with its index in the whole molecule, so a fragment-local position can be
     * traced back to the full atom list and bond table.
     */
    static final class FragmentAtom {
        private final MolAtom atom;
        private final int indexInWhole;
        public FragmentAtom(MolAtom atom, int indexInWhole) {
            this.atom = atom;
            this.indexInWhole = indexInWhole;
        }
        public MolAtom getAtom() {
            return atom;
        }
        public int getIndexInWhole() {
            return indexInWhole;
        }
    }
    /**
     * Maps a whole-molecule atom index to its position in atoms, or -1 when that atom is not in
     * this fragment; its length is the whole molecule's atom count.
     */
    private final int[] localIndexes;
    private final List<FragmentAtom> atoms = new ArrayList<FragmentAtom>();
    
    /**
     * Fragment ctor
     * @param atomCount atom count of the molecule where this fragment is part of
     */
    private Fragment(int atomCount) {
        localIndexes = new int[atomCount];
        // Starting every slot at -1 marks every atom as absent until add records it.
        Arrays.fill(localIndexes, -1);
    }
    
    /**
     * Returns the local index of an atom of the whole original molecule. It may be the same as the
     * whole molecule index if this fragment contains ALL the atoms of the molecule.
     * @param wholeMoleculeIndex an index on the <b>whole</b> original molecule
     * @return the local index of the atom if exists, otherwise -1 if the <code>wholeMoleculeIndex</code> has no
     * atom in this fragment
     */
    public int getLocalIndex(int wholeMoleculeIndex) {
        // An unmapped hit-map entry arrives as -1, so it is answered as absent rather than
        // indexing the array; other negative values are not guarded.
        if(wholeMoleculeIndex >= localIndexes.length || wholeMoleculeIndex == -1) {
            return -1;
        }
        return localIndexes[wholeMoleculeIndex];
    }
    
    /**
     * The local index is the insertion order: the first atom added gets 0, the next 1, and so on.
     * The whole index must be below the molecule's atom count.
     */
    public void add(FragmentAtom atom) {
        localIndexes[atom.getIndexInWhole()] = atoms.size();
        atoms.add(atom);
    }
    
    public FragmentAtom get(int localIndex) {
        return atoms.get(localIndex);
    }
    
    public int getAtomCount() {
        return atoms.size();
    }
    
    /**
     * Returns one {x, y, z} row per atom in local index order, the order that updateCoords expects
     * back.
     */
    public double[][] getCoords() {
        double[][] r = new double[atoms.size()][];
        for (int i = 0; i < r.length; i++) {
            MolAtom atom = atoms.get(i).getAtom();   
            r[i] = new double[] { atom.getX(), atom.getY(), atom.getZ() };
        }
        return r;
    }
    
    
    public void updateCoords(double[][] c) {
        // Rows are written back by position, so a differently sized array cannot be matched to
        // atoms.
        if(c.length != atoms.size()) {
            throw new IllegalArgumentException("size mismatch");
        }
        for (int i = 0; i < c.length; i++) {
            MolAtom atom = atoms.get(i).getAtom();
            atom.setX(c[i][0]);
            atom.setY(c[i][1]);
            atom.setZ(c[i][2]);
        }
    }
    
    /**
     * Finds fragments and returns them as Fragment objects.
     *
     * @return list of Fragment objects
     */
    static List<Fragment> findFrags(MoleculeGraph graph)
    {
        // Only pure molecules are accepted; R-group molecules are rejected here.
        if (graph instanceof RgMolecule) {
            throw new IllegalArgumentException("No RgMolecule is expected. Only pure Molecules, please.");
        }

        SelectionMolecule[] frags = graph.findFrags(SelectionMolecule.class, 1);
        List<Fragment> fragments = new ArrayList<Fragment>();
        for (SelectionMolecule molecule : frags) {
            // Each fragment gets an index table sized to the whole graph so whole-molecule indexes
            // can be looked up directly.
            Fragment fragment = new Fragment(graph.getAtomCount());
            MolAtom[] atoms = molecule.getAtomArray();
            for (MolAtom a1 : atoms) {
                fragment.add(new FragmentAtom(a1, graph.indexOf(a1)));
            }

            fragments.add(fragment);
        }
        return fragments;
    }
}
