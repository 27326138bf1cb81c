// Stand-in for outside code that can't be had: base class of the molecule model (atoms, bonds
// and the tables derived from them), written from what the project's files call on it.
package beldetia.struc;

import beldetia.core.util.BondTable;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/** Atoms and bonds in order; connection tables are cached until the graph changes. */
public class MoleculeGraph {
    final List<MolAtom> atoms = new ArrayList<>();
    final List<MolBond> bonds = new ArrayList<>();
    private Map<MolAtom, Integer> atomIndex;
    private int[][] ctab, btab;
    private BondTable bondTable;

    /** Drops the cached tables; called on every change of atoms or bonds. */
    void changed() {
        atomIndex = null;
        ctab = null;
        btab = null;
        bondTable = null;
    }

    public int getAtomCount() { return atoms.size(); }
    public MolAtom getAtom(int i) { return atoms.get(i); }
    public int getBondCount() { return bonds.size(); }
    public MolBond getBond(int i) { return bonds.get(i); }
    public MolAtom[] getAtomArray() { return atoms.toArray(new MolAtom[0]); }
    public MolBond[] getBondArray() { return bonds.toArray(new MolBond[0]); }

    public void add(MolAtom atom) {
        atoms.add(atom);
        changed();
    }

    public void add(MolBond bond) {
        bonds.add(bond);
        changed();
    }

    /** Index of the atom in this graph, -1 when it is not in it. */
    public int indexOf(MolAtom atom) {
        if (atomIndex == null) {
            atomIndex = new IdentityHashMap<>();
            for (int i = 0; i < atoms.size(); i++) {
                atomIndex.put(atoms.get(i), i);
            }
        }
        Integer i = atomIndex.get(atom);
        return i == null ? -1 : i;
    }

    /** Index of the bond in this graph, -1 when it is not in it. */
    public int indexOf(MolBond bond) {
        for (int i = 0; i < bonds.size(); i++) {
            if (bonds.get(i) == bond) {
                return i;
            }
        }
        return -1;
    }

    /** Neighbour atom indices per atom, in bond order. The array is shared: do not change it. */
    public int[][] getCtab() {
        if (ctab == null) {
            buildTables();
        }
        return ctab;
    }

    /** Bond indices per atom, parallel to {@link #getCtab()}. Shared: do not change it. */
    public int[][] getBtab() {
        if (btab == null) {
            buildTables();
        }
        return btab;
    }

    public BondTable getBondTable() {
        if (bondTable == null) {
            int[][] ends = new int[bonds.size()][];
            for (int b = 0; b < ends.length; b++) {
                ends[b] = new int[] {indexOf(bonds.get(b).getAtom1()), indexOf(bonds.get(b).getAtom2())};
            }
            bondTable = new BondTable(ends);
        }
        return bondTable;
    }

    private void buildTables() {
        int n = atoms.size();
        int[] deg = new int[n];
        int[][] ends = new int[bonds.size()][2];
        for (int b = 0; b < bonds.size(); b++) {
            int i = indexOf(bonds.get(b).getAtom1()), j = indexOf(bonds.get(b).getAtom2());
            ends[b][0] = i;
            ends[b][1] = j;
            if (i >= 0 && j >= 0) {
                deg[i]++;
                deg[j]++;
            }
        }
        int[][] c = new int[n][], t = new int[n][];
        for (int i = 0; i < n; i++) {
            c[i] = new int[deg[i]];
            t[i] = new int[deg[i]];
            deg[i] = 0;
        }
        for (int b = 0; b < ends.length; b++) {
            int i = ends[b][0], j = ends[b][1];
            if (i < 0 || j < 0) {
                continue;
            }
            c[i][deg[i]] = j;
            t[i][deg[i]++] = b;
            c[j][deg[j]] = i;
            t[j][deg[j]++] = b;
        }
        ctab = c;
        btab = t;
    }

    /** Connected component number (0, 1, ...) of each atom, numbered by lowest atom index. */
    public int[] componentIds() {
        int[][] nb = getCtab();
        int[] comp = new int[nb.length];
        java.util.Arrays.fill(comp, -1);
        int next = 0;
        int[] stack = new int[nb.length];
        for (int s = 0; s < nb.length; s++) {
            if (comp[s] >= 0) {
                continue;
            }
            int top = 0;
            stack[top++] = s;
            comp[s] = next;
            while (top > 0) {
                int a = stack[--top];
                for (int b : nb[a]) {
                    if (comp[b] < 0) {
                        comp[b] = next;
                        stack[top++] = b;
                    }
                }
            }
            next++;
        }
        return comp;
    }

    /**
     * The connected fragments. A SelectionMolecule fragment holds this graph's own atoms and
     * bonds; a Molecule fragment holds copies. Atoms keep their relative order. The type tells
     * which bonds join atoms; every bond of the graph does here, so all types give the covalent
     * fragments.
     */
    @SuppressWarnings("unchecked")
    public <C extends MoleculeGraph> C[] findFrags(Class<C> cls, int type) {
        int[] comp = componentIds();
        int count = 0;
        for (int c : comp) {
            count = Math.max(count, c + 1);
        }
        C[] frags = (C[]) Array.newInstance(cls, count);
        boolean copy = Molecule.class.isAssignableFrom(cls);
        List<Map<MolAtom, MolAtom>> maps = new ArrayList<>();
        for (int f = 0; f < count; f++) {
            try {
                frags[f] = cls.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException ex) {
                throw new IllegalArgumentException("cannot make fragments of " + cls, ex);
            }
            maps.add(new IdentityHashMap<>());
        }
        for (int i = 0; i < atoms.size(); i++) {
            MolAtom a = atoms.get(i);
            MolAtom fa = copy ? a.copy() : a;
            maps.get(comp[i]).put(a, fa);
            frags[comp[i]].add(fa);
        }
        for (MolBond b : bonds) {
            int f = comp[indexOf(b.getAtom1())];
            Map<MolAtom, MolAtom> m = maps.get(f);
            frags[f].add(copy ? b.copyFor(m.get(b.getAtom1()), m.get(b.getAtom2())) : b);
        }
        if (copy && this instanceof Molecule) {
            for (C frag : frags) {
                ((Molecule) frag).setDim(((Molecule) this).getDim());
            }
        }
        return frags;
    }
}
