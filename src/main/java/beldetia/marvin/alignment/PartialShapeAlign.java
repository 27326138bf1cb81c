/*
 * Refines the superposition of two molecules by gradient optimization of their Gaussian volume
 * overlap, with the target frame held still. align sets up both molecules' degrees of freedom from
 * an atom map, wraps them in FunctionTwoMols and hands that to an AlignmentBase optimizer.
 * FunctionTwoMols reports the objective, its gradient and a packed variable vector by delegating
 * to each molecule and to one shared VolumeOverlap. The target's settings for the run are restored
 * in a finally block.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.linalg.internals.ChangeCorrector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

final class PartialShapeAlign {

	private static Logger logger = Logger.getLogger(PartialShapeAlign.class.getName());

	/**
	 * rigid or flexible pair
	 */
	private static final class FunctionTwoMols extends Function {
		
	    /**
	     * The order of this list is the order in which the molecules read and write the shared
	     * variable and gradient arrays.
	     */
	    private final List<AlignmentMolecule> molecules;
	    private final VolumeOverlap overlap;
	    /**
	     * Nothing in this class adds to it; it is only handed to each molecule's gradient
	     * computation.
	     */
	    private final List<AlignmentConstraint> constraints = new ArrayList<AlignmentConstraint>();
	    

		FunctionTwoMols(AlignmentMolecule mol1, AlignmentMolecule mol2, int stepLimit, int timeLimit, double maxGradLimit) throws AlignmentException {
			super(stepLimit, timeLimit, maxGradLimit);
	
			// Only Gaussian-sum node lists are accepted, and anything else fails before any state
			// is built.
			if (!(mol1.nodes instanceof NodeSum) || !(mol2.nodes instanceof NodeSum)) {
				throw new IllegalArgumentException("Gaussian sum is requested.");
			}

			molecules = new ArrayList<AlignmentMolecule>(); 
			molecules.add(mol1);
			molecules.add(mol2);
			status.addStatusMol(mol1.getStatus());
			status.addStatusMol(mol2.getStatus());
		
			overlap = new VolumeOverlap(mol1, mol2);
				
			// One slot for each variable of both molecules, shared by the optimizer, the gradient
			// and the variable exchange.
			int size = mol1.getVariableCount() + mol2.getVariableCount();
			gradient = new double[size];
			variables = new double[size];
			
			// Dihedral positions are assigned one after another across both molecules: two
			// length-1 dihedrals in mol1 get 0 and 1, and a dihedral in mol2 then gets 2.
			int posDih = 0;
			for (int j = 0; j < molecules.size(); j++) {
	            AlignmentMolecule m = molecules.get(j);
				if (!m.isRigidMol()) {
					for (Dihedral dih: ((FlexibleMolecule)m).getDihedrals()) {
						dih.setPosition(posDih);
						posDih += dih.getLength();
					}
				}
			}
		}

		@Override
		void setVisualizer(Visualizer visualizer) {
			super.setVisualizer(visualizer);
		}

		@Override
		void initialize() {
			super.initialize();
			for (int i = 0; i < molecules.size(); i++) {
	            AlignmentMolecule m = molecules.get(i);
				if (!m.isRigid()) {
					((FlexibleMolecule)m).resetProximities();				
				}
			}
		}
		
		public void setMode(VolumeOverlap.MODE mode) {
			overlap.setMode(mode);
		}

		public void setProximity(boolean enableLocal) {
			for (AlignmentMolecule m: molecules) {
				if (!m.isRigid()) {
					((FlexibleMolecule)m).setEnableProximityConstraints(enableLocal);
				}
			}
		}
		
		@Override
		void updateModel() {
			for (AlignmentMolecule m: molecules) {
				m.resetDofIndex();
			}
			// Gaussian products are refreshed only in FULL mode, before the overlap update.
			if (overlap.getMode() == VolumeOverlap.MODE.FULL) {
				for (AlignmentMolecule m: molecules) {
					m.updateGaussianProducts();
				}
			}
			try {
				overlap.update();
			} catch (AlignmentException e) {
				throw new IllegalStateException(e);
			}
		}
		
		@Override
		public double getFunctionValue() {
			// The objective is the internal energy of each flexible molecule plus the weighted
			// overlap.
			double score = 0.0;
			for (AlignmentMolecule m: molecules) {
				if (!m.isRigid()) {
					score += ((FlexibleMolecule)m).functionValue();
				}
			}
			try {
				score += weightedOverlap();
			} catch (AlignmentException e) {
				throw new IllegalStateException(e);
			}
			return score;
		}

		public double[] getFunctionGradient() {
			if (visualizer != null) {
				visualizer.showSteps();
			}
			// Counts optimizer steps, once per gradient evaluation.
			stepCount++;
			
			try {
				// the gradient is rebuilt from zero on every call
				Arrays.fill(gradient, 0.0);
				// Each molecule adds its share, then the overlap adds its contribution into the
				// same array.
				for (AlignmentMolecule m: molecules) {
					m.computeGradient(gradient, constraints);
				}
				gradient = overlap.gradient(gradient);
			} catch (AlignmentException e) {
				throw new IllegalStateException(e);
			}
			return gradient;
		}

		@Override
		public boolean setVariables(double[] vars) {
			for (AlignmentMolecule m: molecules) {
				m.setVariables(variables);
			}
			// Changes to the molecules must be propagated before the next value or gradient is
			// read.
			updateModel();
			return true;
		}

		@Override
		public double[] getVariables() {
            for (Iterator<AlignmentMolecule> it = molecules.iterator(); it.hasNext();) {
                AlignmentMolecule m = it.next();
                // Each molecule writes its part into the one shared array.
                variables = m.getVariables(variables);
			}
			return variables;
		}

		private double weightedOverlap() throws AlignmentException {
			return overlap.getWeightedOverlap();
		}
		
		@Override
		public void fillStatus() {
			// The constraint score sums the energies of the flexible molecules' wishes; a null
			// wish list adds nothing.
			double constraintScore = 0.0;
			for (AlignmentMolecule mol: molecules) {
				if (!mol.isRigid()) {
		            FlexibleMolecule m = (FlexibleMolecule) mol ;
		            List wishes = m.getWishes();
		            if (wishes != null) {
		                for (MolecularConstraint mc: (List<MolecularConstraint>) wishes) {
		                    constraintScore += mc.getEnergy();
		                }
		            }
		            m.fillWarningInfo();
				}
			}
			status.setConstraintScore(constraintScore);
			try {
				status.setVolumeScore(weightedOverlap());
			} catch (AlignmentException e) {
				throw new IllegalStateException(e);
			} 
		}
		
		@Override
		public ChangeCorrector getChangeCorrector() {
			return new ChangeCorrector() {

				@Override
				public double[] correct(double[] vars) {
					for (AlignmentMolecule mol: molecules) {
						// resetDofIndex is called again in updateModel
						mol.resetDofIndex();
				        for (Iterator<DegreeOfFeedom> it = mol.getDofIterator(); it.hasNext();) {
				            DegreeOfFeedom dof = it.next();
				            // Only enabled angular degrees of freedom, dihedrals and Euler
				            // rotations, are passed through Function.angleDiff after each
				            // optimizer change.
				            if (dof.isEnabled() && (dof instanceof Dihedral || dof instanceof EulerRotate)) {
				            	vars[dof.getPosition()] = Function.angleDiff(vars[dof.getPosition()]);
				            }
				        }
					}
					return vars;
				}

			};
			
		}
		
		void prepareMolecules() throws AlignmentException {
			for (AlignmentMolecule m: molecules) {
				m.checkCoordinates();
				m.checkBondLengths();
			}
		}
		
		@Override
		public void setGr(GradientOptimization gr) {
		}
    }
	
	/**
	 * Keeps the target in place and optimizes the volume overlap,
	 * holding the atoms that take part in the map fixed.
	 */
	static double align(AlignmentMolecule query, AlignmentMolecule target, int[] targetAndQueryMap, Visualizer visualizer) {
	    try{

	        AlignmentBase base = new AlignmentBase();
	        base.setVisualizer(visualizer);
	        base.addAlignmentMolecule(query);
	        base.addAlignmentMolecule(target);
	        
	        // Target translation and rotation are disabled for this run and enabled again in the
	        // finally block.
	        target.setEnableTranslateAndRotate(false);
	        target.getStatus().resetForNewMap();
	        
			if (!target.isRigidMol()) {
				FlexibleMolecule targetMol = (FlexibleMolecule) target;
				
				targetMol.setEnableProximityConstraints(true);
				
				BitSet atoms = new BitSet();
				// The array index is the target atom: a map {5,-1,1} marks target atoms 0 and 2.
				for (int i = 0; i < targetAndQueryMap.length; i++) {
					if (targetAndQueryMap[i] != -1) {
						atoms.set(i);
					}
				}
				if (logger.isLoggable(Level.FINE)) {
					logger.log(Level.FINE, " These atoms are held fixed during shape align: " + atoms);					
				}
				targetMol.setOneSideRotationForAtoms(atoms);
				targetMol.setEnabledForAtoms(atoms);
			}

			query.getStatus().resetForNewMap();
			if (!query.isRigidMol()) {
				FlexibleMolecule queryMol = (FlexibleMolecule) query;
				
				queryMol.setEnableProximityConstraints(true);
				
				BitSet atoms = new BitSet();
				// The array values are query atoms: the same map {5,-1,1} marks query atoms 5 and
				// 1.
				for (int i = 0; i < targetAndQueryMap.length; i++) {
					if (targetAndQueryMap[i] != -1) {
						atoms.set(targetAndQueryMap[i]);
					}
				}
				if (logger.isLoggable(Level.FINE)) {
					logger.log(Level.FINE, " These atoms are held fixed during shape align: " + atoms);					
				}
				queryMol.setOneSideRotationForAtoms(atoms);
				queryMol.setEnabledForAtoms(atoms);
			}

	        FunctionTwoMols func = new FunctionTwoMols(query, target, base.stepLimit, base.timeLimit, base.maxGradLimit);
	        base.setConvergenceLimit(0.01);
	        base.function = func;
	        
	        // Updating the model and then reading the variables fills the packed array from the
	        // current coordinates before optimization starts.
	        func.updateModel();
	        func.getVariables();

	        func.setProgressBarCounterStart(0);
	        func.resetCounters();
	        
	        // FULL mode also makes updateModel refresh Gaussian products on each step.
	        func.setMode(VolumeOverlap.MODE.FULL);
	        
	        base.optimize();
	        
	        // The returned score is the absolute value of the weighted overlap after optimization.
	        return Math.abs(func.overlap.getWeightedOverlap());
		} catch (AlignmentException e) {
			throw new IllegalStateException(e);
		} finally {
			// Runs on success and on failure alike; only the target's settings are restored here,
			// and the query keeps the per-atom settings made above.
			target.getStatus().resetForNewMap();
			try {
				target.setEnableTranslateAndRotate(true);
			} catch (AlignmentException e) {
				throw new IllegalStateException(e);
			}
			if (!target.isRigid()) {
				
				FlexibleMolecule targetMol = (FlexibleMolecule) target;
				targetMol.enableAllDihedrals();
				targetMol.setAllRotationSides();
			}
		}
	}

}
