/*
 * Produces at most two fixed pairings between the first one to three shape nodes of query and
 * target, one pairing per addConstraints call. Step 0 pairs nodes index for index up to the common
 * length. Step 1 swaps the first two nodes and keeps the third pair only when both sides have
 * three. Later calls return false until reset sets step back to zero.
 */
package beldetia.marvin.alignment;

final class OrientationSimple extends Orientation {

    private int step;
    private final ShapeElementNode[] queryNodes;
    private final ShapeElementNode[] targetNodes;

    public OrientationSimple(AlignmentMolecule query, AlignmentMolecule target) throws AlignmentException {
        super(query, target);
        queryNodes = query.getShapeNodes();
        targetNodes = target.getShapeNodes();
        // Both lists must hold one to three nodes, so every index used below exists.
        if (queryNodes.length > 3 || targetNodes.length > 3) {
        	throw new AlignmentException("Simple orientation is only for or three two selected atoms "+queryNodes.length+" "+targetNodes.length);
        } else if ((queryNodes.length < 1) || (targetNodes.length < 1)){
        	throw new AlignmentException("Simple orientation is only for or three two selected atoms "+queryNodes.length+" "+targetNodes.length);
        }
        step = 0;
    }
    
    @Override
    public boolean addConstraints() {
    	int queryLength = queryNodes.length;
    	int targetLength = targetNodes.length;
    	if (step==0) {
    		constraints.add(new AlignmentConstraint(targetNodes[0], queryNodes[0], 10.0, 0, PotentialType.QUADRATIC));
    		if ((queryLength>1) && (targetLength>1)) {
    			constraints.add(new AlignmentConstraint(targetNodes[1], queryNodes[1], 10.0, 0, PotentialType.QUADRATIC));
    		}    			
    		if ((queryLength==3) && (targetLength==3)) {
    			constraints.add(new AlignmentConstraint(targetNodes[2], queryNodes[2], 10.0, 0, PotentialType.QUADRATIC));
    		}    			
    	} else if (step==1) {
    		// With one node on each side there is no other pairing, and step is not advanced, so
    		// repeated calls keep returning false.
    		if ((queryLength==1) && (targetLength==1)) return false;
    		
    		// Example: query 1 and target 2 give (t0,q0) at step 0 and (t1,q0) at step 1.
    		if ((queryLength==1) && !(targetLength==1)) 
    			constraints.add(new AlignmentConstraint(targetNodes[1], queryNodes[0], 10.0, 0, PotentialType.QUADRATIC));
    		if (!(queryLength==1) && (targetLength==1)) 
    			constraints.add(new AlignmentConstraint(queryNodes[1], targetNodes[0], 10.0, 0, PotentialType.QUADRATIC));
    		// Example: query 2 and target 3 give (t0,q0),(t1,q1) at step 0 and (t0,q1),(t1,q0) at
    		// step 1; the third target node stays unpaired.
    		if ((queryLength>1) && (targetLength>1)) {
    			constraints.add(new AlignmentConstraint(targetNodes[0], queryNodes[1], 10.0, 0, PotentialType.QUADRATIC));
    			constraints.add(new AlignmentConstraint(targetNodes[1], queryNodes[0], 10.0, 0, PotentialType.QUADRATIC));
    		}
    		if ((queryLength==3) && (targetLength==3)) {
    			constraints.add(new AlignmentConstraint(targetNodes[2], queryNodes[2], 10.0, 0, PotentialType.QUADRATIC));
    		}        	
    	} else return false;
    	step++;
        return true;
    }


    @Override
    public boolean areConstraintsAddable() {
    	return false;
    }
    
    @Override
    public int getOrientationCount() {
        // Matches the two steps that addConstraints can emit.
        return 2;
    }

    @Override
    public void reset() {
        step = 0;
    }

}
