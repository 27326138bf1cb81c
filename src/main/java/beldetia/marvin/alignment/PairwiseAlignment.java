/*
 * Adapts the general Alignment engine to a two-molecule comparison, with slot 0 holding the query
 * and slot 1 the target. setQuery places and initializes the query. Each similarity call places or
 * replaces the target, runs the alignment and returns the negated volume score. Aligned
 * coordinates and the Tanimoto are read from the engine afterwards. Rigidity flags are read only
 * when molecules are prepared, so they must be set before setQuery or similarity.
 */
package beldetia.marvin.alignment;

import beldetia.common.util.MProgressMonitor;
import beldetia.struc.Molecule;

public class PairwiseAlignment implements PairwiseComparison {

    private final Alignment alignment;
    /**
     * The query defaults to rigid and the target to flexible.
     */
    private boolean queryRigid = true;
    private boolean targetRigid = false;
    


    public PairwiseAlignment(AlignmentProperties props) {
        alignment = new Alignment(props);
    }


    public PairwiseAlignment() {
        this(AlignmentProperties.GAUSS_FAST_EXTENDED_ATOMTYPE);
    }

    @Override
    public void addNodeColorWeight(int typeA, int typeB, double weight) {
        alignment.addNodeColorWeight(typeA, typeB, weight);
    }

    
    @Override
    public void removeAllMolecules() {
        alignment.removeAllMolecules();
        alignment.removeAllConstraints();
    }

    @Override
    public void setQuery(Molecule query) throws AlignmentException {
        // The generated molecule's flexibility flags come from the current query rigidity.
        setQuery(alignment.factory.generate(0, query, !queryRigid, !queryRigid));
    }
    
    
    @Override
    public void setQuery(AlignmentMolecule query) throws AlignmentException {
        query.setMolID(0);
        if (query.getNodes() == null) {
            throw new AlignmentException("Invalid node list for query molecule.");
        }
        // The first call adds the query; later calls replace slot 0 and keep any existing target
        // in slot 1.
        if (alignment.molecules.isEmpty()) {
            alignment.addAlignmentMolecule(query);
        } else {
            alignment.molecules.set(0, query);
        }

        // Only a FlexibleMolecule that is not forced rigid gets flexible variables; a forced-rigid
        // flexible molecule is set rigid instead of receiving a DOF iterator.
        query.initVariables(query instanceof FlexibleMolecule && !queryRigid);
        if (query instanceof FlexibleMolecule && queryRigid) {
            ((FlexibleMolecule) query).setRigidMol();
        } else {
            query.createDofIterator();
        }
    }

    public void setMode(AlignmentAccuracyMode accuracyMode) {
    	alignment.setMode(accuracyMode);
    }
    
    @Override
    public double similarity(Molecule target) throws AlignmentException {
    	// targetRigid is read only here; the AlignmentMolecule overload always calls initVariables
    	// with true.
    	return similarity(alignment.factory.generate(1, target, true, !targetRigid));
    }
    
    @Override
    public double similarity(AlignmentMolecule target) throws AlignmentException {
        // The target is validated, numbered and initialized before the slot check, so it is
        // changed even when the size check then throws.
        if (target.getNodes() == null) {
            throw new AlignmentException("Invalid (null) node list for this target molecule.");
        }
        target.setMolID(1);
        target.initVariables(true);
        target.createDofIterator();

        // Zero molecules means no query has been set yet.
        if (alignment.molecules.size() != 1 && alignment.molecules.size() != 2) {
            throw new AlignmentException("Size mismatch.");
        }
        if (alignment.molecules.size() == 1) {
            alignment.addAlignmentMolecule(target);
        } else {
            alignment.molecules.set(1, target);
        }

        alignment.align();

        return -alignment.getVolumeScore();
    }

    /**
     * Must be called before similarity.
     */
    @Override
    public void setCount(int conformerCount) {
        alignment.setConformerCount(conformerCount);
    }

    /**
     * Must be called before similarity.
     */
    void setVisualizer(Visualizer visualizer) {
        alignment.setVisualizer(visualizer);
    }

    @Override
    public Molecule getAlignedMoleculesAsFragments() {
        return alignment.getAlignedMoleculesAsFragments();
    }

    @Override
    public double getShapeTanimoto() throws AlignmentException {
        return alignment.tanimoto();
    }

    @Override
    public void setProgressBar(AlignmentMoleculeFactory.ProgressBarInterface pbi) {
    	// not used by this implementation
    }

    
    
    /**
     * MProgressMonitor is used instead of the pbi
     */
	public void setProgressMonitor(MProgressMonitor monitor) {
         alignment.setProgressMonitor(monitor);
     }

    @Override
    public Molecule getAlignedTarget() {
        return alignment.getMoleculeWithAlignedCoordinates(1);
    }

    @Override
    public Molecule getAlignedQuery() {
        return alignment.getMoleculeWithAlignedCoordinates(0);
    }

    @Override
    public void setQueryRigidForced(boolean queryRigid) {
        this.queryRigid = queryRigid;
    }

    @Override
    public void setTargetRigidForced(boolean targetRigid) {
        this.targetRigid = targetRigid;
    }

	public void setMinimumCommonSize(int size) {
		alignment.setMinimumCommonSize(size);
	}
	
	public void setFlexibleRingSize(int flexRingSize) {
		alignment.setFlexibleRingSize(flexRingSize);
	}
	
	@Override
	public void setLicenseEnvironment(String apiKey) {
		alignment.setLicenseEnvironment(apiKey);
	}
}
