package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

/**
 * Immutable holder of an alignment outcome; the molecule references are stored as given, not
 * copied.
 */
public class MMPAlignmentResult implements AlignmentResult {
    
    private final Molecule molecule1;
    private final Molecule molecule2;
    
    private final double shapeScore;
    private final double rmsd;
    private final double shapeTanimoto;
    
    /** Creates a new instance of MMPAlignmentResult */
    MMPAlignmentResult(Molecule molecule1, Molecule molecule2, double shapeScore, 
            double shapeTanimoto, double rmsd) {
        this.molecule1 = molecule1;
        this.molecule2 = molecule2;
        this.shapeScore = shapeScore;
        this.rmsd = rmsd;
        this.shapeTanimoto = shapeTanimoto;
    }

    /** @return the transformed first molecule */
    @Override
    public Molecule getMolecule1Aligned() {
        return molecule1;
    }

    /** @return the second (reference) molecule */
    @Override
    public Molecule getMolecule2Aligned() {
        return molecule2;
    }
    
    /** @return shape score calculated based on Gauss volumes 
     * see: getShapeTanimoto() */
    public double getShapeScore() {
        return shapeScore;
    }

    public double getShapeTanimoto() {
        return shapeTanimoto;
    }

    /** This rmsd is a distance based aligment score */
    public double getRmsd() {
        return rmsd;
    }

    @Override
    public Molecule toMolecule() {
        Molecule mol = molecule1.cloneMolecule();
        mol.fuse(molecule2);
        mol.setProperty("MCS rmsd", "" + rmsd);
        mol.setProperty("Shape Tanimoto", "" + shapeTanimoto);
        
        return mol;
    }

    
}
