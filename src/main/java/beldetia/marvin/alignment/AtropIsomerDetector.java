/*
 * Estimates, for each rotatable bond of a molecule, how much the optimized force-field energy
 * varies as that bond is turned through a full circle, and reports the bonds whose range exceeds a
 * limit. calculate builds a flexible alignment molecule with an MMFF force field from a
 * hydrogenized 3D copy. It then scans each qualifying dihedral in samplingSteps equal increments,
 * calling optimizeEnergy after every increment to minimize the flexible-molecule function and read
 * its value. The scans fill the atrops list and the two counters, which getAtropBonds and the
 * count getters read afterwards, so the configuration setters take effect only if called before
 * calculate.
 */
package beldetia.marvin.alignment;

import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.mm.mmff94.MMFF94Exception;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.BitSet;

public class AtropIsomerDetector implements Licensable {

    /**
     * Number of sampling increments per full turn: NORMAL gives 20 steps of 18 degrees, FAST 10
     * steps of 36 degrees and ACCURATE 100 steps of 3.6 degrees.
     */
    public enum Accuracy {
        NORMAL(20), FAST(10), ACCURATE(100);
        private final int steps;

        Accuracy(int steps) {
            this.steps = steps;
        }

        public int getSteps() {
            return steps;
        }
    }

    /**
     * Reset by calculate; the real count is the possible count minus the number of bonds found
     * above the barrier limit, and both stay 0 when the molecule comes out rigid.
     */
    private int realRotatableBondCount = 0;
    private int possibleRotatableBondCount = 0;
    private Molecule resultMolecule;

    private Visualizer visualizer;
    private int samplingSteps = Accuracy.NORMAL.getSteps();
    private FunctionOneFlexibleMol function;
    private final boolean verbose = false;

    /**
     * Dihedrals whose sampled energy range exceeded barrierLimit in the last calculate, in the
     * order they were scanned.
     */
    private ArrayList<Atrop> atrops;
    /**
     * Minimum atom count required on each side of a dihedral for it to be scanned; with the
     * default 2, a bond with a single atom on either side is skipped.
     */
    private int numberOfAtomsAcceptToRotate = 2;
    private boolean methylsRotatable = false;
    /**
     * Energy range, max minus min over one scan, that a dihedral must exceed to be reported;
     * compared in the units of the optimized function value.
     */
    private double barrierLimit = 200;
    private String licenseEnvironment = "";

