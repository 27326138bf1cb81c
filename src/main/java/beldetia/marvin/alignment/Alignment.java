/*
 * Aligns two or more molecules by optimizing a combined volume-overlap and constraint function
 * over many starting orientations and conformers, and keeps the pass with the lowest summed score.
 * With two molecules, align builds one orientation generator and runs an optimization pass for
 * each orientation of each conformer. With more molecules, it builds orientations of every other
 * molecule against a fixed one and steps through all their combinations, adding each orientation's
 * constraints before a pass and removing them after. MCS mode instead hands the work to
 * MMPAlignment and stores the result in mmpResult, which then takes precedence in tanimoto,
 * getVolumeScore and getRmsd. Changing molecules or constraints, or calling align again, clears
 * bestStatus, and most of these also clear mmpResult.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.alignment.AlignmentProperties.ColorNotSpecifiedCase;
import beldetia.marvin.alignment.AlignmentProperties.ColoringScheme;
import beldetia.marvin.alignment.AlignmentProperties.FlexibilityMode;
import beldetia.marvin.alignment.AlignmentProperties.NodeType;
import beldetia.marvin.alignment.AlignmentProperties.OrientationType;
import beldetia.marvin.alignment.AlignmentProperties.ShapeDescriptorPoints;
import beldetia.marvin.alignment.VolumeOverlap.MODE;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.linalg.GradientOptimization.GradientOptimizationException;
import beldetia.struc.Molecule;

import java.util.BitSet;
import java.util.List;
import java.util.Random;

/**
 * Alignment of molecules.
 */
public class Alignment extends AlignmentBase {

	/**
	 * Progress units per optimization pass. Each pass sets the counter to progressStep times this
	 * value, and the bar maximum is this value times the expected number of passes.
	 */
	static final int STEPCOUNT_DEFAULT_FOR_PROGRESS_BAR = 1500;
	/**
	 * Weight of every constraint created by addUserConstraint.
	 */
	final static double USER_WEIGHT = 50;
	static boolean debug = false;
	static boolean debugPrint = false;

	private int minimumCommonSize = 6; // number of the smallest common substructure..
	/**
	 * Best pass result so far: scores plus aligned coordinates for each molecule. Null means no
	 * pass has finished since the last reset, which align reports as TooDissimilarException.
	 */
	private Status bestStatus = null;
	/**
	 * Conformers tried for each orientation set. A value of -1 makes align replace it with
	 * getConformerCount().
	 */
	private int conformerCount = 1;
	/**
	 * Number of passes used to size the progress bar. In the multi-molecule dry run,
	 * initOrientations increments it once per pass it would have run.
	 */
	private int orientationCount = 0;

	private OrientationType orientationType;
	/**
	 * Slot of the orientation array that advanceOrientations is currently stepping. It goes back
	 * to 0 after every successful advance.
	 */
	private int orientationIndex = 0;

	private AlignmentAccuracyMode accuracyMode = AlignmentAccuracyMode.NORMAL;

	/**
	 * Set by initFunction when every molecule has at least selectionThreshold selected nodes. It
	 * switches passes to the SELECTED-then-ATOMIC stage schedule and allows the extra ATOMIC
	 * refinement after the search.
	 */
	private boolean useSelectedFlex = false;
	private final int selectionThreshold = 4;

	/**
	 * Passes run in the current align call; it places the progress counter.
	 */
	private int progressStep = 0;
	/**
	 * False only during align's dry run, where initOrientations counts orientations instead of
	 * optimizing.
	 */
	private boolean optimizing = true;

	/**
	 * Result of MCS mode. While non-null, it overrides the Gaussian-based scores.
	 */
	private MMPAlignmentResult mmpResult;

	public Alignment() {
		this(AlignmentProperties.GAUSS_FAST_EXTENDED_ATOMTYPE);
	}
	public Alignment(AlignmentProperties prop) {
		this.setProperty(prop);
	}

	@Override
	public Molecule getMoleculeWithAlignedCoordinates(int i) {
		return super.getMoleculeWithAlignedCoordinates(i);
	}

	public void setMode(AlignmentAccuracyMode mode) {
		this.accuracyMode = mode;
	}

	@Override
	public Molecule getAlignedMoleculesAsFragments() {
		return super.getAlignedMoleculesAsFragments();
	}

	/**
	 * Returns the orientation type.
	 * @return orientation type
	 */
	public OrientationType getOrientationType() {
		return orientationType;
	}

	@Override
	public final void setProperty(AlignmentProperties p)  {
		super.setProperty(p);
		// The orientation type is copied from the properties; setOrientationType can override it
		// later. The method is final, so the constructor's call reaches this body in every
		// subclass.
		this.orientationType = p.getOrientation();  
	}

