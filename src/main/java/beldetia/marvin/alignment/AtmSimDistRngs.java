package beldetia.marvin.alignment;

class AtmSimDistRngs extends AtmSim {

    public AtmSimDistRngs(double d) {
        super(d);
    }

    @Override
    public double similarity() {
        if ((getFirstAtom() == -1) || (getSecondAtom() == -1)) {
            throw new
                    UnsupportedOperationException("Atom sequences must be defined beforehand.");
        }
        double sum = 0.;
        // Atoms with different colors score 0; otherwise the score is the mean overlap over all
        // range pairs.
        if (first.getSelectedValue() == second.getSelectedValue()) {
            int count = 0;
            first.reset();
            while (first.next()) {
                DistanceRange r1 = first.currentRange();
                second.reset();
                while (second.next()) {
                    DistanceRange r2 = second.currentRange();
                    sum += r1.overlap(r2);
                    count++;
                }
            }
            if (count > 0) {
                sum /= count;
            }
        }
        return sum;
    }
}
