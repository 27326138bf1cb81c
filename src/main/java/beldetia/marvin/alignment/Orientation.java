package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Drives the search over starting orientations of two molecules that share one coloring scheme.
 * Subclasses supply the constraint sets, and each set defines one orientation.
 */
abstract class Orientation {
    AlignmentMolecule firstMolecule;
    AlignmentMolecule secondMolecule;
    QuaternionAlign aligner;
    List<AlignmentConstraint> constraints;
    boolean enabled = true;
    public static final double WEIGHT = 10.0;
    private final Random random = new Random();

    double[][] originalCoords1;
    double[][] originalCoords2;

    public Orientation(AlignmentMolecule m1, AlignmentMolecule m2) throws AlignmentException {
        this.firstMolecule = m1;
        this.secondMolecule = m2;
        if (m1.getColoringScheme() != m2.getColoringScheme()) {
            throw new AlignmentException("Coloring Scheme mismatch. ");
        }
        // The first molecule is the one the aligner moves, so it must allow free translation and
        // rotation.
        if (!m1.isEnableTranslateAndRotate()) {
            throw new AlignmentException("First molecule is requested to be translated/rotated freely.");
        }
        aligner = new QuaternionAlign();
        constraints = new ArrayList<>();
    }

    /**
     * @return false if there is no further constraint to add
     */
    public abstract boolean addConstraints();

    /*
     * restores original coordinates, and rotates to attain the next orientation true: there exists further possible orientations
     * an orientation is the state defined by a set of constraints
     */
    public boolean nextOrientation() throws AlignmentException {
        constraints.clear();
        if (addConstraints()) {
            // saveCoordinates must have been called first. Otherwise null arrays are restored.
            restoreCoordinates();
            aligner.align(constraints, firstMolecule);
            return true;
        }
        return false;
    }

    public abstract void reset();

    public List<AlignmentConstraint> getConstr() {
        return constraints;
    }

    /* randomize quickly conformation of non rigid molecules for rotation tests */
    private boolean randomizeMolecule(AlignmentMolecule m) {
        m.restoreOrigCrds();
        boolean retVal = false;
        if (!m.isRigid()) {
            FlexibleMolecule fm = (FlexibleMolecule) m;
            fm.randomizeDihedrals(random);
            fm.updateConstraints();
            fm.updateDihedrals();
            retVal = true;
        }
        m.crdSafeRefresh();
        m.updateGaussianProducts();
        m.update();
        return retVal;
    }

    /* randomize quickly conformation of non rigid molecules for rotation tests */
    public boolean randomize() {
        boolean retVal1 = randomizeMolecule(firstMolecule);
        // Both molecules are always randomized; the non-short-circuit order matters.
        boolean retVal2 = randomizeMolecule(secondMolecule);
        return retVal1 || retVal2;
    }

    /* whether further constraints can be added */
    public abstract boolean areConstraintsAddable();

    void saveCoordinates() {
        this.originalCoords1 = MolGeom.arrayCopy(firstMolecule.getNodeCrds());
        this.originalCoords2 = MolGeom.arrayCopy(secondMolecule.getNodeCrds());
    }

    void restoreCoordinates() {
        firstMolecule.setCrds(this.originalCoords1);
        secondMolecule.setCrds(this.originalCoords2);
        // Flexible molecules derive constraints and dihedrals from coordinates, so both must be
        // refreshed after the coordinates are restored.
        if (!firstMolecule.isRigid()) {
            FlexibleMolecule fm = (FlexibleMolecule) firstMolecule;
            fm.updateConstraints();
            fm.updateDihedrals();
        }
        if (!secondMolecule.isRigid()) {
            FlexibleMolecule fm = (FlexibleMolecule) secondMolecule;
            fm.updateConstraints();
            fm.updateDihedrals();
        }
    }

    public AlignmentMolecule getAm1() {
        return firstMolecule;
    }

    public AlignmentMolecule getAm2() {
        return secondMolecule;
    }

    /*
     * returns the number of possible orientations
     */
    public abstract int getOrientationCount();

}