	/**
	 * Sets the number of conformers to align.
	 * For each conformer every possible alignment between the two molecules will be done.
	 * 
	 * @param conformerCount number of conformers to align.
	 */
	public void setConformerCount(int conformerCount) {
		this.conformerCount = conformerCount;
	}

	/**
	 * Builds a flexible molecule from orig with uniform coloring and simple nodes, randomizes its
	 * rotatable dihedrals, then relaxes it with a gradient optimizer down to an RMS gradient of
	 * 0.001. A molecule without rotatable bonds is returned as orig itself. Factory errors become
	 * IllegalArgumentException; optimizer errors, and non-convergence without cancellation, become
	 * IllegalStateException.
	 */
	public static Molecule randomizeRotatableDihedrals(Molecule orig,
			Random rand) {
		AlignmentMoleculeFactory ff = new AlignmentMoleculeFactory();    
		AlignmentMolecule am = null;
		ff.setColor(ColoringScheme.SAME);
		ff.setNodeType(NodeType.SIMPLE);


		try {
			am = ff.generate(
					0, 
					orig, 
					false, 
					true);
			if (am.getRotBondCount() == 0){
				return orig;
			}
		} catch (AlignmentException e) {
			throw new IllegalArgumentException(e);
		}

		// The cast expects a molecule with rotatable bonds to come back as a FlexibleMolecule; any
		// other type would throw ClassCastException here.
		FlexibleMolecule fm = (FlexibleMolecule)am;
		fm.randomizeDihedrals(rand);

		try {
			FunctionOneFlexibleMol function = new FunctionOneFlexibleMol(
					fm,
					-1,
					-1,
					0,
					0.001);
			GradientOptimization optimization = new GradientOptimization(function);
			optimization.setGradientRMSLimit(0.001);
			optimization.run();
			// Non-convergence is tolerated only when the function itself was cancelled.
			if (!optimization.isOptimizationConverged() && !function.isCancelled()){
				throw new IllegalStateException("Optimization was not converged.");
			}

		} catch (AlignmentException e) {
			throw new IllegalStateException(e);
		} catch (GradientOptimizationException e) {
			throw new IllegalStateException(e);
		}

		return fm.getCurrentMolecule();
	}

	/**
	 * Sets status DISABLED_GAUSS on every constraint from constraint_start on that has status
	 * ENABLED and joins the same two nodes as constraint, in either order.
	 */
	void disableMatchingConstraints(
			AlignmentConstraint constraint, 
			int constraint_start) {
		// Constraints before constraint_start are never touched. Example: for a constraint joining
		// A and B, enabled constraints A–B and B–A from that index on both become DISABLED_GAUSS.
		for (int i=constraint_start;i<constraints.size();++i){
			AlignmentConstraint c = constraints.get(i);
			if (c.getStatus() == AlignmentConstraint.ENABLED && 
					(c.getNode1().equals(constraint.getNode1()) &&
					c.getNode2().equals(constraint.getNode2()) ||
					c.getNode1().equals(constraint.getNode2()) &&
					c.getNode2().equals(constraint.getNode1()))
					){
				if (c.getPotentialType() == PotentialType.QUADRATIC){
					System.err.println(i+" "+c);
					// An enabled quadratic constraint is never disabled; reaching one aborts
					// the call.
					throw new UnsupportedOperationException("dont disable quadratic");
				}
				c.setStatus(AlignmentConstraint.DISABLED_GAUSS);
			}
		}
	}

	/**
	 * Delegates to the shared molecule factory used by the base class.
	 */
	public void setColoringScheme(ColoringScheme col){
		factory.setColor(col);
	}

	public void addNodeColorWeight(int typeA, int typeB, double weight){
		// Adds a coloring weight between node types typeA and typeB in the factory's current color
		// scheme.
		factory.getColor().addWeight(typeA, typeB, weight);
	}

	public void setDefaultNodeWeightBehavior(ColorNotSpecifiedCase cnsc){
		factory.getColor().setNotSpec(cnsc);
	}

	public void setOrientationType(OrientationType ot) {
		this.orientationType = ot;
		// Only SIMPLE changes the factory, switching its shape descriptor points to
		// MAX_DISTANCE_WITH_CENTER; other types leave the factory setting as it was.
		if (ot ==  OrientationType.SIMPLE){
			factory.setShapeDescriptorPoints(ShapeDescriptorPoints.MAX_DISTANCE_WITH_CENTER);
		}
	}

	@Override
	public void removeAllConstraints() {
		super.removeAllConstraints();
		// A status computed with the removed constraints no longer describes the setup.
		bestStatus = null;
	}

