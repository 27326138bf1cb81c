// Stand-in for outside code that can't be had: DREIDING-like atom typing. Each atom gets a type
// number from its element, hybridization (bond orders, aromaticity) and bonding; the numbering
// follows the order of the classic DREIDING label list (1 H___A, the hydrogen-bonding hydrogen on
// N or O, 2 H_, any other hydrogen, 5 C_3 ... 9 N_3, 10 N_R, 11 N_2, 12 N_1, 13 O_3, 14 O_R,
// 15 O_2, 16 O_1, 17 F_ ...), with a few extra types after it.
package beldetia.marvin.modelling.mm;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Atom typing. Besides the classic types: 43 S_R (aromatic sulfur), 56 P_2 (phosphorus with a
 * double bond) and 59 O_M (negatively charged oxygen) are given only in extended mode; 58 LP is
 * a lone pair pseudo atom (atomic number 130); 61 X_ is any other element; 999 is an unknown
 * pseudo atom; -1 is an index the last typing did not cover.
 */
public class Dreiding {

    private static final String[] LABELS = {
        "Du", "H___A", "H_", "B_3", "B_2", "C_3", "C_R", "C_2", "C_1", "N_3",
        "N_R", "N_2", "N_1", "O_3", "O_R", "O_2", "O_1", "F_", "Al3", "Si3",
        "P_3", "S_3", "Cl", "Ga3", "Ge3", "As3", "Se3", "Br", "In3", "Sn3",
        "Sb3", "Te3", "I_", "Na", "Ca", "Fe", "Zn", "Li", "Mg", "K_",
        "Mn", "Co", "Ni", "S_R", "Cu", "Ag", "Cd", "Pt", "Au", "Hg",
        "Pb", "Bi", "Cr", "Ti", "V_", "Mo", "P_2", "Be", "LP", "O_M",
        "Ba", "X_"};

    /** Atomic number -> type for elements whose type does not depend on bonding (0: none). */
    private static final int[] ELEMENT_TYPE = new int[119];

    static {
        int[][] pairs = {{9, 17}, {13, 18}, {14, 19}, {17, 22}, {31, 23}, {32, 24}, {33, 25},
            {34, 26}, {35, 27}, {49, 28}, {50, 29}, {51, 30}, {52, 31}, {53, 32}, {11, 33},
            {20, 34}, {26, 35}, {30, 36}, {3, 37}, {12, 38}, {19, 39}, {25, 40}, {27, 41},
            {28, 42}, {29, 44}, {47, 45}, {48, 46}, {78, 47}, {79, 48}, {80, 49}, {82, 50},
            {83, 51}, {24, 52}, {22, 53}, {23, 54}, {42, 55}, {4, 57}, {56, 60}};
        for (int[] p : pairs) {
            ELEMENT_TYPE[p[0]] = p[1];
        }
    }

    private static final int LONE_PAIR_ATNO = 130;
    private static final int OTHER_ELEMENT = 61;
    private static final int UNKNOWN = 999;

    private final boolean extended;
    private boolean aromatize = true;
    private int[] types = new int[0];
    private boolean[] amide = new boolean[0];
    private int[] lonePairs = new int[0];

    public Dreiding() {
        this(false);
    }

    private Dreiding(boolean extended) {
        this.extended = extended;
    }

    /** Types the molecule at once; extended mode gives the extra types S_R, P_2 and O_M. */
    public Dreiding(Molecule mol, boolean extended) {
        this(extended);
        calculateAtomTypes(mol);
    }

    public void init(Molecule mol) {
        calculateAtomTypes(mol);
    }

    /** Whether typing perceives aromaticity itself (on a copy) besides aromatic bonds already set. */
    public void setAromatize(boolean aromatize) {
        this.aromatize = aromatize;
    }

    public void calculateAtomTypes(Molecule mol) {
        int n = mol.getAtomCount();
        boolean[] aromaticBond = aromaticBonds(mol);
        boolean[] aromaticAtom = new boolean[n];
        for (int b = 0; b < mol.getBondCount(); b++) {
            if (aromaticBond[b]) {
                MolBond bond = mol.getBond(b);
                aromaticAtom[mol.indexOf(bond.getAtom1())] = true;
                aromaticAtom[mol.indexOf(bond.getAtom2())] = true;
            }
        }
        Map<MolBond, Integer> bondIndex = new IdentityHashMap<>();
        for (int b = 0; b < mol.getBondCount(); b++) {
            bondIndex.put(mol.getBond(b), b);
        }
        types = new int[n];
        amide = new boolean[n];
        lonePairs = new int[n];
        for (int i = 0; i < n; i++) {
            amide[i] = !aromaticAtom[i] && amideNitrogen(mol.getAtom(i));
        }
        for (int i = 0; i < n; i++) {
            types[i] = typeOf(mol.getAtom(i), amide[i], aromaticAtom[i], aromaticBond, bondIndex);
            lonePairs[i] = lonePairCount(mol.getAtom(i), types[i]);
        }
    }

    public int getDreidingAtomTypeID(int atomIndex) {
        return atomIndex >= 0 && atomIndex < types.length ? types[atomIndex] : -1;
    }

    /** The label of a type number, "UNKNOWN" for 999 and "" for numbers with no type. */
    public static String getDreidingAtomTypeLabel(int typeId) {
        if (typeId >= 0 && typeId < LABELS.length) {
            return LABELS[typeId];
        }
        return typeId == UNKNOWN ? "UNKNOWN" : "";
    }

