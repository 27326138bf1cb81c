/*
 * Samples the weighted volume overlap of two molecules on a regular 3D grid, giving one volumetric
 * data set for each node type pair whose color weight is positive. fillVolData resets the shared
 * type pair iterator, walks the weighted pairs and stores the grid that volData builds for each
 * one as a molecule property. volData sizes a box from both molecules' extreme node coordinates
 * for that pair plus a margin. It then evaluates pairValue at every grid point. pairValue rescales
 * the inherited atomic and pair constraints for the pair and sums their values. Set bin, margin
 * and scale before calling volData.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modules.mprop.VolumetricData;
import beldetia.struc.Molecule;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Iterator;

/**
 * As it is difficult to visualize volume overlap of a molecule
 * or two molecules, the volume overlap can be calculated
 * over a grid to generate VolumetricData.
 */
public class VolumeOverlapGrid extends VolumeOverlap
{
    /**
     * Multiplies every grid value; it only affects how the values are shown.
     */
    float scale = 100f;
    /**
     * Padding added on both sides of the bounding box along each axis.
     */
    private float margin = 1f;


    public void setBin(final float bin)
    {
        this.bin = bin;
    }


    public void setMargin(final float margin)
    {
        this.margin = margin;
    }


    /**
     * Returns lower or upper bound for an axis for combined pharmacophore points.
     * @param axis
     * @param isMax if true return upper bound
     * @param color1
     * @param color2
     * @return
     */
    double pairBound(final int axis, final boolean isMax, final int color1, final int color2)
    {
        // The extremes are taken per molecule for its own color, and the wider of the two ranges
        // is returned.
        final double bound1 = nodes1.extremeCoordinate(axis, isMax, color1);
        final double bound2 = nodes2.extremeCoordinate(axis, isMax, color2);
        if (isMax) {
            return Math.max(bound1, bound2);
        } else {
            return Math.min(bound1, bound2);
        }
    }

    /**
     * Walks the cartesian product of types1 and types2 and skips pairs whose color weight is not
     * positive. hasNext itself advances, so each hasNext must be followed by exactly one next, and
     * a second hasNext call skips a pair.
     */
    public class TypePairIterator implements Iterator<int[]>
    {
        //the array of indices for use taking the cartesian product of many lists
        private int[] indices = new int[2];
        private int[] currentPair = new int[2];


        private int maxIndex(final int position)
        {
            if (position == 0) {
                return types1.length - 1;
            }
            if (position == 1) {
                return types2.length - 1;
            }
            throw new IllegalStateException("Index exceeded");
        }


        private void advance()
        {
            if (indices == null) {
                currentPair = null;
                return;
            }
            currentPair[0] = types1[indices[0]];
            currentPair[1] = types2[indices[1]];
            // Odometer step with indices[0] varying fastest: for two types1 and three types2 the
            // order runs (0,0), (1,0), (0,1) and so on. After (1,2) every digit wraps, and indices
            // becomes null once that last pair has been copied out.
            int i = 0;
            while (i < indices.length) {
                if (indices[i] == maxIndex(i)) {
                    indices[i] = 0;
                } else {
                    break;
                }
                i++;
            }
            if (i == indices.length) {
                indices = null;
            } else {
                indices[i]++;
            }
            try {
                final double colorWeight = colors.getWeight(currentPair[0], currentPair[1]);
                if (colorWeight > 0) {
                    return;
                }
            } catch (AlignmentException ex) {
                // Iterator methods cannot throw the checked AlignmentException, so it is wrapped.
                throw new IllegalStateException(ex);
            }
            // Recurses once for each skipped pair until a positive weight or the end is found.
            advance();
        }


        @Override
        public boolean hasNext()
        {
            advance();
            if (currentPair != null) {
                return true;
            }
            return false;
        }


        @Override
        public int[] next()
        {
            return currentPair;
        }


        /**
         * Must be called before each walk, because a finished walk leaves indices and currentPair
         * null.
         */
        public void reset()
        {
            if (indices == null) {
                indices = new int[2];
            }
            if (currentPair == null) {
                currentPair = new int[2];
            }
            Arrays.fill(indices, 0);
        }