	@Override
	public void removeAllMolecules() {
		super.removeAllMolecules();
		bestStatus = null;    
		mmpResult = null;
	}

	@Override
	public void addMolecule(Molecule m, boolean isLocked,boolean canTR) throws AlignmentException {
		// Cached results are cleared before super.addMolecule, so they are dropped even if adding
		// fails.
		bestStatus = null;
		mmpResult = null;
		super.addMolecule(m, isLocked,canTR);
	}

	/**
	 * Pins node n1 of molecule m1 to node n2 of molecule m2 with a quadratic constraint of weight
	 * 50 and limit 1, then marks both nodes assigned. disableMatchingConstraints throws instead of
	 * disabling such a constraint while it is enabled.
	 */
	public void addUserConstraint(
			int m1, int n1, int m2, int n2) throws AlignmentException{

		this.addAlignmentConstraint(
				m1,n1,
				m2,n2,
				USER_WEIGHT, 
				1, //limit
				PotentialType.QUADRATIC,
				AlignmentConstraint.ADDED_BY_USER
				);
		AlignmentMolecule am1 = molecules.get(m1);
		AlignmentMolecule am2 = molecules.get(m2);
		am1.setAssigned(n1, true);
		am2.setAssigned(n2, true);
		bestStatus = null;
	}

	/**
	 * Two locked molecules get an OrientationNull. Otherwise the generator follows
	 * orientationType, and any type other than SIMPLE or ALL_PERM ends in an exception; align
	 * calls this only when the type is not ALIGN_AS_IS.
	 */
	private Orientation createOrientation(
			AlignmentMolecule am1, AlignmentMolecule am2) throws AlignmentException{
		if (!am1.isEnableTranslateAndRotate() && !am2.isEnableTranslateAndRotate()) {
			return new OrientationNull(am1, am2);
		}

		// the movable molecule goes first
		if (!am1.isEnableTranslateAndRotate() && am2.isEnableTranslateAndRotate()){
			AlignmentMolecule tmp = am1;
			am1 = am2;
			am2 = tmp;
		}

		if (orientationType == OrientationType.MCS) {
			throw new UnsupportedOperationException(
					"Cannot use MCS orientation here anymore. " +
					"Please call the more advanced "+MMPAlignment.class.getName()+" instead. " +
					"Note that this property will be removed in future releases."
			);
		} else if (orientationType == OrientationType.SIMPLE) {
			return new OrientationSimple(am1, am2);
		} else if (orientationType == OrientationType.ALL_PERM){
			return new OrientationPerm(am1, am2);
		}
		throw new IllegalStateException(
				"Incompatible orientation type has been found.");
	}    

	/**
	 * Refreshes derived data after coordinates are set. Ring centers are updated only in SELECTED
	 * mode and Gaussian products only in FULL mode; flexible molecules also get constraints and
	 * dihedrals updated and proximities reset.
	 */
	private void prepareMolecule(AlignmentMolecule am){
		am.update();
		if (accuracyMode.getMode()==MODE.SELECTED) {
			am.updateRingCenters();
		}    
		if (accuracyMode.getMode()==MODE.FULL) {
			am.updateGaussianProducts();
		}
		if (!am.isRigid()){
			FlexibleMolecule fm = (FlexibleMolecule)am;
			fm.updateConstraints();
			fm.updateDihedrals();
			fm.resetProximities();
		}
	}

	/**
	 * Returns the Tanimoto coefficient.
	 * @return Tanimoto coefficient
	 * @throws AlignmentException
	 * 
	 */
	public double tanimoto() throws AlignmentException{
		// -1 marks the coefficient as undefined for any molecule count other than two.
		if (molecules.size()!=2) {
			return -1d;
		}

		if (mmpResult!=null) {
			return mmpResult.getShapeTanimoto();
		}

		// Builds the function lazily, so the coefficient is available before align.
		if (function==null) {
			initFunction();
		}
		FunctionMoreMols m12 = (FunctionMoreMols)function;

		m12.setMode(accuracyMode.getMode());

		// overlaps[0] is used as the cross overlap of the two molecules. All its terms are enabled
		// before the model update, so the score counts the full overlap.
		VolumeOverlap crossOverlap = m12.overlaps[0];
		crossOverlap.enableAll();

		m12.updateModel();

		VolumeOverlap volOverlap1 = new VolumeOverlap(molecules.get(0), molecules.get(0));
		VolumeOverlap volOverlap2 = new VolumeOverlap(molecules.get(1), molecules.get(1));

		volOverlap1.setMode(accuracyMode.getMode());
		volOverlap2.setMode(accuracyMode.getMode());

		volOverlap1.update();
		volOverlap2.update();


		double cross = crossOverlap.getWeightedOverlap();
		double overlap1 = volOverlap1.getWeightedOverlap();
		double overlap2 = volOverlap2.getWeightedOverlap();
		// Shape Tanimoto AB/(AA+BB−AB). Example: cross 6 with self overlaps 10 and 8 gives
		// 6/(18−6) = 0.5; identical shapes give 1.
		return cross / (overlap1 + overlap2  - cross) ;
	}