    final void checkLicense5() throws LicenseException {
        LicenseHandler.getInstance().checkLicense("Conformation Plugin Group", licenseEnvironment);
    }

    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("Conformation Plugin Group", licenseEnvironment);
    }


    public void setLicenseEnvironment(String licenseEnvironment) {
        this.licenseEnvironment = licenseEnvironment;
    }

    /**
     * One scanned dihedral with the lowest and highest energy seen and, per increment, the angle
     * reached and the optimized energy.
     */
    private class Atrop {

        public Atrop(Dihedral dihedral) {
            this.dihedral = dihedral;
            // Sized from samplingSteps when the Atrop is created, so the row count follows the
            // setting in force when calculate runs.
            samples = new double[samplingSteps][2];
        }

        Dihedral dihedral;
        double min, max;

        double[][] samples;

        public void setMax(double max) {
            this.max = max;
        }

        public void setMin(double min) {
            this.min = min;
        }
    }

    private AlignmentMoleculeFactory factory;

    /**
     * Configures the factory used by every calculate call: no preprocessing, MMFF force field,
     * simple nodes, and no distance ranges or shape descriptor points; an MMFF94Exception from the
     * force field is rethrown as AlignmentException.
     */
    public AtropIsomerDetector() throws AlignmentException {
        factory = new AlignmentMoleculeFactory();
        factory.setPreprocess(false);
        factory.setColor(AlignmentProperties.ColoringScheme.SAME);

        try {
            factory.setForceField(new MMFF());
        } catch (MMFF94Exception ex) {
            throw new AlignmentException(ex);
        }
        factory.setGenerateDistanceRanges(false);
        factory.setNodeType(AlignmentProperties.NodeType.SIMPLE);
        factory.setShapeDescriptorPoints(AlignmentProperties.ShapeDescriptorPoints.NOTHING);
    }

    public void setMethylsRotatable(boolean methylsRotatable) {
        this.methylsRotatable = methylsRotatable;
    }

    public void setNumberOfAtomsAcceptToRotate(int numberOfAtomsAcceptToRotate) {
        this.numberOfAtomsAcceptToRotate = numberOfAtomsAcceptToRotate;
    }

    public void setBarrierLimit(double barrierLimit) {
        this.barrierLimit = barrierLimit;
    }

    public void setSamplingAccuracy(int samplingSteps) {
        this.samplingSteps = samplingSteps;
    }

    public void setSamplingAccuracy(Accuracy accuracy) {
        this.samplingSteps = accuracy.getSteps();
    }

    /**
     * Forwarded to the factory, so it takes effect only at the next calculate, when the alignment
     * molecule is generated.
     */
    public void setFlexibleRingRotatableBondCount(int count) {
        this.factory.setFlexibleRingRotatableBondCount(count);
    }

    public void setFlexibleRingSize(int size) {
        this.factory.setFlexibleRingSize(size);
    }

    void setVisualizer(Visualizer visualizer) {
        this.visualizer = visualizer;
    }

    private FlexibleMolecule flexibleMolecule;

    /**
     * True only for a carbon whose given side holds exactly three atoms, all hydrogens; a CH3 end
     * passes, while a CH2Cl end has three atoms but only two hydrogens and fails.
     */
    private boolean isMethylCarbon(int atom, BitSet bSideAtoms) {
        if (resultMolecule.getAtom(atom).getAtno() != 6) {
            return false;
        }
        if (bSideAtoms.cardinality() != 3) {
            return false;
        }
        int hCount = 0;
        for (int i = 0; i < bSideAtoms.length(); i++) {
            if (bSideAtoms.get(i)) {
                if (resultMolecule.getAtom(i).getAtno() == 1) {
                    hCount++;
                }
            }
        }
        return (hCount == 3);
    }

    public void calculate(Molecule mol) throws AlignmentException {
        checkLicense5();
        // Works on a clone rather than on mol; hydrogens are made explicit and a copy that is not
        // 3D is cleaned to 3D before the factory sees it.
        Molecule mCopy = mol.cloneMolecule();
        mCopy.hydrogenize(true);
        if (mCopy.getDim() != 3) {
            mCopy.clean(3, null);
        }
        // The list and counters are replaced on every call, so results of a previous call are
        // discarded.
        atrops = new ArrayList<Atrop>(mCopy.getBondCount());
        realRotatableBondCount = 0;
        possibleRotatableBondCount = 0;


        AlignmentMolecule alignmentMolecule = factory.generate(0, mCopy, false, true);
        resultMolecule = alignmentMolecule.getMoleculeOrig();
        // A rigid molecule has no dihedrals to scan; resultMolecule is already set, and the method
        // returns with no atrops and both counts at 0.
        if (alignmentMolecule.isRigid()) {
            return;
        }
        flexibleMolecule = (FlexibleMolecule) alignmentMolecule;
        flexibleMolecule.setOneSideRotationForAllDihedrals(true);
        possibleRotatableBondCount = flexibleMolecule.getDihedrals().size();
        this.function = new FunctionOneFlexibleMol(flexibleMolecule);
        if (visualizer != null) {
            ArrayList<AlignmentMolecule> molecules = new ArrayList<AlignmentMolecule>();
            molecules.add(flexibleMolecule);
            visualizer.init(molecules, null);
            function.setVisualizer(visualizer);
        }
        // Angle increment per step; samplingSteps increments add up to one full turn, so the
        // dihedral ends where it started.
        double dDelta = (2 * Math.PI) / samplingSteps;
        for (int i = 0; i < flexibleMolecule.getDihedrals().size(); i++) {
            Dihedral dihedral = flexibleMolecule.getDihedrals().get(i);
            // Bonds that fail this size test or the methyl test are not scanned, yet they still
            // count toward realRotatableBondCount.
            if (dihedral.bSideAtoms.cardinality() >= numberOfAtomsAcceptToRotate
                    && dihedral.cSideAtoms.cardinality() >= numberOfAtomsAcceptToRotate) {
                if (!methylsRotatable) {
                    if (isMethylCarbon(dihedral.secondNode.getFirstAtomSeq(),
                            dihedral.bSideAtoms)
                            || isMethylCarbon(dihedral.thirdNode.getFirstAtomSeq(),
                            dihedral.cSideAtoms)) {
                        continue;
                    }
                }
                double max = -1;
                double min = -1;
                // The scanned dihedral is disabled for the whole scan and enabled again at the
                // end.
                dihedral.setEnabled(false);
                Atrop atrop = new Atrop(dihedral);
                // Each step turns the dihedral one increment before optimizing, so sample 0 is
                // taken at the starting angle plus one increment.
                for (int j = 0; j < samplingSteps; j++) {
                    dihedral.rotateBy(dDelta);
                    double value = optimizeEnergy();
                    atrop.samples[j][0] = dihedral.getAngle();
                    atrop.samples[j][1] = value;
                    // The first sample seeds both extremes, so min and max come from real samples
                    // rather than the -1 starting values.
                    if (j == 0) {
                        min = value;
                        max = value;
                    }
                    if (value > max) {
                        max = value;
                    }
                    if (value < min) {
                        min = value;
                    }
                }
                atrop.setMax(max);
                atrop.setMin(min);
                // Example: sampled energies ranging from 50 to 320 give a barrier of 270, which
                // passes the default limit of 200.
                double barrier = (max - min);
                if (barrier > barrierLimit) {
                    atrops.add(atrop);
                }
                dihedral.setEnabled(true);
            }
        }
        // Scanned bonds whose barrier stayed at or below the limit, plus the skipped ones, are
        // counted as freely rotatable.
        realRotatableBondCount = possibleRotatableBondCount - atrops.size();
    }

    /**
     * Maps each reported dihedral back to a bond index in resultMolecule through the first atoms
     * of its second and third nodes, keeping the scan order.
     */
    public int[] getAtropBonds() {
        int[] result = new int[atrops.size()];
        for (int i = 0; i < result.length; i++) {
            int atom1 = atrops.get(i).dihedral.secondNode.getFirstAtomSeq();
            int atom2 = atrops.get(i).dihedral.thirdNode.getFirstAtomSeq();
            result[i] = resultMolecule.getBondTable().getBondIndex(atom1, atom2);
        }
        return result;
    }

    /**
     * Re-initializes the shared function, runs a gradient optimization with each step component
     * capped at π/4 that stops at an RMS gradient of 0.01, and returns the final function value;
     * optimization failures surface as AlignmentException.
     */
    private double optimizeEnergy() throws AlignmentException {
        function.initialize();
        GradientOptimization opt =
                new GradientOptimization(function);
        opt.setMaxStepComponent(Math.PI / 4);
        opt.setGradientRMSLimit(0.01);
        try {
            opt.run();
        } catch (GradientOptimization.GradientOptimizationException ex) {
            throw new AlignmentException(ex);
        }

        // The visualizer attached in calculate is shown the optimization steps after each run.
        if (visualizer != null) {
            visualizer.showSteps();
        }
        return function.getFunctionValue();
    }

    public int getRealRotatableBondCount() {
        return realRotatableBondCount;
    }

    public int getPossibleRotatableBondCount() {
        return possibleRotatableBondCount;
    }

    public Molecule getResultMolecule() {
        return resultMolecule;
    }

}
