package beldetia.marvin.alignment;

class AtmSimDistRngsPerm extends AtmSim {

    public AtmSimDistRngsPerm(double d) {
        super(d);
    }

    @Override
    public double similarity() {
        if ((getFirstAtom() == -1) || (getSecondAtom() == -1)) {
            throw new
                    UnsupportedOperationException("Atom sequences must be defined beforehand.");
        }
        DistanceRangeIterator v = first;
        DistanceRangeIterator h = second;

        // v is made the iterator with fewer pairs, so each of its ranges can get a distinct
        // partner in h.
        if (v.getPairCount() > h.getPairCount()) {
            v = second;
            h = first;
        }
        v.reset();
        double[][] matrix =
                new double[v.getPairCount()][h.getPairCount()];

        int xCounter = 0;
        while (v.next()) {
            int yCounter = 0;
            DistanceRange r1 = v.currentRange();
            h.reset();
            while (h.next()) {
                DistanceRange r2 = h.currentRange();
                matrix[xCounter][yCounter++] = r1.overlap(r2);
            }
            xCounter++;
        }

        // m choose n
        double max = -1.;
        // Every way of choosing v-count columns of h, under every ordering, is tried; the cost
        // grows factorially with pair count.
        CombinationGenerator cp = new CombinationGenerator(h.getPairCount(), v.getPairCount());
        PermutationGenerator pg = new PermutationGenerator(v.getPairCount());
        while (cp.hasNext()) {
            int[] current = cp.next();
            pg.reset();
            while (pg.hasNext()) {
                double val = 0.;
                int[] perm = pg.next();
                for (int i = 0; i < current.length; i++) {
                    val += matrix[i][current[perm[i]]];
                }
                if ((max == -1) || (val > max)) {
                    max = val;
                }
            }

        }
        // The best total overlap is averaged per pair of v.
        max /= v.getPairCount();
        return max;
    }
}
