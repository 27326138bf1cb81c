// Stand-in for outside code that can't be had: repairs atoms over their valence.
package beldetia.fixers;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.openscience.cdk.config.Elements;

/**
 * For each atom in error, in turn: a fixed hydrogen count goes back to the valence model; an
 * atom of group 13 or 15-16 that one charge unit would fit gets it (four-bonded N becomes N+,
 * four-bonded B becomes B-); else its multiple bonds are lowered one order at a time.
 */
public class ValenceFixer {
    public ValenceFixer() {
    }

    /** Fixes the molecule of the result in place; true when no valence error is left. */
    public boolean fix(StructureCheckerResult result) {
        Molecule mol = result.getMolecule();
        for (int i : result.getAtomIndices()) {
            MolAtom a = mol.getAtom(i);
            if (ok(mol, a)) {
                continue;
            }
            if (a.isImplicitHcountFixed()) {
                a.setImplicitHcount(-1);
                if (ok(mol, a)) {
                    continue;
                }
            }
            int group = a.isPseudo() ? 0 : Elements.ofNumber(a.getAtno()).group();
            int shift = group == 13 ? -1 : group == 15 || group == 16 ? 1 : 0;
            if (shift != 0) {
                a.setCharge(a.getCharge() + shift);
                if (ok(mol, a)) {
                    continue;
                }
                a.setCharge(a.getCharge() - shift);
            }
            for (int k = 0; k < a.getBondCount() && !ok(mol, a); k++) {
                MolBond b = a.getBond(k);
                while (!ok(mol, a) && (b.getType() == MolBond.DOUBLE || b.getType() == MolBond.TRIPLE)) {
                    b.setType(b.getType() - 1);
                }
            }
        }
        return mol.valenceCheck();
    }

    private static boolean ok(Molecule mol, MolAtom a) {
        mol.valenceCheck();
        return !a.hasValenceError();
    }
}
