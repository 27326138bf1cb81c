/*
 * Aligns the first molecule to its user constraints in one step, passing the constraints and that
 * molecule's coordinates to a quaternion aligner.
 */
package beldetia.marvin.alignment;

class RigidMolConstrQ extends RigidMolConstr {

    QuaternionAlign qAlign = new QuaternionAlign();

    public RigidMolConstrQ() {
        super();
    }

    @Override
    void alignCore() throws AlignmentException {
        qAlign.align(constraints, getMolecule(0).getCoordinates());
    }
}
