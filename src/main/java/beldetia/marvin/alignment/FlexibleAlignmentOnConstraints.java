package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

/**
 * Alignment of a single molecule against user-given distance constraints. Constraints refer to IDs
 * that are checked against the molecule's atoms.
 */
class FlexibleAlignmentOnConstraints extends FlexibleAlignmentBase {

    private UsrConstraintChecker internalChecker;
    /**
     * Built in the field initializer, after super() has created the external list. The internal
     * checker is built in the constructor after the same super() call.
     */
    private UsrConstraintChecker externalChecker = new UsrConstraintChecker(this.externalConstraints);
    public FlexibleAlignmentOnConstraints(){
        super();
        this.internalChecker = new UsrConstraintChecker(this.internalConstraints);
    }
    
    /**
     * Adds a distance constraint between two IDs.
     *
     * @param atomPairInd1
     * @param atomPairInd2
     * @param distance
     * @param tolerance
     * @param weight
     * @throws AlignmentException, if the two IDs are equal or a distance
     * constraint for the two IDs is already added
     */
    public void addInternalConstraint(int atomPairInd1, int atomPairInd2, 
            double distance, double tolerance, double weight) throws AlignmentException {
        // Rejects a self-pair and a pair already known to the internal checker. Duplicate
        // detection depends on checkMapping.
        if (atomPairInd1==atomPairInd2)
            throw new AlignmentException("The two endpoint IDs are equal.");
        if (this.internalChecker.checkMapping(atomPairInd1, atomPairInd2))
            throw new AlignmentException("Distance constraint with these two IDs has been already added.");
        InternalUserConstraint constraint = new InternalUserConstraint(0, distance, tolerance, weight,
                atomPairInd1, atomPairInd2, constraintMode);
        
        this.internalConstraints.add(constraint);
    }
    
    /**
     * Adds a distance constraint between the specified ID and a point.
     * Exception is thrown if a distance constraint is already added to this ID.
     *
     * @param molInd
     * @param xyz
     * @param distance
     * @param tolerance
     * @throws AlignmentException
     */
    public void addExternalConstraint(int molInd, double[] xyz, double distance, double tolerance) throws AlignmentException {
        
        // An external constraint is keyed by a single ID, so the same value is passed for both
        // ends of the duplicate check.
        if (externalChecker.checkMapping(molInd, molInd))
            throw new AlignmentException("Distance constraint with these two IDs has been already added.");
        
        ExternalUserConstraint constraint = new ExternalUserConstraint(0, molInd, xyz,distance, tolerance, constraintMode);
        this.externalConstraints.add(constraint);
    }
    
    /**
     * Only one molecule is kept here. Each add removes earlier molecules before adding the new
     * one.
     */
    @Override
    public StatusMol addMolecule(Molecule mol, boolean rotatable) throws AlignmentException {
        molecules.clear();
        return super.addMolecule(mol, rotatable);
    }
    
    /**
     * Uses only molecule 0. molInd must be a valid atom index of that molecule, and the ID must be
     * known to at least one checker. Both checkers are always queried.
     */
    public void validateAtomId(int molInd, int atomInd ) throws AlignmentException {
        double[][] xyz = molecules.size() == 0 ? null : molecules.get(0).getCoordinates();
        if (xyz == null){
            throw new AlignmentException("First add the molecule, than add the map.");
        }
        if (molInd < 0 || molInd >= xyz.length) {
            throw new AlignmentException("Atom sequence number is not valid for this molecule.");
        }
        
        boolean foundInternal = this.internalChecker.checkMappingWithCoords(molInd, xyz[molInd], atomInd);
        boolean foundExternal = this.externalChecker.checkMappingWithCoords(molInd, xyz[molInd], atomInd);
        if (!foundInternal && !foundExternal) {
            throw new AlignmentException("No such ID was found: "+atomInd);
        }
    }
    double[][] getFirstCoordinates(){
        return molecules.get(0).getCoordinates();
    }
    /**
     * Resets both checkers after the base reset, so the same IDs can be added again.
     */
    @Override
    public void unmapConstraints() {
        super.unmapConstraints();
        this.externalChecker.resetConstraints();
        this.internalChecker.resetConstraints();
    }
    public StatusMol getFirstStatusMol(){
        return this.molecules.get(0).getStatusMol();
    }
    
    
}
