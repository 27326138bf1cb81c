package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.Molecule;

/**
 * A high level aligner aligning two molecules based on pairs of atoms
 * anchors.
 *
 * <pre>
 *
 * try {
 *   AlignOnPairedAtoms aligner = new AlignOnPairedAtoms();
 *   aligner.setReferenceMolecule( molecule1, false );
 *   aligner.setMoleculeToAlign( molecule2, false );
 *
 *   aligner.addAtomPair( 10, 11 );
 *   aligner.addAtomPair( 11, 13 );
 *   aligner.addAtomPair( 14, 15 );
 *   aligner.addAtomPair( 16, 17 );
 *
 *   aligner.align();
 *
 *   Molecule m1result = aligner.getReferenceWithNewCoordinates();
 *   Molecule m2result = aligner.getAlignedWithNewCoordinates();
 * } catch ( AlignmentException exc ) {
 *   exc.printStackTrace();
 * }
 *
 * </pre>
 *
 * @see beldetia.marvin.alignment.AlignmentProperties#PAIRED
 * @see #addAtomPair(int, int, double) addAtomPair
 * @see #setReferenceMolecule(beldetia.struc.Molecule, boolean) setReferenceMolecule
 * @see #getReferenceWithNewCoordinates() getReferenceWithNewCoordinates
 * @see #setMoleculeToAlign(beldetia.struc.Molecule, boolean) setMoleculeToAlign
 * @see #getAlignedWithNewCoordinates() getAlignedWithNewCoordinates
 */
public final class AlignOnPairedAtoms extends AlignmentBase {
	/**
	 * Convergence limit handed to the flexible-molecule fit built in findFirst; it is not used
	 * when both molecules are rigid.
	 */
	private static final double CONVERGENCE_LIMIT = 1e-3;

	private final QuaternionAlign quaternionAligner;
	/**
	 * -1 means unset: align() then takes getConformerCount() and stores it here, so later calls
	 * keep that value.
	 */
	private int conformerCount = -1;
	private Status bestStatus;

	{
		// The instance initializer runs before any constructor body, so every aligner starts in
		// paired mode with simple nodes.
		setProperty(AlignmentProperties.PAIRED);
		factory.setNodeType(AlignmentProperties.NodeType.SIMPLE);

		quaternionAligner = new QuaternionAlign();
	}

	/**
	 * Constructs a new aligner.
	 */
	public AlignOnPairedAtoms() {
	}

	/**
	 * Clears the molecules of the aligner.
	 */
	public void removeMolecules() {
		removeAllMolecules();
	}

	/**
	 * Sets the molecule that is going to be the reference molecule during the
	 * alignment.
	 * @param mol the reference molecule
	 * @param hYes whether all hydrogens have coordinates assigned
	 * @throws beldetia.marvin.alignment.AlignmentException if any error occurs during
	 * instantiating the molecule for internal use.
	 */
	public void setReferenceMolecule(Molecule mol,boolean hYes)
			throws AlignmentException
	{
		// Drops every molecule, including a molecule to align set earlier, so call this before
		// setMoleculeToAlign.
		removeAllMolecules();
		addMolecule(mol,   hYes,hYes);
	}

	/**
	 * Order matters: mol1 becomes index 0 (reference) and mol2 index 1, which is how atom pair
	 * indices are read.
	 */
	public void setMolecules(AlignmentMolecule mol1,AlignmentMolecule mol2) {
		removeAllMolecules();
		addAlignmentMolecule(mol1);
		addAlignmentMolecule(mol2);
	}

	/**
	 * Extra randomized trials run after findFirst in align(); -1 restores the default and any
	 * other negative value makes align() throw.
	 */
	public void setConformerCount(int confCount) {
		conformerCount = confCount;
	}