	public Status getStatus(){
		// Null before any pass, after resets, and after an MCS-mode align, which never fills it.
		return bestStatus;
	}

	/**
	 * Steps the orientations like an odometer. The current one advances if it can; otherwise it is
	 * reset to its first orientation and the next index moves on. Returns false once the last
	 * index is used up. After each advance orientationIndex goes back to 0.
	 */
	private boolean advanceOrientations(
			Orientation []orient) throws AlignmentException{
		// Example with two slots of two orientations each, starting at (1st,1st): the first call
		// gives (2nd,1st). The next call finds slot 0 exhausted, resets it to its first
		// orientation, and recurses into slot 1 to reach (1st,2nd). Then comes (2nd,2nd), and the
		// final call returns false, for four combinations in all. Each slot's constraints are
		// removed before it moves and re-added after.
		removeConstraints(orient[orientationIndex]);
		if (orient[orientationIndex].nextOrientation()) {
			addConstraints(orient[orientationIndex]);
			orientationIndex = 0;
			return true;
		}

		if (orientationIndex==orient.length-1) {
			return false;
		}
		orient[orientationIndex].reset();
		if (!orient[orientationIndex].nextOrientation()) {
			// After reset, a first orientation must exist again.
			throw new AlignmentException("bug");
		}
		addConstraints(orient[orientationIndex]);
		orientationIndex++;
		return advanceOrientations(orient);
	}

	private void addConstraints(Orientation orient) 
	throws AlignmentException{
		// Orientations whose constraints are not addable add nothing here, and removeConstraints
		// skips them the same way.
		if (!orient.areConstraintsAddable()) {
			return;
		}

		FunctionMoreMols fmm = (FunctionMoreMols)function;
		// Volume terms covered by these constraints are disabled before the constraints are added
		// as ADDED_BY_ORIENTATION.
		fmm.disableVolumeForConstraints(orient);
		List<AlignmentConstraint> constr = orient.getConstr();
		for (AlignmentConstraint c : constr) {
			// This status tag is what removeConstraints matches on later.
			c.setStatus(AlignmentConstraint.ADDED_BY_ORIENTATION);
			this.constraints.add(c);
		}
	}

	private void removeConstraints(Orientation orient){
		if (!orient.areConstraintsAddable()) {
			return;
		}


		// The index advances only when nothing is removed, because removal shifts later elements
		// down one place.
		for (int i=0;i<constraints.size();){
			AlignmentConstraint c = constraints.get(i);      
			int m1ID = orient.getAm1().getMolID();
			int m2ID = orient.getAm2().getMolID();
			if ((c.getStatus() == AlignmentConstraint.ADDED_BY_ORIENTATION && 
					m1ID == c.getNode1().getMolID() &&
					m2ID == c.getNode2().getMolID()
			) ||
			m2ID == c.getNode1().getMolID() &&
			m1ID == c.getNode1().getMolID()
			){
				this.removeConstraint(c);
			} else {
				++i;
			}
		}
	}

	/**
	 * Applies the stage's convergence limit, bond freezing, center-displacement limit, small-step
	 * limit and volume mode to the function. bigSoft is switched on for this stage only and off
	 * again afterwards. In debug mode the small-step limit is set to -1.
	 */
	private void runStage(
			String prtString,
			double convLimit,
			boolean freezeBonds,
			double centerDisplaceLimit,
			int smallStepCountLimit,
			MODE mode,
			boolean bigSoft) throws AlignmentException{

		if (debugPrint) System.err.println(prtString);
		setConvergenceLimit(convLimit);
		FunctionMoreMols f = ((FunctionMoreMols)function);            
		freezeBonds(freezeBonds);
		f.resetCounters();        
		f.setCenterDisplacementLimit(centerDisplaceLimit);
		f.setSmallStepCountLimit(smallStepCountLimit);
		f.setMode(mode);
		if (bigSoft) {
			f.bigSoft(true);
		}
		if (debug) {
			f.setSmallStepCountLimit(-1);
		}

		// Optimization repeats, with fresh counters each round, as long as the function ends
		// flagged for center displacement.
		do {
			f.resetCounters();
			this.optimize();
			if (debugPrint){
				double score = function.getStatusOpt().getConstraintScore() + function.getStatusOpt().getVolumeScore();
				System.err.println("steps: "+f.stepCount+
						" cancelled: "+f.isCancelled()+
						" center: "+f.isCenterDisplacement()+
						" FV: "+ f.getFunctionValue()+
						" score "+score);
			}
		} while (f.isCenterDisplacement());

		if (bigSoft){
			f.bigSoft(false);
		}

		// Molecules are prepared from the optimized state before the caller reads the status.
		f.prepareMolecules();
	}

