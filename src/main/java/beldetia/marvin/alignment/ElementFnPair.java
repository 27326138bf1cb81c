package beldetia.marvin.alignment;

/**
 * The overlap of two element functions, itself an element function centred between them.
 * Call update() after the elements moved.
 */
interface ElementFnPair extends ElementFn {

    /**
     * Recomputes the centre distance and the overlap from the current coordinates.
     */
    void update();

    /**
     * Distance between the two centres at the last update.
     */
    double getDistance();

    /**
     * Derivative of the overlap by the centre distance, divided by that distance.
     */
    double getDerivateDividedByDist();
}
