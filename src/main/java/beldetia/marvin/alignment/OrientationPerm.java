/*
 * Generates candidate node pairings between two molecules by enumerating one-to-one maps from the
 * shorter shape-node list into the longer one. A backtracking search gives each shorter node an
 * index into the longer list and rejects indices already taken. Once the last position is
 * accepted, the whole map becomes one quadratic constraint per pair. Each addConstraints call
 * moves the search on by one map: findFirst after reset, findNext afterwards.
 */
package beldetia.marvin.alignment;

import java.util.Arrays;
import java.util.BitSet;

/**
 * Enumerates every one-to-one mapping of the shorter node list onto the longer one
 * and adds a constraint for each mapped pair.
 */ 
final class OrientationPerm extends Orientation {
	
	private final ShapeElementNode[] longerNodes;
	private final ShapeElementNode[] shorterNodes;
	private BacktrackingMy backtracking;
	private boolean needsReset = false;

    public OrientationPerm(AlignmentMolecule query, AlignmentMolecule target) throws AlignmentException {
        super(query, target);
        
        // When both lists have the same length, the query takes the shorter role.
        if (query.getShapeNodes().length > target.getShapeNodes().length) {
        	longerNodes = query.getShapeNodes();
        	shorterNodes = target.getShapeNodes();
        } else {
        	shorterNodes = query.getShapeNodes();
        	longerNodes = target.getShapeNodes();
        }
        reset();
    }

    // every pair is accepted
    private boolean isValidPair(int ndx1, int ndx2) {
    	return true;
    }
    
    private final class BacktrackingMy extends Backtracking {

		/**
		 * Marks the longer-list indices already used by earlier positions of the current partial
		 * map.
		 */
		private final BitSet visited = new BitSet();
		
		public BacktrackingMy(int[] lastIndex) {
			super(lastIndex.length, lastIndex);
		}
		
		@Override
		protected void processBeforeNext() {
		}
		
		@Override
		protected void processAfterNext() {
			visited.set(getValue(), false);
		}
		
		@Override
		protected boolean good() {
			int pos = getPos();
			int val = getValue();
			if (visited.get(val)) {
				return false; // already visited
			}
			if (!isValidPair(pos, val)) {
				return false;
			}
			// At the final position the complete map is emitted; the last value is not marked,
			// since no later position can reuse it.
			if (pos == shorterNodes.length - 1) {
				for (int i = 0; i < shorterNodes.length; i++) {
					constraints.add(new AlignmentConstraint(shorterNodes[i], longerNodes[getValue(i)], 10.0, 0, PotentialType.QUADRATIC));
				}
			} else {
				visited.set(val, true);
			}
			return true;
		}
    	
    }

    @Override
    public boolean addConstraints() {
    	if (needsReset) {
    		needsReset = false;
    		return backtracking.findFirst();
    	} else {
   			return backtracking.findNext();    		
    	}
    }

    @Override
    public boolean areConstraintsAddable() {
    	return false;
    }
    
    @Override
    public int getOrientationCount() {
    	// Counts maps as a falling product: a shorter list of 2 and a longer list of 4 give 4*3 =
    	// 12, and an empty shorter list gives 1.
    	int ret = 1;
    	for (int i = 0; i < shorterNodes.length; i++) {
    		ret *= (longerNodes.length - i);
    	}
    	return ret;
    }

    @Override
    public void reset() {
    	// Each position's bound is the longer list's length, so every value indexes into
    	// longerNodes.
    	int[] lastIndex = new int[shorterNodes.length];
    	Arrays.fill(lastIndex, longerNodes.length);
    	backtracking = new BacktrackingMy(lastIndex);
    	needsReset = true;
    }
    
}
