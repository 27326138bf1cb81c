/*
 * Extends NodeSimple with a potential function that the constructor stores and a getter returns
 * unchanged.
 */
package beldetia.marvin.alignment;

class ModelNode extends NodeSimple {

    /**
     * Set once in the constructor and never reassigned in this class.
     */
    private PotentialFunction potentialFunction;


    public ModelNode(int index, int numMolecules, double coordinates[], PotentialFunction potentialFunction, int type) {
        super(index, numMolecules, coordinates, type, -1);
        this.potentialFunction = potentialFunction;
    }


    public PotentialFunction getPotentialFunction() {
        return potentialFunction;
    }
}
