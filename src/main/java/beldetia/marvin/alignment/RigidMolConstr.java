/*
 * Rigid alignment of a single molecule onto user-given points. addUserConstraint adds a constraint
 * for a sample id and coordinate. addMapping ties an atom of the first molecule to a constraint id
 * through the checker, which wraps the same constraint list.
 */
package beldetia.marvin.alignment;

abstract class RigidMolConstr extends Rigid {

    UsrConstraintChecker constraintChecker;

    public RigidMolConstr() {
        super();
        constraintChecker = new UsrConstraintChecker(constraints);
    }

    public void validate() {
        constraintChecker.resetConstraints();
    }

    public void addMapping(int index, int vectorId) throws AlignmentException {
        // The checks run in order, and the first failure throws. A first molecule with coordinates
        // must exist, and the index must fall within its coordinate rows. Last, the checker must
        // accept the id.
        AlignmentMolecule m = molecules.size() == 0 ? null : molecules.get(0);
        if (m == null || m.getCoordinates() == null) {
            throw new AlignmentException("First define molecule, than add map.");
        }
        if (index < 0 || index >= m.getCoordinates().length) {
            throw new AlignmentException("Atom sequence number is not valid for this molecule.");
        }
        if (!constraintChecker.checkMappingWithCoords(index, m.getCoordinates()[index], vectorId)) {
            throw new AlignmentException("No such ID was found: " + vectorId);
        }
    }

    public void addUserConstraint(int sample_id, double[] crd, double amp, double dec)
            throws AlignmentException {
        // A sample id already known to the checker is refused, and exactly one molecule must be
        // present; the new constraint uses the current potentialType.
        if (constraintChecker.checkMapping(sample_id, sample_id)) {
            throw new AlignmentException("Constraint with this id has already been added.");
        }
        if (molecules.size() != 1) {
            throw new AlignmentException("Molecule count must be exactly 1");
        }

        ExternalUserConstraint uc = new ExternalUserConstraint(0, sample_id, crd, amp, dec, potentialType);
        constraints.add(uc);
    }
}
