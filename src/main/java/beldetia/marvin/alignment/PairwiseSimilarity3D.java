/*
 * Compares a stored query against targets, running a fresh Similarity3D for each call. It caches
 * the aligned fragments, aligned query, aligned target and best Tanimoto of the last run.
 * Molecules are built by a factory configured once in the constructor, or cloned when already
 * prepared, and the ID and status edits are made on the clone. Results are cleared at the start of
 * each comparison and by setQuery, and each getter throws IllegalStateException until a comparison
 * has finished.
 */
package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

import com.google.common.base.Optional;

/**
 * It uses the AlignmentMoleculeFactory to set up the Gaussian descriptors and the conformers,
 * and the Similarity3D task for the comparison.
 */
public final class PairwiseSimilarity3D implements PairwiseComparison {

	private final AlignmentMoleculeFactory moleculeFactory;
	private boolean queryRigid = true;
	private boolean targetRigid = false;
	private Optional<AlignmentMolecule> query = Optional.absent();
	private final boolean fastMode;
	/**
	 * Passed to Similarity3D as the pair result array size limit; setCount overrides it.
	 */
	private int pairResultLimit = 4;
	private String licenseEnvironment = "";
	
	private Optional<Molecule> alignedFragments = Optional.<Molecule>absent();
	private Optional<Molecule> alignedQuery = Optional.<Molecule>absent();
	private Optional<Molecule> alignedTarget = Optional.<Molecule>absent();
	/**
	 * -1.0 marks that no Tanimoto is available.
	 */
	private double bestTanimoto = -1.0;
	
	
	public PairwiseSimilarity3D(boolean fastMode) {
		moleculeFactory = new AlignmentMoleculeFactory();
		moleculeFactory.setColor(AlignmentProperties.ColoringScheme.EXTENDED_ATOMTYPES);
		moleculeFactory.setGenerateDistanceRanges(true);
		moleculeFactory.setNodeType(AlignmentProperties.NodeType.GAUSS_VOLUME_SIMPLE_FAST);
		moleculeFactory.setShapeDescriptorPoints(AlignmentProperties.ShapeDescriptorPoints.MAX_DISTANCE_WITH_CENTER);
		moleculeFactory.setUseSelectedFlex(true);
		
		this.fastMode = fastMode;
	}
	
	public PairwiseSimilarity3D() {
		this(false);
	}

	@Override
	public void addNodeColorWeight(int atomIndex, int colorId, double weight) {
		throw new UnsupportedOperationException("Not supported yet."); 
	}

	@Override
	public void removeAllMolecules() {
		query = Optional.absent();
		alignedFragments = Optional.<Molecule>absent();
		alignedQuery = Optional.<Molecule>absent();
		alignedTarget = Optional.<Molecule>absent();
		bestTanimoto = -1.0;
	}

	@Override
	public void setQuery(Molecule query) throws AlignmentException {
		// Clears cached results, so the getters cannot return alignments made against an earlier
		// query.
		removeAllMolecules();
		// Query rigidity is read here, so setQueryRigidForced must come before setQuery to affect
		// flexibility.
		this.query = Optional.of(moleculeFactory.generate(0, query, false, !queryRigid));
	}

	@Override
	public void setQuery(AlignmentMolecule query) throws AlignmentException {
		removeAllMolecules();
		this.query = Optional.of(query.cloneMolecule());
		this.query.get().setMolID(0);
	}

	@Override
	public void setProgressBar(AlignmentMoleculeFactory.ProgressBarInterface pbi) {
		moleculeFactory.setProgressBar(pbi);
    }

	@Override
	public double similarity(Molecule target) throws AlignmentException {
    	return computeSimilarity(moleculeFactory.generate(1, target, true, !targetRigid));
	}

	@Override
	public double similarity(AlignmentMolecule target) throws AlignmentException {
        AlignmentMolecule mol = target.cloneMolecule();
        mol.setMolID(1);
        // The copy comes without its transient status, which the lines below edit.
        mol.initVariables(true);
        // Only flexible molecules get their rigidity status changed: forced rigid marks the whole
        // molecule rigid, otherwise the rigid-molecule and rigid-path marks are cleared.
        if (mol instanceof FlexibleMolecule) {
			if (targetRigid) {
				mol.getStatus().setStatus(StatusMol.MOL_IS_RIGID);
			} else {
				mol.getStatus().cleanRigidMol();
				mol.getStatus().cleanRigidPath();
			}
		}
		return computeSimilarity(mol);
	}

	private double computeSimilarity(AlignmentMolecule mol2) throws AlignmentException {
		
		// Results are cleared before anything can fail, so after an exception the getters throw
		// instead of returning an earlier run's output.
		alignedFragments = Optional.<Molecule>absent();
		alignedQuery = Optional.<Molecule>absent();
		alignedTarget = Optional.<Molecule>absent();
		bestTanimoto = -1.0;
		
		if (!query.isPresent()) {
			throw new AlignmentException("Add the query first");
		}
		
        // A new Similarity3D is built on each call, so settings changed between calls apply to the
        // next comparison.
        final Similarity3D sim = new Similarity3D(query.get());
        sim.setFastMode(fastMode);
		sim.keepQueryRigid(queryRigid);
        sim.setPairResultArraySizeLimit(pairResultLimit);
		sim.setLicenseEnvironment(licenseEnvironment);
        
        final double sc = sim.similarity(mol2);
        
		// Stored only after similarity returns, so all four results come from the same run.
		alignedFragments = Optional.of(sim.getAlignedMoleculesAsFragments());
		alignedQuery = Optional.of(sim.getAlignedQuery());
		alignedTarget = Optional.of(sim.getAlignedTarget());
		bestTanimoto = sim.getBestTanimoto();
		
		return sc;
	}

	@Override
	public Molecule getAlignedMoleculesAsFragments() {
		if (alignedFragments.isPresent()) {
			return alignedFragments.get();
		} else {
			throw new IllegalStateException("No valid similarity calculation has preceeded this call.");
		}
	}

	@Override
	public Molecule getAlignedTarget() {
		if (alignedTarget.isPresent()) {
			return alignedTarget.get();
		} else {
			throw new IllegalStateException("No valid similarity calculation has preceeded this call.");
		}
	}
	
	@Override
	public Molecule getAlignedQuery() {
		if (alignedQuery.isPresent()) {
			return alignedQuery.get();
		} else {
			throw new IllegalStateException("No valid similarity calculation has preceeded this call.");
		}
	}

	@Override
	public void setQueryRigidForced(boolean queryRigid) {
		this.queryRigid = queryRigid;
	}

	@Override
	public void setTargetRigidForced(boolean targetRigid) {
		this.targetRigid = targetRigid;
	}

	/**
	 * Sets the pair result array size limit passed to Similarity3D.
	 */
	@Override
	public void setCount(int pairResultArraySizeLimit) {
		this.pairResultLimit = pairResultArraySizeLimit;
	}

	@Override
	public double getShapeTanimoto() throws AlignmentException {
		// Compared with the sentinel set by removeAllMolecules and computeSimilarity to tell a
		// missing result apart.
		if (bestTanimoto != -1.0) {
			return bestTanimoto;
		} else {
			throw new IllegalStateException("No valid similarity calculation has preceeded this call.");
		}
	}

	@Override
	public void setLicenseEnvironment(String licenseEnvironment) {
		this.licenseEnvironment = licenseEnvironment;
	}

}