	/**
	 * Returns true only when each molecule's nodes are a NodeSum holding at least the threshold of
	 * selected ShapeElementNodes; any other node container returns false at once. With a threshold
	 * of 4, a molecule with 3 selected nodes fails. An empty molecule list returns true.
	 */
	private boolean hasEnoughSelected(int selectionThreshold){
		for (int i=0;i<molecules.size();++i){
			AlignmentMolecule am = molecules.get(i);
			int selectedCountLimit = selectionThreshold;
			int selectedCount = 0;
			if (!(am.nodes instanceof NodeSum)) {
				return false;
			}

			NodeSum node = (NodeSum) am.nodes;

			for (int k=0;k<node.size();++k){
				ShapeElement se = node.get(k);
				if (se instanceof ShapeElementNode) {
					ShapeElementNode sen = (ShapeElementNode) se;
					if (sen.isSelected()){
						++selectedCount;
					}
				}
			}
			if (selectedCount<selectedCountLimit) {
				return false;
			}
			if (debugPrint){
				System.err.println("selectedCountLimit: "+selectedCountLimit);
				System.err.println("selectedCount: "+ selectedCount);
			}
		}
		return true;
	}

	/**
	 * Runs one optimization from the current orientation: three stages (SELECTED with bigSoft,
	 * SELECTED, then ATOMIC) when selection is used, otherwise a single ATOMIC stage with a limit
	 * of 200 small steps.
	 */
	private void runAlignmentPass() throws AlignmentException{
		++progressStep;
		function.setProgressBarCounterStart(function.getProgressBarCounter());

		if (useSelectedFlex){
			runStage("SELECT/FLEX/BS", 
					0.1, 
					false,
					2.0,
					100,
					MODE.SELECTED,
					true);

			runStage("SELECT/FLEX",
					0.1,
					false,
					2.0,
					100,
					MODE.SELECTED,
					false);

			runStage("ATOMIC/FLEX",
					0.1,
					false,
					2.0,
					10,
					MODE.ATOMIC,
					false);
		} else {
			runStage("ATOMIC/FLEX",
					0.1,
					false,
					2.0,
					200,
					MODE.ATOMIC,
					false);
		}
		// The first pass is always kept. Later passes replace it only with a strictly lower summed
		// volume and constraint score, so on a tie the earlier pass stays.
		if (bestStatus==null){
			bestStatus =  function.getStatusOpt().clone();
			saveBestCoordinates();
		} else {
			double scoreBest = bestStatus.getVolumeScore() + bestStatus.getConstraintScore();
			double score = 
				function.getStatusOpt().getConstraintScore() + 
				function.getStatusOpt().getVolumeScore();
			if (debugPrint){
				System.err.println("scoreBest : "+scoreBest+" score: "+score);
			}
			if (scoreBest > score){
				bestStatus = function.getStatusOpt().clone();
				saveBestCoordinates();
			}
		}      
		if (progressMonitor != null) {
			// The counter is set to a fixed 1500 per pass whatever the actual step count; for
			// example, 4500 after the third pass.
			function.setProgressBarCounter(progressStep*STEPCOUNT_DEFAULT_FOR_PROGRESS_BAR);
			progressMonitor.setProgressValue(function.getProgressBarCounter());
		}
	}

	/**
	 * Copies each molecule's current node coordinates into the matching entry of bestStatus, which
	 * must already be non-null.
	 */
	private void saveBestCoordinates(){
		for (int i=0;i<molecules.size();++i){
			AlignmentMolecule am = getMolecule(i);
			bestStatus.getStatusMol(i).setAlignedCrd( am.getNodeCrds() );
		}
	}

	/**
	 * init alignment function
	 */
	void initFunction() throws AlignmentException{

		// Built from the live molecule and constraint lists, plus step, time and gradient limits
		// held by the base class.
		function = new FunctionMoreMols(molecules, constraints, stepLimit, timeLimit, maxGradLimit); //init function
		function.updateModel();

		function.getVariables();

		if (visualizer != null){
			FunctionMoreMols fm = (FunctionMoreMols)function;
			visualizer.setVg(fm.getGrid());
		}

		// Decided once per function build, so every pass of one align call uses the same stage
		// schedule.
		useSelectedFlex = hasEnoughSelected(selectionThreshold);
		function.setProgressBarCounterStart(0);
	}

