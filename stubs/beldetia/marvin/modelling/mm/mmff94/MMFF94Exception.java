// Stand-in for outside code that can't be had: the checked exception of the force field
// (set-up failures, e.g. atoms the force field cannot type).
package beldetia.marvin.modelling.mm.mmff94;

public class MMFF94Exception extends Exception {
    private static final long serialVersionUID = 1L;

    MMFF94Exception(String message) {
        super(message);
    }
}
