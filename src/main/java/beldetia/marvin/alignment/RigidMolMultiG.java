/*
 * Aligns a set of molecules by tying every atom of each molecule to every atom of each later
 * molecule. The bounds for all of these constraints are fixed at lower = upper = 1.0. Molecules go
 * in through the wrapped RigidMolMulti, and optimize rebuilds the constraints each time before it
 * runs the rigid alignment.
 */
package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

class RigidMolMultiG {
    RigidMolMulti rigid;
    double lower = 1.0;
    double upper = 1.0;
    /**
     * Potential type 2 is set before any constraint exists, so every constraint created in
     * optimize uses it.
     */
    public RigidMolMultiG() {
        rigid = new RigidMolMulti();
        this.rigid.setPotentialType(2);
    }

    public StatusMol addMolecule(Molecule mol) throws AlignmentException{
        return rigid.matchMolecule(mol);
    }

    public void optimize() throws AlignmentException{
        // Clearing first keeps repeated optimize calls from stacking duplicate constraints.
        rigid.clearConstraints();
        //create constraints:
        for (int i = 0; i < rigid.molecules.size() - 1; i++){
            Molecule molF = rigid.molecules.get(i).getMolecule();
            for (int i1 = i + 1; i1 < rigid.molecules.size(); i1++){
                Molecule molS = rigid.molecules.get(i1).getMolecule();
                for (int i2 = 0; i2 < molF.getAtomCount(); i2++){
                    for (int i3 = 0; i3 < molS.getAtomCount(); i3++){
                        System.err.println("m1: " + i + " m2:" + i1 + " a1: " + i2 + " a2: " + i3 );
                        rigid.addInternalConstraint(i, i2, i1, i3, lower, upper);
                    }
                }
            }
        }
        rigid.alignCore();
    }

    StatusOpt getStatus(){
        return rigid.getStatus();
    }
    /**
     * Clears only the molecules; the constraints built by the last optimize stay until the next
     * optimize clears them.
     */
    void reset(){
        rigid.clearMolecules();
    }

}