	public void align() throws AlignmentException{

		// Every call restarts the search; the best result, the MCS result and the progress count
		// are cleared.
		this.checkLicense2();

		bestStatus = null;
		mmpResult = null;
		progressStep = 0;

		if (molecules.size()<2) {
			throw new AlignmentException(
					"At least two molecules are required to align.");
		}

		// In MCS mode a rigid molecule goes first as toRefine; when only the second one is rigid,
		// the two swap roles. The MCS coordinates are written back and align returns without
		// setting bestStatus.
		if (orientationType==OrientationType.MCS){
			if (molecules.size()!=2){
				throw new AlignmentException(
						"Exactly two molecules are required to align in MCS mode.");
			}
			
			AlignmentMolecule toRefine, refined;
			
			FlexibilityMode mode;
			AlignmentMolecule am1 = molecules.get(0);
			AlignmentMolecule am2 = molecules.get(1);
			if (am1.isRigid()) {
				if (am2.isRigid()) {
					mode = FlexibilityMode.KEEP_BOTH_RIGID;
					toRefine = am1; 
					refined = am2;
				} else {
					mode = FlexibilityMode.KEEP_FIRST_RIGID_SECOND_FLEXIBLE;
					toRefine = am1;
					refined = am2;
				}
			} else if (am2.isRigid()) {
				toRefine = am2;
				refined = am1;
				mode = FlexibilityMode.KEEP_FIRST_RIGID_SECOND_FLEXIBLE;
			} else {
				mode = FlexibilityMode.KEEP_BOTH_FLEXIBLE;
				toRefine = am1;
				refined = am2;
			}

			MMPAlignmentProperties prop = 
				new MMPAlignmentProperties(mode,
					accuracyMode,
					0.5);
			MMPAlignment ma = new MMPAlignment(
					toRefine.getMoleculeOrig(), 
					refined.getMoleculeOrig(),
					prop);
			
			mmpResult = ma.calculate();
			toRefine.setCoordinates(mmpResult.getMolecule1Aligned());
			refined.setCoordinates(mmpResult.getMolecule2Aligned());            
			return;
		} else if (constraints.isEmpty() && 
				!factory.getNodeType().isGaussLike()
		) {
			// Without any constraint, only Gaussian-like node types may go on.
			throw new NoConstraintException();
		}
		int nMovableMolecules = 0;

		for (AlignmentMolecule am : molecules) {
			if (am.isEnableTranslateAndRotate()){
				++nMovableMolecules;
			}
		}

		if (nMovableMolecules==0){
			throw new AlignmentException(
					"At least one molecule must be enabled to translate and rotate.");        
		}

		// Frozen count is size minus movable. Example: four molecules with two movable leaves two
		// frozen, which only ALIGN_AS_IS allows.
		if (orientationType != OrientationType.ALIGN_AS_IS && 
				(molecules.size() - nMovableMolecules) > 1 ) {
			throw new AlignmentException(
					"More than 1 molecule can be freezed only if " +
					OrientationType.class.getSimpleName()+"."+OrientationType.ALIGN_AS_IS.name()+
					" selected.");
		}

		if (conformerCount == -1) {
			conformerCount = getConformerCount();
		}

		initFunction();

		// ALIGN_AS_IS runs a single pass from the current coordinates, with a progress maximum of
		// 1500.
		if (orientationType == OrientationType.ALIGN_AS_IS) {
			if (progressMonitor!=null) {
				progressMonitor = progressMonitor.newInstance();
				int max = STEPCOUNT_DEFAULT_FOR_PROGRESS_BAR;
				progressMonitor.initProgressMonitor("Alignment in progress ...", 0, max);
				progressMonitor.setProgressValue(0);        
				function.setProgressMonitor(progressMonitor);
			}
			runAlignmentPass();
		} else if (molecules.size()==2) {
			final Orientation orient; 
			orient = createOrientation(getMolecule(0),
					getMolecule(1));
			if (progressMonitor!=null) {
				progressMonitor = progressMonitor.newInstance();

				orientationCount = orient.getOrientationCount();
				// Example: four orientations and three conformers give a maximum of 1500·4·3 =
				// 18000.
				int max = STEPCOUNT_DEFAULT_FOR_PROGRESS_BAR * orientationCount * conformerCount;
				progressMonitor.initProgressMonitor("Alignment in progress ...", 0, max);
				progressMonitor.setProgressValue(0);
				function.setProgressMonitor(progressMonitor);
			}

			// For each conformer, every orientation gets its constraints added, one pass, then its
			// constraints removed, so none carry into the next orientation. The conformer loop
			// stops early once randomize returns false.
			for (int conf = 0;conf<conformerCount;++conf) {
				if (debugPrint) System.err.println("rand conf: "+conf);
				orient.saveCoordinates();
				while (orient.nextOrientation()){
					if (debugPrint) System.err.println("ori");
					addConstraints(orient);
					this.runAlignmentPass();
					removeConstraints(orient);        
				}
				orient.reset();
				if (!orient.randomize()) {
					break;
				}
			}
		} else{
			// The dry run repeats the orientation search with optimizing set to false only to
			// count passes for the progress maximum; the real search follows with the same setup.
			if (progressMonitor!=null) {

				// dry run: only counts the orientations for the progress bar
				orientationCount = 0;
				optimizing = false;
				Orientation[] orient = new Orientation[molecules.size() - 1];
				if (molecules.size() == nMovableMolecules) {
					for (int i = 0; i < molecules.size(); i++) {
						initOrientations(orient, i);
					}
				} else {
					for (int i = 0; i < molecules.size(); i++) {
						if (!getMolecule(i).isEnableTranslateAndRotate()) {
							initOrientations(orient, i);
						}
					}
				}

				progressMonitor = progressMonitor.newInstance();
				int max = orientationCount *
					conformerCount *
					STEPCOUNT_DEFAULT_FOR_PROGRESS_BAR;
				progressMonitor.initProgressMonitor("Alignment in progress ...", 0, max);
				progressMonitor.setProgressValue(0);
				function.resetCounters();
				function.setProgressMonitor(progressMonitor);        
				optimizing = true;
			}
			Orientation[] orient = new Orientation[molecules.size() - 1];
			// If every molecule can move, each one serves in turn as the fixed reference.
			// Otherwise the frozen molecule does, and after the earlier check there is at most one
			// here.
			if (molecules.size() == nMovableMolecules) {
				for (int i = 0; i < molecules.size(); i++) {
					initOrientations(orient, i);
				}
			} else {
				for (int i = 0; i < molecules.size(); i++) {
					if (!getMolecule(i).isEnableTranslateAndRotate()) {
						initOrientations(orient, i);
					}
				}
			}

		}

		// No stored pass, for example because no orientation was ever produced, is reported as too
		// dissimilar.
		if (bestStatus == null) {
			throw new TooDissimilarException();
		}

		// The best coordinates are written back and derived data refreshed before the refinement
		// stages.
		for (int i = 0; i < molecules.size(); i++) {
			AlignmentMolecule am = getMolecule(i);
			am.setCrds(bestStatus.getStatusMol(i).getAlignedCrd());
			prepareMolecule(am);        
		}        

		// The extra ATOMIC refinement runs only if selected mode was used in the search and the
		// mode is not FAST. Its result replaces bestStatus even when the score is higher.
		if (accuracyMode!=AlignmentAccuracyMode.FAST && this.useSelectedFlex){
			runStage("ATOMIC/FLEX",
					0.1,
					false,
					2.0,
					100,
					MODE.ATOMIC,
					false);
			bestStatus = function.getStatusOpt().clone();
			saveBestCoordinates();
		}

		// Only ACCURATE adds a final stage in FULL volume mode.
		if (accuracyMode==AlignmentAccuracyMode.ACCURATE) {

			runStage("FULL/FLEX",
					0.1,
					false,
					2.0,
					100,
					MODE.FULL,
					false);        
			bestStatus = function.getStatusOpt().clone();
			saveBestCoordinates();
		}

		setProgressComplete();
	}

