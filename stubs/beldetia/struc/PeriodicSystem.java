// Stand-in for outside code that can't be had: element data of the molecule model, read
// from CDK's element table.
package beldetia.struc;

import org.openscience.cdk.config.Elements;

/** Element data by atomic number (1..getElementCount()); other numbers are pseudo atoms. */
public final class PeriodicSystem {
    private static final int ELEMENT_COUNT = 118;
    private static final double DEFAULT_VDW = 2.0;
    private static final double DEFAULT_COVALENT = 1.5;

    private PeriodicSystem() {
    }

    public static int getElementCount() {
        return ELEMENT_COUNT;
    }

    private static Elements element(int atno) {
        return atno >= 1 && atno <= ELEMENT_COUNT ? Elements.ofNumber(atno) : null;
    }

    /** Element symbol; "*" for a pseudo atom. */
    public static String getSymbol(int atno) {
        Elements e = element(atno);
        return e == null || e == Elements.Unknown ? "*" : e.symbol();
    }

    /** Van der Waals radius in Angstrom; 2.0 when the table has none. */
    public static double getVanDerWaalsRadius(int atno) {
        Elements e = element(atno);
        Double r = e == null ? null : e.vdwRadius();
        return r == null || r <= 0 ? DEFAULT_VDW : r;
    }

    /** Covalent radius in Angstrom; 1.5 when the table has none. */
    public static double getCovalentRadius(int atno) {
        Elements e = element(atno);
        Double r = e == null ? null : e.covalentRadius();
        return r == null || r <= 0 ? DEFAULT_COVALENT : r;
    }

    /** Pauling electronegativity; 0 when the table has none. */
    public static double getElectronegativity(int atno) {
        Elements e = element(atno);
        Double x = e == null ? null : e.electronegativity();
        return x == null ? 0 : x;
    }

    /** Number of valence electrons of a main group element, -1 for others. */
    static int valenceElectrons(int atno) {
        Elements e = element(atno);
        if (e == null || e == Elements.Unknown) {
            return -1;
        }
        int g = e.group();
        if (atno == 1) {
            return 1;
        }
        if (g == 1 || g == 2) {
            return g;
        }
        if (g >= 13 && g <= 18) {
            return g - 10;
        }
        return -1;
    }

    /**
     * Standard valences of an atom in ascending order, empty when it takes no hydrogens. A
     * charge shifts the element to the isoelectronic one (N+ like C, O- like F, B- like C);
     * elements from the third period on also have expanded octets.
     */
    static int[] allowedValences(int atno, int charge) {
        int ve = valenceElectrons(atno);
        if (ve < 0) {
            return new int[0];
        }
        if (ve <= 2) {
            return charge == 0 ? new int[] {ve} : new int[0];
        }
        int e = ve - charge;
        boolean expanded = element(atno).period() >= 3;
        switch (e) {
            case 3: return new int[] {3};
            case 4: return new int[] {4};
            case 5: return expanded ? new int[] {3, 5} : new int[] {3};
            case 6: return expanded ? new int[] {2, 4, 6} : new int[] {2};
            case 7: return expanded ? new int[] {1, 3, 5, 7} : new int[] {1};
            case 2: return new int[] {2};
            case 1: return new int[] {1};
            default: return new int[0];
        }
    }
}
