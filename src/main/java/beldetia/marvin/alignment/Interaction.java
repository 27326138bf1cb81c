package beldetia.marvin.alignment;

import java.io.Serializable;

/**
 * Simple interface to be used between edges of an interaction graph
 *
 */
interface Interaction extends Serializable {
    /**
     * Edge endpoints in the interaction graph.
     */
    ShapeElement getNode1();
    ShapeElement getNode2();
    double getDist();
    double getDistSQ();
    double derivateDividedByDist();
    double getEnergy();
    void update();
}