	/**
	 * Builds size−1 orientations of every other molecule against fixedIdx. For each conformer it
	 * sets them to their first orientation, runs or counts a pass for each combination, then
	 * removes constraints, resets and randomizes. Example: three molecules, fixed 0, with two and
	 * three orientations give 6 passes per conformer.
	 */
	private void initOrientations(Orientation[] orient, int fixedIdx) throws AlignmentException {

		int idx = 0;
		for (int i = 0; i < molecules.size(); i++) {
			if (fixedIdx != i) {
				orient[idx++] = createOrientation(
						getMolecule(fixedIdx), 
						getMolecule(i));
			}
		}

		for (int conf = 0; conf < conformerCount; ++conf) {
			for (int i = 0; i < orient.length; ++i) {
				orient[i].saveCoordinates();
				if (!orient[i].nextOrientation()) {
					throw new AlignmentException("Could not generate the initial orientation between molecules: " + fixedIdx + " " + i);
				}
				addConstraints(orient[i]);
			}
			// The odometer starts from slot 0 for each conformer.
			orientationIndex = 0;
			do {
				if (optimizing) {
					runAlignmentPass();
				} else {
					++orientationCount;
				}
			} while (advanceOrientations(orient));

			boolean done = true;
			for (Orientation o : orient) {
				removeConstraints(o);
				o.reset();
				if (o.randomize()) {
					done = false;
				}
			}
			// The loop stops only when no orientation could be randomized.
			if (done) {
				break;
			}
		}

		// In the dry run the progress bar is not touched.
		if (optimizing) {
			setProgressComplete();
		}    
	}

