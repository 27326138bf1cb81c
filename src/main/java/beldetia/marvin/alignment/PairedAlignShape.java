/*
 * Aligns one prepared query shape to one prepared target shape through PairwiseAlignment and
 * packages the aligned molecules, score and shape Tanimoto. Both molecules are built once in the
 * constructor. calculate runs the alignment and reads the results after it. An AlignmentException
 * from either step is rethrown as IllegalArgumentException.
 */
package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

public final class PairedAlignShape 
implements PairedAlign<ShapeAlignmentResult>
{

	private final PairwiseAlignment aligner;
	private final AlignmentMoleculeFactory moleculeFactory = new AlignmentMoleculeFactory();
	private final AlignmentMolecule targetMolecule;
	
	public PairedAlignShape(Molecule query, Molecule target, boolean flipQuery, boolean flipTarget, AlignmentAccuracyMode accuracyMode) {
		try {
			moleculeFactory.setGenerateDistanceRanges(false);
			AlignmentMolecule queryMolecule = moleculeFactory.generate(0, query, flipQuery, flipQuery);
			targetMolecule = moleculeFactory.generate(1, target, true, flipTarget);
		
			aligner = new PairwiseAlignment();
			aligner.setMode(accuracyMode);
			// Must come before setQuery, which reads the rigidity flag when it initializes the
			// query.
			aligner.setQueryRigidForced(!flipQuery);
			aligner.setQuery(queryMolecule);
		} catch (AlignmentException e) {
			throw new IllegalArgumentException(e);
		}		
	}
	
	@Override
	public ShapeAlignmentResult calculate() {
		try {
			// similarity returns the negated volume score, so negating it again gives the volume
			// score itself.
			final double score = -aligner.similarity(targetMolecule);
			final double shapeTanimoto = aligner.getShapeTanimoto();
			return new ShapeAlignmentResult(aligner.getAlignedQuery(), aligner.getAlignedTarget(), score, shapeTanimoto);
		} catch (AlignmentException e) {
			throw new IllegalArgumentException(e);
		}
		
	}
	
}