        @Override
        public void remove()
        {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
    /**
     * A single shared instance, so getIterator callers and fillVolData share its position.
     */
    private final TypePairIterator typePairs = new TypePairIterator();


    public Molecule fillVolData(final Molecule mol) throws AlignmentException
    {
        typePairs.reset();
        while (typePairs.hasNext()) {
            final int[] nextPair = typePairs.next();
            final VolumetricData currentVolData = volData(nextPair[0], nextPair[1]);
            // Keys take the form VOLUMETRIC_DATA:type1_type2, for example VOLUMETRIC_DATA:2_5.
            mol.properties().set("VOLUMETRIC_DATA:" + nextPair[0] + "_" + nextPair[1], currentVolData);
        }
        return mol;
    }


    double pairValue(final double[] point, final int color1, final int color2) throws AlignmentException
    {
        double point_val = 0;

        final double colorWeight = colors.getWeight(color1, color2);
        // Returns 0 for a zero, negative or NaN weight.
        if (!(colorWeight > 0.0f)) {
            return 0;
        }
        for (VolumeOverlapConstraint c : atomicConstraints) {
            // This overwrites the type scale and color weight stored on the constraints that the
            // inherited overlap methods also use. Selected constraints are not summed, and
            // disabled flags are not checked here.
            c.calcTypeScale(color1, color2, molecule1.getColors());
            c.setCurrentColorWeight(colorWeight);
            point_val += c.getValue(point);
        }
        for (VolumeOverlapConstraint c : pairConstraints) {
            c.calcTypeScale(color1, color2, molecule1.getColors());
            c.setCurrentColorWeight(colorWeight);
            point_val += c.getValue(point);
        }
        point_val *= scale;
        return point_val;
    }


    public void setScaleVis(final float scale)
    {
        this.scale = scale;
    }
    /**
     * Grid spacing along every axis, in coordinate units.
     */
    private float bin = 0.5f;


    public VolumeOverlapGrid(final AlignmentMolecule mol1, final AlignmentMolecule mol2) throws AlignmentException
    {
        super(mol1, mol2);
    }


    public VolumetricData volData(final int color1, final int color2) throws AlignmentException
    {
        final double[] point = new double[3];
        final float[] bins = {bin, bin, bin};
        final float[][] axis = {
            {bin, 0, 0},
            {0, bin, 0},
            {0, 0, bin}};

        final float[] origin = new float[3];

        origin[0] = (float) (pairBound(0, false, color1, color2) - margin);
        double xmax = pairBound(0, true, color1, color2) + margin;

        origin[1] = (float) (pairBound(1, false, color1, color2) - margin);
        double ymax = pairBound(1, true, color1, color2) + margin;

        origin[2] = (float) (pairBound(2, false, color1, color2) - margin);
        double zmax = pairBound(2, true, color1, color2) + margin;

        // Truncation drops the last partial bin: a span of 10.3 with bin 0.5 gives 20 bins.
        final int x_nbins = (int) ((xmax - origin[0]) / bin);
        final int y_nbins = (int) ((ymax - origin[1]) / bin);
        final int z_nbins = (int) ((zmax - origin[2]) / bin);

        final int total_points = z_nbins * y_nbins * x_nbins;
        System.err.println("total gridpoint : " + total_points);
        int cnt = 0;
        // Indexed as [z][y][x], while the loops below run x outermost.
        final float[][][] energy = new float[z_nbins][y_nbins][x_nbins];
        double last_tenth_pow = Double.MAX_VALUE;
        DecimalFormat d = new DecimalFormat("0.");
        for (int i = 0; i < x_nbins; ++i) {
            point[0] = origin[0] + (i) * bin;
            for (int j = 0; j < y_nbins; ++j) {
                point[1] = origin[1] + (j) * bin;
                for (int k = 0; k < z_nbins; ++k) {
                    point[2] = origin[2] + (k) * bin;
                    energy[k][j][i] = (float) pairValue(point, color1, color2);
                    //Print a message after every 10 percent completed.
                    ++cnt;
                    final double perc_done = ((double) cnt / total_points * 100f);
                    // A line is printed whenever the percentage modulo 10 falls, which happens
                    // when a 10% boundary is crossed. For example, 9.8 followed by 10.2 gives 0.2
                    // < 9.8. The first point always prints because the last value starts at
                    // Double.MAX_VALUE.
                    if (perc_done % 10 < last_tenth_pow) {
                        System.err.println(d.format(perc_done)+"%");
                    }
                    last_tenth_pow = perc_done % 10;
                }
            }
        }
        // Each axis vector has length bin along one coordinate axis.
        return new VolumetricData(axis, bins, origin, energy);
    }


    public TypePairIterator getIterator()
    {
        return typePairs;
    }
}
