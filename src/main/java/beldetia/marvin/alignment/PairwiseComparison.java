package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

/**
 * Compares target molecules to one query by aligning each target onto it.
 */
public interface PairwiseComparison {

    /**
     * Weight of the given color for the given atom or node of the query.
     */
    void addNodeColorWeight(int nodeIndex, int colorId, double weight);

    void removeAllMolecules();

    void setQuery(Molecule query) throws AlignmentException;

    void setQuery(AlignmentMolecule query) throws AlignmentException;

    /**
     * Aligns the target to the query and returns the score.
     */
    double similarity(Molecule target) throws AlignmentException;

    double similarity(AlignmentMolecule target) throws AlignmentException;

    void setCount(int count);

    /**
     * Query and aligned target as one molecule of two fragments.
     */
    Molecule getAlignedMoleculesAsFragments();

    double getShapeTanimoto() throws AlignmentException;

    void setProgressBar(AlignmentMoleculeFactory.ProgressBarInterface pbi);

    Molecule getAlignedTarget();

    Molecule getAlignedQuery();

    void setQueryRigidForced(boolean queryRigid);

    void setTargetRigidForced(boolean targetRigid);

    void setLicenseEnvironment(String licenseEnvironment);
}