    /** True for a non-aromatic nitrogen single bonded to a carbon that bears C=O or C=S. */
    public boolean isAmideNitrogen(int atomIndex) {
        return atomIndex >= 0 && atomIndex < amide.length && amide[atomIndex];
    }

    /**
     * The number of lone pairs an oxygen or nitrogen takes in the pharmacophore model (lone pairs
     * already bonded to it included), given where the lone pair geometry is defined: 2 for
     * carbonyl and hydroxyl/ether oxygens, 1 for amine, imine, nitrile and in-ring aromatic
     * nitrogens and aromatic oxygen; 0 otherwise (amides, charged atoms, other elements).
     */
    public int addableLonePairCountOnOxNi(int atomIndex) {
        return atomIndex >= 0 && atomIndex < lonePairs.length ? lonePairs[atomIndex] : 0;
    }

    private boolean[] aromaticBonds(Molecule mol) {
        int nb = mol.getBondCount();
        boolean[] arom = new boolean[nb];
        for (int b = 0; b < nb; b++) {
            arom[b] = mol.getBond(b).getType() == MolBond.AROMATIC;
        }
        if (aromatize) {
            try {
                Molecule copy = mol.cloneMolecule();
                copy.aromatize(1);
                for (int b = 0; b < nb; b++) {
                    arom[b] |= copy.getBond(b).getType() == MolBond.AROMATIC;
                }
            } catch (RuntimeException ex) {
                // perception failed (e.g. unusual pseudo atoms): the bond types given are used
            }
        }
        return arom;
    }

    private int typeOf(MolAtom a, boolean amideN, boolean aromatic, boolean[] aromaticBond,
                       Map<MolBond, Integer> bondIndex) {
        int atno = a.getAtno();
        if (atno == LONE_PAIR_ATNO) {
            return 58;
        }
        if (a.isPseudo()) {
            return UNKNOWN;
        }
        int doubles = 0, triples = 0, real = 0;
        for (int k = 0; k < a.getBondCount(); k++) {
            MolBond b = a.getBond(k);
            if (b.getOtherAtom(a).isPseudo()) {
                continue;
            }
            real++;
            if (aromaticBond[bondIndex.get(b)]) {
                continue;
            }
            if (b.getType() == MolBond.DOUBLE) {
                doubles++;
            } else if (b.getType() == MolBond.TRIPLE) {
                triples++;
            }
        }
        switch (atno) {
            case 1:
                for (int k = 0; k < a.getBondCount(); k++) {
                    int partner = a.getBond(k).getOtherAtom(a).getAtno();
                    if (partner == 7 || partner == 8) {
                        return 1;
                    }
                }
                return 2;
            case 5:
                return real >= 4 ? 3 : 4;
            case 6:
                return aromatic ? 6 : triples > 0 || doubles > 1 ? 8 : doubles > 0 ? 7 : 5;
            case 7:
                return aromatic ? 10 : triples > 0 ? 12 : doubles > 0 ? 11 : amideN ? 10 : 9;
            case 8:
                if (aromatic) {
                    return 14;
                }
                if (triples > 0) {
                    return 16;
                }
                if (doubles > 0) {
                    return 15;
                }
                return extended && a.getCharge() < 0 ? 59 : 13;
            case 15:
                return extended && doubles > 0 ? 56 : 20;
            case 16:
                return extended && aromatic ? 43 : 21;
            default:
                return ELEMENT_TYPE[atno] != 0 ? ELEMENT_TYPE[atno] : OTHER_ELEMENT;
        }
    }

    private static int lonePairCount(MolAtom a, int type) {
        int real = 0;
        MolAtom first = null;
        for (int k = 0; k < a.getBondCount(); k++) {
            MolAtom o = a.getBond(k).getOtherAtom(a);
            if (o.getAtno() != LONE_PAIR_ATNO) {
                real++;
                first = first == null ? o : first;
            }
        }
        boolean neutral = a.getCharge() == 0;
        switch (type) {
            case 9:
                return real == 3 && neutral ? 1 : 0;
            case 10:
            case 11:
                return real == 2 && neutral ? 1 : 0;
            case 12:
                return real == 1 ? 1 : 0;
            case 13:
                return real == 2 ? 2 : 0;
            case 14:
                return real == 2 ? 1 : 0;
            case 15:
                // the lone pair plane is taken from the carbonyl carbon's other neighbours
                return real == 1 && (first.getAtno() != 6 || first.getBondCount() == 3) ? 2 : 0;
            default:
                return 0;
        }
    }

    private static boolean amideNitrogen(MolAtom n) {
        if (n.getAtno() != 7) {
            return false;
        }
        for (int k = 0; k < n.getBondCount(); k++) {
            MolBond b = n.getBond(k);
            if (b.getType() == MolBond.DOUBLE || b.getType() == MolBond.TRIPLE) {
                return false;
            }
        }
        for (int k = 0; k < n.getBondCount(); k++) {
            MolBond b = n.getBond(k);
            MolAtom c = b.getOtherAtom(n);
            if (b.getType() != MolBond.SINGLE || c.getAtno() != 6) {
                continue;
            }
            for (int m = 0; m < c.getBondCount(); m++) {
                MolBond cb = c.getBond(m);
                int x = cb.getOtherAtom(c).getAtno();
                if (cb.getType() == MolBond.DOUBLE && (x == 8 || x == 16)) {
                    return true;
                }
            }
        }
        return false;
    }
}