	/**
	 * Sets the coordinates of the molecule which has to be aligned to the
	 * reference molecule of this class.
	 * @param mol the molecule to align
	 * @param hYes whether all hydrogens have coordinates assigned
	 * @throws beldetia.marvin.alignment.AlignmentException if reference molecule is not
	 * set, if any error occurs during instantiating the molecule for internal
	 * use.
	 */
	public void setMoleculeToAlign(Molecule mol,boolean hYes)
			throws AlignmentException
	{
		// Exactly one or two molecules are valid here; with two, the previous molecule to align is
		// replaced.
		if (0 == molecules.size()) {
			throw new AlignmentException("Set the reference molecule first.");
		} else if (2 < molecules.size()) {
			throw new IllegalStateException();
		}

		// The reference is kept and re-added first so it stays at index 0 and the new molecule
		// lands at index 1.
		AlignmentMolecule m1 = molecules.get(0);
		removeMolecules();
		addAlignmentMolecule(m1);
		addMolecule(mol,   hYes,false);
	}

	/**
	 * Returns the atomic coordinates of current reference molecule.
	 * @return coordinate array
	 */
	public double[][] getCoordinatesOfReference() {
		return getMolecule(0).getMolCrd();
	}

	/**
	 * Returns the atomic coordinates of the aligned molecule.
	 * @return coordinate array
	 */
	public double[][] getCoordinatesOfAligned() {
		return getMolecule(1).getMolCrd();
	}

	/**
	 * Returns the reference molecule with new coordinates after alignment.
	 * @return the reference molecule
	 */
	public Molecule getReferenceWithNewCoordinates() {
		return getMoleculeWithAlignedCoordinates(0);
	}

	/**
	 * Returns the aligned molecule with new coordinates.
	 * @return the aligned molecule
	 */
	public Molecule getAlignedWithNewCoordinates() {
		return getMoleculeWithAlignedCoordinates(1);
	}

	/**
	 * Appends an atom pair to be used as an anchor during alignment with the
	 * given weight.
	 * <br>
	 * To provide a reliable alignment it is recommended to use 3 of the atoms
	 * with weight not greater than 3 and the others with weight 1
	 *
	 * @param atom1 the atom index from the 0th molecule
	 * @param atom2 the atom index from the 1st molecule
	 * @param weight weight of this pair
	 */
	public void addAtomPair(int atom1, int atom2, double weight)
			throws AlignmentException
	{
		// Pulls atom1 of molecule 0 toward atom2 of molecule 1 with a quadratic potential scaled
		// by weight.
		addAlignmentConstraint(0,atom1,
				1,atom2,weight,0.0,PotentialType.QUADRATIC,2);
	}

	/**
	 * Adds an atom pair to be used as an anchor during alignment with with
	 * 1.0 weight.
	 * <br>
	 * To provide a reliable alignment it is recommended to use 3 of the atoms
	 * with weight not greater than 3 and the others with weight 1
	 *
	 * @param atom1 the atom index from the 0th molecule
	 * @param atom2 the atom index from the 1st molecule
	 */
	public void addAtomPair(int atom1, int atom2) throws AlignmentException {
		addAtomPair(atom1, atom2, 1.0);
	}


	public void findFirst() throws AlignmentException {
		checkLicense2();

		// At least one atom pair is needed, otherwise there is nothing to fit.
		if ( constraints.isEmpty() ) {
			throw new NoConstraintException();
		}
		if ( 2 != molecules.size() ) {
			throw new AlignmentException("2 molecules are reqested to align.");
		}

		// Non-rigid molecules are cast to FlexibleMolecule and get their rigid path rebuilt from
		// the current pairs.
		if ( !molecules.get(0).isRigidMol() ) {
			final FlexibleMolecule fM = (FlexibleMolecule) molecules.get(0);
			fM.setRigidPath( false );
			fM.updateRigidPath( constraints );
		}

		if ( !molecules.get(1).isRigidMol() ) {
			final FlexibleMolecule fM = (FlexibleMolecule) molecules.get(1);
			fM.setRigidPath( false );
			fM.updateRigidPath( constraints );
		}

		// Two rigid molecules need only one direct quaternion fit of molecule 1; no iterative
		// optimization runs.
		if ( molecules.get(0).isRigid() && molecules.get(1).isRigid() ) {
			if ( null != visualizer ) {
				visualizer.init(molecules, constraints);
				visualizer.showSteps();
			}

			quaternionAligner.align( constraints, molecules.get(1) );

			if ( null != visualizer ) {
				visualizer.showSteps();
				visualizer.showSteps();
			}
		} else {
			if ( null != visualizer ) {
				visualizer.init(molecules, constraints);
			}
			function = new FunctionTwoMolsQuatFit( molecules.get(0),
				molecules.get(1), constraints,
				getStepLimit(),getTimeLimit(),
				AlignOnPairedAtoms.CONVERGENCE_LIMIT );

			// The model is updated before the variables are read from it.
			function.updateModel();
			function.getVariables();

			if ( null != visualizer ) {
				function.setVisualizer( visualizer );
				visualizer.showSteps();
			}

			optimize();
		}
	}


