// Stand-in for outside code that can't be had: places the fragments of a molecule so they do
// not overlap.
package beldetia.marvin.util;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/** Arranges the connected components of a molecule side by side along x. */
public final class CleanUtil {
    private CleanUtil() {
    }

    /**
     * Components are taken largest first. With keepLargest the largest one stays where it is;
     * with onlyOverlapping a component stays where it is unless its box (widened by a margin)
     * meets the box of one already placed. The others move to the right of all placed ones,
     * centred on their y (and z) ranges, two bond lengths apart.
     */
    public static void arrangeComponents(Molecule mol, boolean keepLargest, boolean onlyOverlapping) {
        int[] comp = mol.componentIds();
        int count = 0;
        for (int c : comp) {
            count = Math.max(count, c + 1);
        }
        if (count < 2) {
            return;
        }
        double margin = 2 * bondLength(mol);
        int[] size = new int[count];
        double[][] box = new double[count][];
        for (int i = 0; i < comp.length; i++) {
            size[comp[i]]++;
            box[comp[i]] = grow(box[comp[i]], mol.getAtom(i));
        }
        Integer[] order = new Integer[count];
        for (int c = 0; c < count; c++) {
            order[c] = c;
        }
        java.util.Arrays.sort(order, (a, b) -> size[b] != size[a] ? size[b] - size[a] : a - b);
        double[][] placed = new double[count][];
        double right = Double.NEGATIVE_INFINITY, cy = 0, cz = 0;
        for (int k = 0; k < count; k++) {
            int c = order[k];
            double[] b = box[c];
            boolean stay = k == 0 ? keepLargest || onlyOverlapping : onlyOverlapping && !overlaps(b, placed, margin);
            double[] shift = {0, 0, 0};
            if (k == 0) {
                cy = (b[1] + b[4]) / 2;
                cz = (b[2] + b[5]) / 2;
                if (!stay) {
                    shift[0] = -b[0];
                }
            } else if (!stay) {
                shift[0] = right + margin - b[0];
                shift[1] = cy - (b[1] + b[4]) / 2;
                shift[2] = cz - (b[2] + b[5]) / 2;
            }
            for (int i = 0; i < comp.length; i++) {
                if (comp[i] == c) {
                    MolAtom a = mol.getAtom(i);
                    a.setXYZ(a.getX() + shift[0], a.getY() + shift[1], mol.getDim() == 2 ? a.getZ() : a.getZ() + shift[2]);
                }
            }
            placed[c] = new double[] {b[0] + shift[0], b[1] + shift[1], b[2] + shift[2], b[3] + shift[0], b[4] + shift[1], b[5] + shift[2]};
            right = Math.max(right, placed[c][3]);
        }
    }

    private static double[] grow(double[] b, MolAtom a) {
        if (b == null) {
            return new double[] {a.getX(), a.getY(), a.getZ(), a.getX(), a.getY(), a.getZ()};
        }
        b[0] = Math.min(b[0], a.getX());
        b[1] = Math.min(b[1], a.getY());
        b[2] = Math.min(b[2], a.getZ());
        b[3] = Math.max(b[3], a.getX());
        b[4] = Math.max(b[4], a.getY());
        b[5] = Math.max(b[5], a.getZ());
        return b;
    }

    private static boolean overlaps(double[] b, double[][] placed, double margin) {
        for (double[] p : placed) {
            if (p != null && b[0] - margin < p[3] && p[0] < b[3] + margin && b[1] - margin < p[4] && p[1] < b[4] + margin
                    && b[2] - margin < p[5] && p[2] < b[5] + margin) {
                return true;
            }
        }
        return false;
    }

    /** Mean bond length, 1.5 when there are no bonds. */
    private static double bondLength(Molecule mol) {
        double sum = 0;
        for (int b = 0; b < mol.getBondCount(); b++) {
            sum += mol.getBond(b).getLength();
        }
        return mol.getBondCount() == 0 || sum == 0 ? 1.5 : sum / mol.getBondCount();
    }
}
