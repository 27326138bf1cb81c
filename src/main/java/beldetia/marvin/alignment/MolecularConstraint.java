/*
 * Constraint between two nodes of the same molecule: the two-node constructor rejects nodes with
 * different molecule IDs, and isMatch recomputes the distance before the potential judges it.
 */
package beldetia.marvin.alignment;

class MolecularConstraint extends Constraint implements Matchable{

    MolecularConstraint(){
        super(null, null, null);
    }

    MolecularConstraint(ShapeElementNode node0, ShapeElementNode node1, PotentialFunction p) {
        super(node0, node1, p);

        if (node0!=null && node1!=null && node0.getMolID() != node1.getMolID()){
            throw new UnsupportedOperationException();
        }
    }

    public int getMolID(){
        return node1.getMolID();
    }

    /**
     * Returns true if the
     * quality of match is within the permitted bounds.
     */
    @Override
    public boolean isMatch() {
        updateDistance();
        return potential.isOk(dist);
    }
}
