// Stand-in for outside code that can't be had: finds atoms over their valence.
package beldetia.checkers;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/** Checks valences by the molecule model's valence rules (Molecule.valenceCheck). */
public class ValenceErrorChecker {
    public ValenceErrorChecker() {
    }

    /** The atoms in error, or null when every valence is fine. */
    public StructureCheckerResult check(Molecule mol) {
        if (mol.valenceCheck()) {
            return null;
        }
        List<Integer> bad = new ArrayList<>();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (mol.getAtom(i).hasValenceError()) {
                bad.add(i);
            }
        }
        return new StructureCheckerResult(mol, bad.stream().mapToInt(Integer::intValue).toArray());
    }
}
