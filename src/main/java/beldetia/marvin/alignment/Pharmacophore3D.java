package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

/**
 * A pharmacophore is the 3D arrangement of Pharmacophore features. A
 * pharmacophore is represented as a {@link Molecule} (molfile), in which each
 * Pharmacophore features located as atoms.
 * 
 * 
 */
public class Pharmacophore3D {

    /**
     * Feature types are single bits of one int, so a color can carry several at once; bit 1 is not
     * used.
     */
    public static final int DONR = 1 << 0;

    public static final int ACCP = 1 << 2;

    public static final int AROMATIC_ATOM = 1 << 3;

    public static final int HYDR = 1 << 4;

    public static final int POS = 1 << 5;

    public static final int NEG = 1 << 6;

    public static final int LP = 1 << 7;

    public static final int H = 1 << 8;

    public static final int AROMATIC_RINGCENTER = 1 << 9;

    public static final int ALIPHATIC_RINGCENTER = 1 << 10;

    public static final int SHAPE = 1 << 11;

    private final Molecule pharmacophore;
    private final int[] colors;

    public Pharmacophore3D(Molecule molecule) throws AlignmentException {
        super();
        // The feature atoms and their type keys come from the same standardization, so colors[i]
        // describes atom i of the pharmacophore molecule.
        StandardizedMolecule sm = new StandardizedMolecule(molecule,
                StandardizedMolecule.Standardization.PHARMACOPHORE);
        this.pharmacophore = sm.getStandardized();
        this.colors = sm.getAtomTypeKeys();

    }

    /**
     * An empty pharmacophore: no atoms and a zero-length color array, so toString returns an empty
     * string.
     */
    public Pharmacophore3D() {
        super();
        this.pharmacophore = new Molecule();
        this.colors = new int[0];
    }

    /**
     * Human readable form of the features encoded in the type parameter.
     * 
     * @param type
     *            an int which can be decoded using other methods of this class
     * @return a short string representation of the arrangement of the
     *         pharmacophore features.
     */
    public static String typeLabel(int type) {
        // Labels are joined with ";" in a fixed order, for example ACCP|DONR gives "ACC;DON".
        String result = "";
        String sep = ";";
        if (isAromatic(type)) {
            result += "ARM";
        }
        if (isAcceptor(type)) {
            if (!result.equals(""))
                result += sep;
            result += "ACC";
        }
        if (isDonor(type)) {
            if (!result.equals(""))
                result += sep;
            result += "DON";
        }
        if (isNegative(type)) {
            if (!result.equals(""))
                result += sep;
            result += "NEG";
        }
        if (isPositive(type)) {
            if (!result.equals(""))
                result += sep;
            result += "POS";
        }
        if (isH(type)) {
            if (!result.equals(""))
                result += sep;
            result += "H";
        }
        if (isHydrophobic(type)) {
            if (!result.equals(""))
                result += sep;
            result += "HYD";
        }
        if (isLP(type)) {
            if (!result.equals(""))
                result += sep;
            result += "LP";
        }
        // A ring-center bit overrides every other label; aliphatic is checked first, so a color
        // with both ring-center bits reads "ALIPHRINGC".
        if (isAliphaticRC(type)) {
            return "ALIPHRINGC";
        }
        if (isAromaticRC(type)) {
            return "AROMRINGC";
        }

        return result.trim();

    }

    /**
     * Pharmacophore is a Molecule object, in which each atom represent a
     * pharmacophore features. The arrangement of the features are encoded in the
     * molecule's 3D coordinates.
     * 
     * @return a Molecule with 3D coordinates.
     */
    public Molecule getPharmacophore() {
        return pharmacophore;
    }

    public static boolean isDonor(int color) {
        return (color & DONR) == DONR;
    }

    public static boolean isAliphaticRC(int color) {
        return (color & ALIPHATIC_RINGCENTER) == ALIPHATIC_RINGCENTER;
    }

    public static boolean isAromaticRC(int color) {
        return (color & AROMATIC_RINGCENTER) == AROMATIC_RINGCENTER;
    }

    public static int labelWithShape(int color) {
        return color | SHAPE;
    }

    public static boolean isShape(int color) {
        return (color & SHAPE) == SHAPE;
    }

    /**
     * OR then XOR clears the mask bits whether or not they were set, for example
     * withoutType(DONR|HYDR, HYDR) gives DONR.
     */
    public static int withoutType(int color, int mask) {
        return (color | mask) ^ mask;
    }

    public static boolean isAcceptor(int color) {
        return (color & ACCP) == ACCP;
    }

    public static boolean isAromatic(int color) {
        return (color & AROMATIC_ATOM) == AROMATIC_ATOM;
    }

    public static boolean isHydrophobic(int color) {
        return (color & HYDR) == HYDR;
    }

    public static boolean isPositive(int color) {
        return (color & POS) == POS;
    }

    public static boolean isNegative(int color) {
        return (color & NEG) == NEG;
    }

    public static boolean isH(int color) {
        return (color & H) == H;
    }

    public static boolean isLP(int color) {
        return (color & LP) == LP;
    }

    public int[] getColors() {
        return colors;
    }

    /**
     * Input that is not 3D is cleaned on a clone, so the caller's molecule is not changed; 3D
     * input is used as it is.
     */
    public static Molecule create(Molecule mol) {

        // mol: we have a good molecule to work with
        Molecule m = mol.getDim() == 3 ? mol
                : MMPAlignment.clean3d(mol.cloneMolecule());
        try {
            return new Pharmacophore3D(m).getPharmacophore();
        } catch (AlignmentException e) {
            // The checked alignment failure is rethrown unchecked, so callers of this factory need
            // no throws clause.
            throw new IllegalStateException(e);
        }

    }

    /**
     * Features are numbered from 1, each entry ending in "|", for example "1 ACC|2 HYD|".
     */
    public String toString() {
        StringBuilder result = new StringBuilder();
        int i = 1;
        for (int c : colors) {
            StringBuilder oneResult = new StringBuilder();
            oneResult.append(i++);
            oneResult.append(" ").append(typeLabel(c)).append("|");
            result.append(oneResult);
        }
        return result.toString();
    }

}
