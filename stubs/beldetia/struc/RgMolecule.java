// Stand-in for outside code that can't be had: the R-group molecule type of the molecule
// model; the project only tests for it to reject it.
package beldetia.struc;

/** A molecule with R-group definitions; no R-group data is modelled here. */
public class RgMolecule extends Molecule {
    public RgMolecule() {
    }
}
