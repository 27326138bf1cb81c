package beldetia.marvin.alignment;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Determines whether a bond is rotatable or not.
 */
public final class RotatableBondDetector {

    /**
     * The source molecule.
     */
    private final Molecule molecule;
    /**
     * The connection table.
     */
    private final int[][] neighbors;
    private final boolean ignoreRules;

    /**
     * Constructs a new detector on the given molecule.
     *
     * @param molecule the source molecule.
     */
    public RotatableBondDetector(final Molecule molecule, final boolean ignoreRules) {
        this.molecule = molecule;
        this.neighbors = molecule.getCtab();
        this.ignoreRules = ignoreRules;
    }

    private boolean hasAromaticBond(int ai) {
        return countBonds(ai, MolBond.AROMATIC, -1) > 0;
    }

    /**
     * Returns the number of bonds around an atom.
     *
     * @param ai      the source atom index.
     * @param type    the bond type.
     * @param atomnum the atom number of the attached atom. Use -1 to accept all atoms.
     * @return the number of bonds
     */
    private int countBonds(int ai, int type, int atomnum) {
        int n = 0;
        for (int k = 0; k < neighbors[ai].length; k++) {
            if ((molecule.getBond(molecule.getBondTable().getBondIndex(ai, neighbors[ai][k])).getType() == type) &&
                (atomnum == -1 || atomnum == molecule.getAtom(neighbors[ai][k]).getAtno())
            ) {
                n++;
            }
        }
        return n;
    }

    /**
     * Determines if the given bond is rotatable or not.
     *
     * @param bondIndex the index of the bond to examine.
     * @return <code>true</code> if the given bond is rotatable.
     */
    public boolean isRotatableBond(int bondIndex) {

        final int bondType = molecule.getBond(bondIndex).getType();

        // Aromatic and triple bonds, and bonds next to a triple bond, never rotate.
        if (bondType == MolBond.AROMATIC ||
            bondType == MolBond.TRIPLE ||
            hasTripleBondNeighbor(bondIndex)
        ) {
            return false;
        }


        MolAtom atom1 = molecule.getBond(bondIndex).getAtom1();
        MolAtom atom2 = molecule.getBond(bondIndex).getAtom2();
        int ai1 = molecule.indexOf(atom1);
        int ai2 = molecule.indexOf(atom2);

        // A bond to a terminal atom has no torsion to change, so it is never rotatable, even when
        // rules are ignored.
        if (neighbors[ai1].length < 2 || neighbors[ai2].length < 2) {
            return false;
        }

        if (ignoreRules) {
            return true;
        }

        //Non-free double bond
        if (bondType == MolBond.DOUBLE) {
            return false;
        }

        //Amide / ester bond
        boolean n1 = atom1.getAtno() == 7;
        boolean n2 = atom2.getAtno() == 7;
        // Exactly one end is nitrogen; a carbon with one double bond to O or S, or a sulfur with
        // two S=O bonds, on the other end makes it an amide, thioamide or sulfonamide-like bond.
        if ((!n1 && n2) || (n1 && !n2)) {
            int ain = !n1 ? ai1 : ai2; //the atom attached to n
            if (molecule.getAtom(ain).getAtno() == 6 &&
                (countBonds(ain, MolBond.DOUBLE, 8) == 1 ||
                 countBonds(ain, MolBond.DOUBLE, 16) == 1)
            ) {
                return false;
            }
            if (molecule.getAtom(ain).getAtno() == 16 &&
                countBonds(ain, MolBond.DOUBLE, 8) == 2
            ) {
                return false;
            }
        }


        boolean ai1arom = hasAromaticBond(ai1);
        boolean ai2arom = hasAromaticBond(ai2);
        // Only bonds joining an aromatic and a non-aromatic atom get the further checks.
        if ((ai1arom && ai2arom) || (!ai1arom && !ai2arom)) {
            return true;
        }

        //Aromatic-(N)-C bond
        int ai = !ai1arom ? ai1 : ai2; //the aliphatic atom
        if (molecule.getAtom(ai).getAtno() == 7) {
            if (countBonds(ai, MolBond.SINGLE, 8) == 1 &&
                countBonds(ai, MolBond.DOUBLE, 8) == 1
            ) {
                return false;
            }

            if (neighbors[ai].length == 2 &&
                countBonds(ai, MolBond.DOUBLE, 8) == 1
            ) {
                return false;
            }
            //At least one of N's substituent is amide type.
            if (countBonds(ai, MolBond.SINGLE, -1) == 3) {
                for (int k = 0; k < neighbors[ai].length; k++) {
                    int nai = neighbors[ai][k];
                    if (molecule.getAtom(nai).getAtno() == 6 &&
                        (countBonds(nai, MolBond.DOUBLE, 8) == 1 ||
                         countBonds(nai, MolBond.DOUBLE, 16) == 1)
                    ) {
                        return true;
                    }
                }
                return false;
            }
        }
        return true;
    }


    int countRotatableBonds() {
        int rots = 0;
        for (int i = 0; i < molecule.getBondCount(); i++) {
            if (isRotatableBond(i)) {
                rots++;
            }
        }
        return rots;
    }

    /**
     * Checks only atoms with exactly two neighbours, where a triple bond would make the centre
     * linear.
     */
    boolean hasTripleBondNeighbor(int bondIndex) {
        MolAtom bond1atom1 = molecule.getBond(bondIndex).getAtom1();
        MolAtom bond1atom2 = molecule.getBond(bondIndex).getAtom2();

        int ai0 = molecule.indexOf(bond1atom1);
        int ai1 = molecule.indexOf(bond1atom2);
        if (neighbors[ai0].length == 2) {
            int nbond1 = molecule.getBondTable().getBondIndex(ai0, neighbors[ai0][0]);
            int nbond2 = molecule.getBondTable().getBondIndex(ai0, neighbors[ai0][1]);
            if(molecule.getBond(nbond1).getType() == MolBond.TRIPLE ||
                    molecule.getBond(nbond2).getType() == MolBond.TRIPLE){
                return true;
            }
        }

        if (neighbors[ai1].length == 2) {
            int nbond1 = molecule.getBondTable().getBondIndex(ai1, neighbors[ai1][0]);
            int nbond2 = molecule.getBondTable().getBondIndex(ai1, neighbors[ai1][1]);
            if(molecule.getBond(nbond1).getType() == MolBond.TRIPLE ||
                    molecule.getBond(nbond2).getType() == MolBond.TRIPLE){
                return true;
            }
        }
        return false;
    }
}
