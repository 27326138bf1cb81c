/*
 * Aligns two or more molecules rigidly by minimizing the total energy of distance constraints
 * between their atoms, with one translation and one rotation per molecule. Molecules and
 * constraints sit in the inherited lists. Constraints are built from atom coordinates picked by
 * molecule index, and removing a molecule by id also drops each constraint naming that id.
 * alignCore wraps the current lists in a TransRotArray, runs a gradient optimizer on it, and
 * records convergence and the final energy in the inherited status.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.linalg.GradientOptimization;

class RigidMolMulti extends Rigid implements AlignmentOnMols{
    private double gradientLimit = 1e-5;
    Visualizer visualizer;

    /**
     * Removes every molecule whose getId equals id, then every constraint whose either side names
     * that id; each element must be an ExternalMolecularConstraint or the cast fails. The i--
     * after each removal re-examines the element that slid into the freed slot, so two matches in
     * a row are both removed.
     */
    public void removeMolecule2(int id){
        for (int i = 0; i < molecules.size(); i++){
            if (molecules.get(i).getId() == id) {
                molecules.remove(i);
                i--;
            }
        }
        for (int i = 0; i < constraints.size(); i++){
            ExternalMolecularConstraint constraint = (ExternalMolecularConstraint)constraints.get(i);
            if (constraint.getMolId1() == id || constraint.getMolId2() == id) {
                constraints.removeAt(i);
                i--;
            }
        }
    }

    /**
     * mol1 and mol2 are positions in the molecule list, and at1 and at2 must lie in 0..atomCount-1
     * of those molecules. The constraint is returned but not stored; addInternalConstraint or
     * addExternalConstraint adds it.
     */
    public ExternalMolecularConstraint createExternalConstraint(int mol1, int at1, int mol2, int at2, double min, double max) throws AlignmentException {
        if (molecules.size() == 0) {
            throw new AlignmentException("No molecule is added.");
        }
        double [][] coords1 = molecules.get(mol1).getCoords();
        double [][] coords2 = molecules.get(mol2).getCoords();


        if (at1 < 0 || at1 >= coords1.length){
            System.err.println("at: " + at1 + " " + coords1.length);
            throw new AlignmentException("Atom sequence number is not valid for this molecule.");
        }
        if (at2 < 0 || at2 >= coords2.length){
            throw new AlignmentException("Atom sequence number is not valid for this molecule.");
        }
        // potentialType is the inherited setting, so every constraint made here uses the potential
        // chosen before the call.
        ExternalMolecularConstraint constraint = new ExternalMolecularConstraint(mol1, mol2, min, max, potentialType);
        constraint.setSecondSide(mol1, at1, coords1[at1]);
        constraint.setFirstSide(mol2, at2, coords2[at2]);
        return constraint;
    }

    public void addInternalConstraint(int mol1, int at1, int mol2, int at2, double min, double max) throws AlignmentException {
        constraints.add(createExternalConstraint(mol1, at1, mol2, at2, min, max));
    }

    public void addExternalConstraint(ExternalMolecularConstraint constraint){
        constraints.add(constraint);
    }

    /**
     * Needs at least two molecules, since one molecule has nothing to be aligned against.
     */
    @Override
    void alignCore() throws AlignmentException{
        if (molecules.size() < 2){
            throw new AlignmentException("Molecule count must be bigger than 1");
        }
        TransRotArray trArray = new TransRotArray(molecules, constraints);
        GradientOptimization optimizer = new GradientOptimization(trArray);
        optimizer.setGradientRMSLimit(gradientLimit);
        // Caps each step component at 30 degrees, about 0.524 rad, which bounds how far one step
        // can rotate a molecule.
        optimizer.setMaxStepComponent(30.0 *  Math.PI / 180.0);
        optimizer.setUseStepCriteria(false);
        // Each TransRot reads the optimizer's inner-step count in setVariables, so the optimizer
        // must be attached before run().
        trArray.setOptimization(optimizer);
        if (visualizer != null){
            trArray.setVisualizer(visualizer);
        }

        try {
            optimizer.run();


            // The not-converged flag is set only if the run stopped without convergence and the
            // constraints were not all satisfied, which is what TransRotArray.isCancelled reports.
            if (!trArray.isCancelled() && !optimizer.isOptimizationConverged()) {
                status.setStatus(StatusOpt.OPTIMIZATION_NOT_CONVERGED);
            }
        }
        catch (GradientOptimization.GradientOptimizationException e){
            // Only the optimizer's message is kept in the AlignmentException.
            throw new AlignmentException(e.getMessage());
        }
        // The energy is recorded even when the optimization did not converge; it is the constraint
        // total at the last variables set.
        status.setEnergy(trArray.getFunctionValue());
    }

    void setVisualizer(Visualizer visualizer) {
        this.visualizer = visualizer;
    }

    /**
     * Removes by list position and, unlike removeMolecule2, leaves the constraints unchanged.
     */
    public void removeMolecule(int index){
        molecules.remove(index);
    }

    public StatusMol addMolecule(AlignmentMolecule mol) throws AlignmentException {
        molecules.add(mol);
        return mol.getStatusMol();
    }

    public int getMoleculeCount(){
        return molecules.size();
    }
}
