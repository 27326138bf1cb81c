/*
 * Base for rigid alignments, holding a molecule list, one constraint list and a status object.
 * matchMolecule adds a molecule unless its status reports an error. prepare checks that
 * constraints exist and are all mapped, then runs the subclass's alignCore. It then records the
 * match state and score in the status.
 */
package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

abstract class Rigid {

    AssignedConstraintList constraints;
     StatusOpt status;
    int potentialType = 0;
    MoleculeList molecules;

    public Rigid() {
        status = new StatusOpt();
        constraints = new AssignedConstraintList();
        molecules = new MoleculeList();
    }

    public StatusMol matchMolecule(Molecule mi) throws AlignmentException {
        // The current list size is passed as the first argument; a molecule whose status reports
        // an error is not added, and the exception carries the status text.
        AlignmentMolecule m = new AlignmentMolecule(molecules.size(), mi, true);
        if (m.getStatus().isError()) {
            throw new AlignmentException(m.getStatus().toString());
        }
        molecules.add(m);
        return m.getStatus();
    }

    public void clearMolecules() {
        molecules.clear();
    }

    /**
     * Returns the coordinates of the first molecule whose id matches, or null when none matches.
     */
    double[][] getCoordinates(int id) {
        for (AlignmentMolecule m : (Iterable<AlignmentMolecule>) molecules) {
            if (m.getId() == id) {
                return m.getCoordinates();
            }
        }
        return null;
    }

    /**
     * Runs the alignment on the current constraints and updates the status.
     */
    public void prepare() throws AlignmentException {
        // An empty list fails before the mapping check.
        if (constraints.size() == 0) {
            throw new AlignmentException("No constraints added.");
        }
        if (!constraints.allSatisfied()) {
            throw new AlignmentException("Not all constraints are mapped. ");

        }
        alignCore();
        status.cleanMatch();
        if (constraints.isSatisfied()) {
            // MATCH is set only when the constraints are satisfied after the alignment; the
            // score is their average value.
            status.setStatus(StatusOpt.MATCH);
        }
        // The score is written whether or not MATCH was set.
        status.setScore(constraints.getAverageValue());
    }

    public void clearConstraints() {
        constraints.clear();
    }

    abstract void alignCore() throws AlignmentException;

    public int getPotentialType() {
        return potentialType;
    }

    public void setPotentialType(int type) {
        this.potentialType = type;
    }

    public StatusOpt getStatus() {
        return status;
    }

    public AlignmentMolecule getMolecule(int i) {
        return molecules.get(i);

    }
}