	/**
	 * Precedence: the MCS score first, then the best pass's volume score, then the current cross
	 * overlap computed on demand. Non-Gaussian node types give -1, and function errors become
	 * IllegalStateException.
	 */
	public double getVolumeScore() {
		if (mmpResult!=null) {
			return mmpResult.getShapeScore();
		}

		if (factory.getNodeType().isGaussLike()){
			if (bestStatus!=null) {
				return bestStatus.getVolumeScore();
			}
			try {
				if (function==null) {
					initFunction();
				}
				FunctionMoreMols m12 = (FunctionMoreMols)function;

				m12.setMode(accuracyMode.getMode());

				VolumeOverlap crossOverlap = m12.overlaps[0];
				crossOverlap.enableAll();

				m12.updateModel();

				return crossOverlap.getWeightedOverlap();
			} catch (AlignmentException ae){
				throw new IllegalStateException(ae);
			}
		}
		return -1d;
	}

	public double getRmsd() {
		if (mmpResult!=null) {
			return mmpResult.getRmsd();
		}
		// Without an MCS result, the base class's weighted RMSD is used.
		return super.getWeightedRmsd();
	}

	/**
	 * First checks that no nonzero map number repeats within one molecule. Then it adds a user
	 * constraint for each atom pair with equal map numbers in molecules f < f1; map 3 in molecules
	 * 0, 1 and 2 gives constraints 0–1, 0–2 and 1–2. used remembers map numbers already paired, so
	 * an atom paired from an earlier molecule does not count as missing. Atoms of the last
	 * molecule are checked only as partners.
	 */
	public void addConstraintsFromUserMappedAtoms() throws AlignmentException {
		BitSet used = new BitSet();
		for (int f = 0; f < molecules.size(); ++f) {
			Molecule mol1 = getMolecule(f).getMoleculeOrig();
			for (int n = 0; n < mol1.getAtomCount(); ++n) {
				int map1 = mol1.getAtom(n).getAtomMap();
				if (map1 != 0) {
					for (int n2 = n + 1; n2 < mol1.getAtomCount(); ++n2) {
						int map2 = mol1.getAtom(n2).getAtomMap();
						if (map1 == map2) {
							throw new AlignmentException("There are more same atom mapping within the same molecule : "+map1);
						}
					}
				}
			}
		}

		for (int f = 0; f < molecules.size() - 1; ++f) {
			Molecule mol1 = getMolecule(f).getMoleculeOrig();
			for (int n = 0; n < mol1.getAtomCount(); ++n) {
				int map1 = mol1.getAtom(n).getAtomMap();
				if (map1 != 0) {
					for (int f1 = f + 1; f1 < molecules.size(); ++f1) {
						Molecule mol2 = getMolecule(f1).getMoleculeOrig();
						for (int n2 = 0; n2 < mol2.getAtomCount(); ++n2) {
							int map2 = mol2.getAtom(n2).getAtomMap();
							if (map1 == map2) {
								used.set(map1, true);
								addUserConstraint(f, n, f1, n2);
							}
						}
					}
					// Pairing is looked for only in later molecules; a map number paired neither
					// there nor from an earlier molecule is an error.
					if (!used.get(map1)) {
						throw new AlignmentException("Cannot find pair for map id: " + map1);
					}
				}
			}
		}
	}

	/**
	 * Sets up this instance for the alignment of 2 molecules.
	 */
	public void setMolecules(AlignmentMolecule mol1, AlignmentMolecule mol2) {
		// removeAllMolecules also clears bestStatus and mmpResult.
		removeAllMolecules();
		addAlignmentMolecule(mol1);
		addAlignmentMolecule(mol2);
	}
	
	/**
	 * Use this method to set the minimum size of common substructures.
	 * 
	 * Note, that this method has no corresponding getter and is also 
	 * obsolete.
	 * 
	 * @param minimumCommonSize the minimum size of common substructures
	 */
	@Deprecated
	public void setMinimumCommonSize(int minimumCommonSize) {
		this.minimumCommonSize = minimumCommonSize;
	}
}
