package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

/**
 * Interface definition to describe an alignment session
 */
interface AlignmentOnMols {

    /**
     * Must run before molecules are matched or optimized.
     */
    public void prepare() throws AlignmentException;

    void addInternalConstraint(int atId1, int atId2, int atId3, int atId4, double lowLim, double hiLim) throws AlignmentException;

    public StatusMol matchMolecule(Molecule mol) throws AlignmentException;

    public AlignmentMolecule getMolecule(int index);

    public StatusOpt getStatus();

    /**
     * Bounds low and high give the allowed distance range between the two atoms.
     */
    abstract ExternalMolecularConstraint createExternalConstraint(int molIndex1, int atomIndex1,
                                                         int molIndex2, int atomIndex2, double low, double high) throws AlignmentException;

    void addExternalConstraint(ExternalMolecularConstraint constraint);

    public void clearConstraints();

    public void removeMolecule(int k);

    public int getMoleculeCount();


}
