// Stand-in for outside code that can't be had: a selection of the atoms and bonds of a
// molecule, sharing them with it (used for fragments).
package beldetia.struc;

/** A subgraph whose atoms and bonds stay those of the molecule it was taken from. */
public class SelectionMolecule extends MoleculeGraph {
    public SelectionMolecule() {
    }
}
