/*
 * Quaternion alignment between exactly two molecules, allowed only with the quadratic potential
 * (type 0). alignCore checks both conditions, then passes the constraints and the second
 * molecule's coordinates to the aligner.
 */
package beldetia.marvin.alignment;

class RigidMolMolQ extends RigidMolMulti {

    QuaternionAlign qAlign = new QuaternionAlign();

    @Override
    void alignCore() throws AlignmentException {
        if (molecules.size() != 2) {
            throw new AlignmentException("Molecule count must be exactly 2");
        }
        if (potentialType != 0) {
            throw new AlignmentException("Only quadratic potential can be used at quaternion alignment");
        }
        qAlign.align(constraints, molecules.get(1).getCoordinates());
    }


    public RigidMolMolQ() {
        super();
    }
}
