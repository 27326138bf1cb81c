package beldetia.marvin.alignment;

class AtmSimTriangles extends AtmSim {

    DistanceRangeIterator v1;
    DistanceRangeIterator h1;
    DistanceRangeIterator v2;
    DistanceRangeIterator h2;

    public AtmSimTriangles(double d) {
        super(d);
    }

    @Override
    public void setFirstSet(DistanceRangeSet s) {
        v1 = new DistanceRangeIterator(s, tolerance);
        h1 = new DistanceRangeIterator(s, tolerance);
    }

    @Override
    public void setSecondSet(DistanceRangeSet s) {
        v2 = new DistanceRangeIterator(s, tolerance);
        h2 = new DistanceRangeIterator(s, tolerance);
    }

    @Override
    public double similarity() {
        if ((getFirstAtom() == -1) || (getSecondAtom() == -1)) {
            throw new
                    UnsupportedOperationException("Atom sequences must be defined beforehand.");
        }
        double sum = 0.;
        // v1 and h2 carry the selected colors of the two atoms; different colors give 0.
        if (v1.getSelectedValue() == h2.getSelectedValue()) {
            int count = 0;
            v1.reset();
            while (v1.next()) {
                DistanceRange m11 = v1.currentRange();
                int v1Ind = v1.getPartner();
                h1.reset();
                while (h1.next()) {
                    DistanceRange m12 = h1.currentRange();
                    int h1Ind = h1.getPartner();
                    // Pairs with the same partner atom on both sides form no triangle.
                    if (v1Ind == h1Ind) {
                        continue;
                    }

                    DistanceRange m1 = v1.rangeSet.getRange(v1Ind, h1Ind, tolerance);
                    v2.reset();
                    while (v2.next()) {
                        DistanceRange m21 = v2.currentRange();
                        int v2Ind = v2.getPartner();
                        h2.reset();
                        while (h2.next()) {
                            DistanceRange m22 = h2.currentRange();
                            int h2Ind = h2.getPartner();
                            if (v2Ind == h2Ind) {
                                continue;
                            }
                            DistanceRange m2 = v2.rangeSet.getRange(v2Ind, h2Ind, tolerance);
                            // Both pairings of the two edges are scored, so a triangle matches
                            // whichever way round its partners sit.
                            double val1 = m11.overlap(m21) * m12.overlap(m22);
                            double val2 = m11.overlap(m22) * m12.overlap(m21);
                            // The third edge, between the two partners, weights the score.
                            sum += (val1 + val2) * m1.overlap(m2);
                            count++;
                        }
                    }
                }
            }
            if (count > 0) {
                sum /= count;
            }
        }
        return sum;
    }

    @Override
    public int getFirstAtom() {
        return v1.getSelectedAtom();
    }

    @Override
    public void selectFirst(int argSerial) {
        // Both iterators of a side must select the same atom.
        v1.select(argSerial);
        h1.select(argSerial);
    }

    @Override
    public int getSecondAtom() {
        return h2.getSelectedAtom();
    }

    @Override
    public void selectSecond(int argSerial) {
        v2.select(argSerial);
        h2.select(argSerial);
    }
}