	public void findNext() throws AlignmentException {
		checkLicense2();

		// A rigid pair always gives the same fit, so further trials would only repeat the first
		// result.
		if ( molecules.get(0).isRigid() && molecules.get(1).isRigid() ) {
			return;
		}

		// New random dihedrals give the optimizer a different starting conformation.
		randomizeDihedrals();
		optimize();
	}


	/**
	 * Coordinates are copied so that later findNext calls cannot overwrite a stored best result.
	 */
	private Status snapshot(double rmsd) {
		final Status status = new Status();
		status.setConstraintScore(rmsd);
		for (int i=0; i<molecules.size(); ++i) {
			final AlignmentMolecule m = getMolecule(i);
			final StatusMol sMol = new StatusMol(i);
			sMol.setAlignedCrd(MolGeom.arrayCopy(m.getNodeCrds()));
			status.addStatusMol(sMol);
		}
		return status;
	}


	/**
	 * Runs alignment on current molecules and constraints.
	 * @return the best RMSD found between the anchor pairs
	 */
	public double align() {
		if (-1 == conformerCount) {
			conformerCount = getConformerCount();
		}
		// Only values below -1 reach this check, because -1 was replaced above.
		if (conformerCount < 0) {
			throw new IllegalArgumentException("confCount must be >= 0");
		}

		try {
			findFirst();
			// The first fit is the baseline; conformerCount more trials follow, so 0 means
			// findFirst only.
			bestStatus = snapshot(getRmsd());

			for (int i=0; i<conformerCount; ++i) {
				findNext();

				final double cScore = getRmsd();
				// Strict comparison: on a tie the earlier result is kept.
				if (cScore < bestStatus.getConstraintScore()) {
					bestStatus = snapshot(cScore);
				}
			}

			// Every molecule is put back to the best snapshot, which may differ from the last
			// trial.
			for (int i=0; i<molecules.size(); ++i) {
				final AlignmentMolecule m = getMolecule(i);

				m.setCrds(bestStatus.getStatusMol(i).getAlignedCrd());
				// Derived data depends on coordinates and must be recomputed after they are
				// replaced.
				AlignOnPairedAtoms.update(m);
			}

			return bestStatus.getConstraintScore();
		} catch (AlignmentException e) {
			// Wrapped so that align() declares no checked exception.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Refreshes coordinate-dependent data; flexible molecules also refresh constraints, dihedrals
	 * and proximities.
	 */
	private static void update(final AlignmentMolecule m) {
		m.resetDofIndex();
		m.updateRingCenters();
		m.updateGaussianProducts();

		if (!m.isRigid()) {
			final FlexibleMolecule fM = (FlexibleMolecule) m;

			fM.updateConstraints();
			fM.updateDihedrals();
			fM.resetProximities();
		}
	}


	/**
	 * Returns RMSD between the specified reference atom and the aligned one in
	 * the anchor pairs.
	 * @return RMSD measure between anchor pairs of molecules
	 */
	public double getRmsd() {
		return getWeightedRmsd();
	}

	/**
	 * Removes all the atom pairs, which are already added.
	 */
	public void removeAllPairs() {
		removeAllConstraints();
	}

	/**
	 * Calculation is stopped if move of changed dofs has lower RMSD.
	 * @param convLimit unit: Angstrom
	 */
	@Override
	public void setConvergenceLimit(double convLimit) {
		super.setConvergenceLimit(convLimit);
	}
}
