/*
 * Holds two aligned molecules together with their volume-intersection and shape Tanimoto scores.
 * toMolecule fuses the second molecule into a clone of the first and stores both scores as
 * two-decimal string properties. toString prints the same two values.
 */
package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

import java.text.DecimalFormat;

/**
 * The result of a shape alignment.
 */
public final class ShapeAlignmentResult implements AlignmentResult {

    private final Molecule molecule1;
    private final Molecule molecule2;
    private final double volumeIntersection;
    private final double shapeTanimoto;

    /**
     * Package-private, so only code in this package creates results; the molecules are stored as
     * passed, not copied here.
     */
    ShapeAlignmentResult(final Molecule molecule1, final Molecule molecule2, final double volumeIntersection,
                         final double shapeTanimoto) {
        this.molecule1 = molecule1;
        this.molecule2 = molecule2;
        this.volumeIntersection = volumeIntersection;
        this.shapeTanimoto = shapeTanimoto;
    }

    @Override
    public Molecule getMolecule1Aligned() {
        return this.molecule1;
    }

    @Override
    public Molecule getMolecule2Aligned() {
        return this.molecule2;
    }

    public double getVolumeIntersection() {
        return this.volumeIntersection;
    }

    public double getShapeTanimoto() {
        return this.shapeTanimoto;
    }

    @Override
    public Molecule toMolecule() {
        // fuse works on the clone rather than on molecule1 itself.
        final Molecule sum = molecule1.cloneMolecule();
        sum.fuse(molecule2);
        // The pattern 0.00 keeps two decimals, so 0.8567 becomes 0.86.
        final DecimalFormat fmt = new DecimalFormat("0.00");
        sum.setProperty("Volume intersection score", fmt.format(volumeIntersection));
        sum.setProperty("Shape Tanimoto", fmt.format(shapeTanimoto));
        return sum;
    }

    @Override
    public String toString() {
        final DecimalFormat fmt = new DecimalFormat("0.00");
        final StringBuilder result = new StringBuilder();
        result.append("Volume intersection score: ").append(fmt.format(volumeIntersection));
        result.append(" Shape Tanimoto: ").append(fmt.format(shapeTanimoto));
        return result.toString();
    }
}
