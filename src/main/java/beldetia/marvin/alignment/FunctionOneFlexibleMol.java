/*
 * Minimizes a single flexible molecule over its dihedral angles only. The constructor gives each
 * dihedral a slot, switches off translation and rotation, sets one-side rotation for all dihedrals
 * and builds the model once. The function value and gradient come from the molecule, and
 * setVariables pushes the shared array into it before updateModel recomputes geometry, constraints
 * and the force-field potential.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.struc.MolGeom;

import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.List;

class FunctionOneFlexibleMol extends Function {

	private FlexibleMolecule molecule;

	private double dihedralBuffer[];

	FunctionOneFlexibleMol(int stLimit, int tLimit, int progresslimit0, double gradientLimit) {
		super(stLimit, tLimit, gradientLimit);
	}

	FunctionOneFlexibleMol(FlexibleMolecule mol) throws AlignmentException {
		// Passes no step or time limit (-1). With a gradient limit of 0, the base convergence
		// test, which needs the largest absolute component below the limit, never ends the run.
		this(mol, -1, -1, 0, 0);
	}

	FunctionOneFlexibleMol(FlexibleMolecule mol, int stLimit, int tLimit,
			int progresslimit0, double gradientLimit) throws AlignmentException {
		super(stLimit, tLimit, gradientLimit);
		status.addStatusMol(mol.getStatus());
		molecule = mol;
		gradient = new double[mol.getDihedrals().size()];
		variables = new double[mol.getDihedrals().size()];

		int ptr = 0;
		for (Dihedral dihedral : mol.getDihedrals()) {
			dihedral.setPosition(ptr);
			ptr += dihedral.getLength();
		}
		mol.setEnableTranslateAndRotate(false);
		mol.setOneSideRotationForAllDihedrals(true);
		updateModel();
	}

	@Override
	final void updateModel() {
		molecule.update();
		molecule.updateConstraints();
		molecule.updateForceFieldPotential();
	}

	@Override
	void initialize() {
		molecule.resetProximities();
		super.initialize();
	}

	@Override
	public double getFunctionValue() {
		return molecule.functionValue();
	}

	public double[] getFunctionGradient() {
		stepCount++;
		if (visualizer!=null) visualizer.showSteps();
		for (int i = 0; i < gradient.length; i++) {
			gradient[i] = 0;
		}

		// With null as the constraint list, the gradient is filled only from the molecule's own
		// terms.
		molecule.computeGradient(gradient, null);
		
		checkGradient();

		return gradient;
	}

	private String describeStep() {
		final DecimalFormat df = new DecimalFormat("0.0000");
		final StringBuilder sb = new StringBuilder();
		sb.append("Step ").append(stepCount).append(" ");
		for (int i = 0; i < gradient.length; i++) {
			sb.append(df.format(gradient[i])).append("{").append(MolGeom
					.forHumans(variables[i])).append("} ");
		}
		return sb.toString();
	}

	@Override
	public boolean setVariables(final double[] dihedrals) {
		// The argument is ignored: the molecule reads the variables field, which numericDerivate
		// edits in place before calling here.
		molecule.setVariables(variables);
		updateModel();
		return true;
	}

	@Override
	public void setGr(GradientOptimization go) {
	}

	@Override
	public void fillStatus() {
		double constraintScore = 0;
		List wishes = molecule.getWishes();
		if (wishes != null) {
			for (Iterator it = wishes.iterator(); it.hasNext();) {
				MolecularConstraint mc = (MolecularConstraint) it.next();
				constraintScore += mc.getEnergy();
			}
		}
		molecule.fillWarningInfo();
		status.setConstraintScore(constraintScore);
		status.addStatusMol(molecule.getStatus());
	}

	@Override
	public final double[] getVariables() {
		return molecule.getVariables(variables);
	}

	void setInvertedVolume(boolean inverted) {
		if (inverted) {
			molecule.setVolumeSign(-1);
		} else {
			molecule.setVolumeSign(1);
		}

	}
}
