package beldetia.marvin.alignment;

/**
 * Potential that keeps two atoms apart; the contact distance is the sum of their van der Waals
 * radii.
 */
interface ProximityPotential extends PotentialFunction {

    void setVanDerWaalsRadius(double vanDerWaalsRadius);
}
