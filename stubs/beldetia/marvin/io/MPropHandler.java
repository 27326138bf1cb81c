// Stand-in for outside code that can't be had: turns molecule property values into text.
package beldetia.marvin.io;

import beldetia.struc.Molecule;

import java.lang.reflect.Array;

/** Text form of the values kept in a molecule's property container. */
public final class MPropHandler {
    private MPropHandler() {
    }

    /**
     * The value under key as a string: strings as they are, arrays as their elements separated
     * by spaces, other values by toString; null when there is no such key.
     */
    public static String convertToString(Molecule.PropertyMap props, String key) {
        Object v = props.get(key);
        if (v == null || v instanceof String) {
            return (String) v;
        }
        if (v.getClass().isArray()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < Array.getLength(v); i++) {
                sb.append(i > 0 ? " " : "").append(Array.get(v, i));
            }
            return sb.toString();
        }
        return v.toString();
    }
}
