package beldetia.marvin.alignment;

/*
 * orientation without atom pairs to match: no constraints are ever added
 */
final class OrientationNull extends Orientation {

    public OrientationNull(AlignmentMolecule m1, AlignmentMolecule m2) throws AlignmentException {
        super(m1, m2);
    }

    @Override
    public boolean addConstraints() { return false; }

    @Override
    public boolean areConstraintsAddable() { return false; }


    @Override
    public int getOrientationCount() { return 0; }

    @Override
    public void reset() { }

}
