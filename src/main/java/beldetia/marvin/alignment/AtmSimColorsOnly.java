package beldetia.marvin.alignment;

/**
 * Class for calculating similarity of atoms purely based on colors
 */
class AtmSimColorsOnly extends AtmSim {

    public AtmSimColorsOnly() {
        super(0.);
    }

    @Override
    public double similarity() {
        // Similarity is 1 when the two selected colors are equal and 0 otherwise; the tolerance is
        // unused.
        if (first.getSelectedValue() == second.getSelectedValue()) {
            return 1.;
        } else {
            return 0.;
        }
    }
}
