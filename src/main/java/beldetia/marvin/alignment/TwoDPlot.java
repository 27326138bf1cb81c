/*
 * Scans the potential energy of a molecule over one or two dihedral angles. The constructor
 * optionally relaxes the input with a force field, builds a flexible molecule and lists its
 * dihedrals. go or go2 then steps the chosen dihedrals through a full turn. At every step a
 * gradient optimization is run and the angles in degrees are printed with the energy to standard
 * error.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.Molecule;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Potential energy scanning
 */
public class TwoDPlot {

    private FunctionOneFlexibleMol function;
    private FlexibleMolecule molecule;
    /**
     * Steps per full turn: each step is 2π/50, i.e. 7.2 degrees, so go evaluates 2500 grid points
     * and go2 evaluates 50.
     */
    private static final int STEPS = 50;

    public TwoDPlot(Molecule molecule, ForceFieldInterface ffi) throws AlignmentException {

        // Configure the alignment molecule factory
        AlignmentMoleculeFactory factory = new AlignmentMoleculeFactory();

        factory.setAromatize(true);
        factory.setDehidrogenize(false);
        factory.setOptimize(false);
        factory.setColor(AlignmentProperties.ColoringScheme.SAME);
        factory.setForceField(ffi);
        factory.setGenerateDistanceRanges(false);
        factory.setNodeType(AlignmentProperties.NodeType.SIMPLE);
        factory.setShapeDescriptorPoints(AlignmentProperties.ShapeDescriptorPoints.NOTHING);

        // With a force field, the input molecule's own coordinates are replaced by the optimized
        // ones before the flexible molecule is built; with null, the input geometry is used as it
        // is.
        if (ffi != null) {
            ffi.init(molecule);
            MolGeom.putCoordinates(molecule, ffi.optimize());
        }

        // create flexible molecule
        this.molecule = (FlexibleMolecule) factory.generate(0, molecule, false, true);

        // Prints each dihedral's index with the first atom of its second and third nodes, so
        // callers can pick the indices for go and go2.
        for (int i = 0; i < this.molecule.getDihedrals().size(); i++) {
            Dihedral d = this.molecule.getDihedrals().get(i);
            System.err.println(i + " " + d.secondNode.getFirstAtomSeq() + " " + d.thirdNode.getFirstAtomSeq());
        }

        function = new FunctionOneFlexibleMol(this.molecule);

    }

    public void go(int index1, int index2)
            throws MolGeom.LinearBondAngleException, AlignmentException {

        Dihedral dihedral1 = molecule.getDihedrals().get(index1);
        Dihedral dihedral2 = molecule.getDihedrals().get(index2);
        dihedral1.setEnabled(false);
        dihedral2.setEnabled(false);
        dihedral1.rotateTo(0);
        dihedral2.rotateTo(0);

        double rotationStep = (2 * Math.PI) / STEPS;

        // After 50 inner steps dihedral2 has been rotated by a full 2π, so every row of the grid
        // starts again from its first angle.
        for (int i = 0; i < STEPS; i++) {
            double d1 = dihedral1.getAngle() / Math.PI * 180;
            for (int j = 0; j < STEPS; j++) {
                double d2 = dihedral2.getAngle() / Math.PI * 180;
                double e = optimizeEnergy();
                System.err.println(d1 + " " + d2 + " " + e);
                dihedral2.rotateBy(rotationStep);
            }
            dihedral1.rotateBy(rotationStep);
        }
    }

    public void go2(int index1)
            throws MolGeom.LinearBondAngleException, AlignmentException {

        Dihedral dihedral1 = molecule.getDihedrals().get(index1);
        dihedral1.setEnabled(false);
        dihedral1.rotateTo(0);

        double rotationStep = (2 * Math.PI) / STEPS;

        for (int i = 0; i < STEPS; i++) {
            double d1 = dihedral1.getAngle() / Math.PI * 180;
            double e = optimizeEnergy();
            System.err.println(d1 + " " + e);
            dihedral1.rotateBy(rotationStep);
        }
    }

    /**
     * The function is reinitialized before each run; optimization stops once the gradient RMS
     * falls to 0.01, with step components capped at π/4, and an optimizer failure is wrapped in
     * AlignmentException.
     */
    private double optimizeEnergy() throws AlignmentException {
        function.initialize();

        // optimize 
        GradientOptimization grad = new GradientOptimization(function);
        grad.setMaxStepComponent(Math.PI / 4);
        grad.setGradientRMSLimit(0.01);
        try {
            grad.run();
        } catch (GradientOptimization.GradientOptimizationException ex) {
            throw new AlignmentException(ex);
        }

        return function.getFunctionValue();
    }

    public static void main(String args[]) {

        try {
            Molecule mol = MolGeom.readMols(args[0])[0];

            // Keeps the second element returned by breakMol; the prepared molecule is written to
            // start2.mrv in the working directory before dihedrals 0 and 1 are scanned.
            mol = MolGeom.breakMol(mol)[1];
            mol.clean(3, null);
            mol.aromatize(1);
            mol.hydrogenize(true);

            MolGeom.writeMol(mol, "start2.mrv");

            TwoDPlot plot = new TwoDPlot(mol, new MMFF());
            plot.go(0, 1);
        } catch (Exception ex) {
            Logger.getLogger(TwoDPlot.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
