// Stand-in for outside code that can't be had: a document around a molecule holding display
// settings of its atom sets.
package beldetia.struc;

import java.util.HashMap;
import java.util.Map;

/** A molecule with the colouring settings of its atom sets (see MolAtom.setSetSeq). */
public class MDocument {
    private final Molecule molecule;
    private final Map<Integer, Integer> colorModes = new HashMap<>();
    private final Map<Integer, Integer> colors = new HashMap<>();

    public MDocument(Molecule molecule) {
        this.molecule = molecule;
    }

    /** Sets how atom set number set is coloured. */
    public void setAtomSetColorMode(int set, int mode) {
        colorModes.put(set, mode);
    }

    /** Sets the colour (packed RGB) of atom set number set. */
    public void setAtomSetRGB(int set, int rgb) {
        colors.put(set, rgb);
    }
}
