/*
 * Objective for a gradient optimizer that fits two alignment molecules by changing the dihedral
 * angles of whichever molecule is flexible. After every change, the second molecule is placed onto
 * the constraints by quaternion alignment. The constructor gives both molecules' dihedrals slots
 * in one shared variables array, with the first molecule's slots first. It then aligns, reads the
 * current angles and computes a starting gradient. setVariables pushes the array into both
 * molecules, realigns and refreshes constraint state through updateModel, and isCancelled stops
 * once the largest gradient component is below tolerance.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.struc.MolGeom;

import java.util.Arrays;
import java.util.List;

/**
 * Fitting of two molecules using 1) gradient search on their dihedral angles and
 * 2) quaternion alignment
 */
final class FunctionTwoMolsQuatFit extends Function {

  AlignmentMolecule firstMolecule;
  AlignmentMolecule secondMolecule;
  List<AlignmentConstraint> constraints;
  QuaternionAlign quaternionAligner;
  double tolerance;

  /**
   * Default tolerance: 0.001
   */
  FunctionTwoMolsQuatFit(AlignmentMolecule firstMolecule,
          AlignmentMolecule secondMolecule,
          List<AlignmentConstraint> constraints, int stepLimit, int timeLimit) throws AlignmentException {
    // Uses a convergence tolerance of 0.001 on the largest absolute gradient component, the test
    // applied in isCancelled.
    this(firstMolecule, secondMolecule, constraints, stepLimit, timeLimit, 0.001);
  }

  FunctionTwoMolsQuatFit(AlignmentMolecule firstMolecule,
          AlignmentMolecule secondMolecule,
          List<AlignmentConstraint> constraints, int stepLimit, int timeLimit, double tolerance) throws AlignmentException {
    // The superclass gradient limit is zero, so convergence is left to the tolerance test in
    // isCancelled.
    super(stepLimit, timeLimit, 0);
    this.firstMolecule = firstMolecule;
    this.secondMolecule = secondMolecule;
    this.tolerance = tolerance;
    // Rigid-body motion is switched off because placement comes from the quaternion aligner, so
    // the variables hold only dihedral angles.
    firstMolecule.setEnableTranslateAndRotate(false);
    secondMolecule.setEnableTranslateAndRotate(false);
    status.addStatusMol(firstMolecule.getStatus());
    status.addStatusMol(secondMolecule.getStatus());
    this.constraints = constraints;
    int freedomCount1 = 0;
    int freedomCount2 = 0;
    // Running offset into the shared variable array; each dihedral takes the current offset and
    // advances it by its length, so the second molecule's dihedrals follow the first's (two
    // length-1 dihedrals in the first molecule put the second molecule's first dihedral at offset
    // 2).
    int pos = 0;

    quaternionAligner = new QuaternionAlign();

    if (!firstMolecule.isRigid()) {
      FlexibleMolecule flex = (FlexibleMolecule) firstMolecule;
      freedomCount1 = flex.getDihedrals().size();
      for (Dihedral dih : flex.getDihedrals()) {
        dih.setPosition(pos);
        dih.setRotationSide(Dihedral.BOTH_SIDE_QUATFIT);
        pos += dih.getLength();
      }
    }
    if (!secondMolecule.isRigid()) {
      FlexibleMolecule flex = (FlexibleMolecule) secondMolecule;
      freedomCount2 = flex.getDihedrals().size();
      for (Dihedral dih : flex.getDihedrals()) {
        dih.setPosition(pos);
        dih.setRotationSide(Dihedral.BOTH_SIDE_QUATFIT);
        pos += dih.getLength();
      }
    }
    // With both molecules rigid these arrays are empty, so isCancelled finds a maximum of 0 and
    // stops at once for any positive tolerance.
    gradient = new double[freedomCount1 + freedomCount2];
    variables = new double[freedomCount1 + freedomCount2];

    // The second molecule is aligned onto the constraints before its angles are read, so the
    // starting variables match the aligned geometry.
    quaternionAligner.align(constraints, secondMolecule);

    try {
      // copy dihedral angles
      if (!firstMolecule.isRigid()) {
        for (Dihedral dih : ((FlexibleMolecule) firstMolecule).getDihedrals()) {
          // The angle is recomputed from the current coordinates before being written into its
          // slot; a linear bond angle leaves it undefined and is rethrown unchecked below.
          dih.recalcAngle();
          dih.getVariable(variables);
        }
      }
      if (!secondMolecule.isRigid()) {
        for (Dihedral dih : ((FlexibleMolecule) secondMolecule).getDihedrals()) {
          dih.recalcAngle();
          dih.getVariable(variables);
        }
      }
    } catch (MolGeom.LinearBondAngleException ex) {
      throw new UnsupportedOperationException(ex);
    }

    firstMolecule.update();
    secondMolecule.update();
    updateModel();
    // This call gives isCancelled a gradient before the first step, but it also increments
    // stepCount and notifies the visualizer.
    gradient = getFunctionGradient();
  }

  @Override
  public boolean isCancelled() {
    if (super.isCancelled()) {
      return true;
    }
    // Largest absolute component (the infinity norm) of the last computed gradient.
    double maxGrad = 0;
    for (double x : gradient) {
      double ax = Math.abs(x);
      if (ax > maxGrad) {
        maxGrad = ax;
      }
    }
    return maxGrad < tolerance;
  }

  @Override
  void initialize() {
    // Proximity state of flexible molecules is cleared before the superclass initialization runs.
    if (!firstMolecule.isRigid()) {
      ((FlexibleMolecule) firstMolecule).resetProximities();
    }
    if (!secondMolecule.isRigid()) {
      ((FlexibleMolecule) secondMolecule).resetProximities();
    }
    super.initialize();
  }

  /**
   * Only flexible molecules carry proximity constraints; rigid ones are left unchanged.
   */
  public void setProximity(boolean flag) {
    if (!firstMolecule.isRigid()) {
      ((FlexibleMolecule) firstMolecule).setEnableProximityConstraints(flag);
    }
    if (!secondMolecule.isRigid()) {
      ((FlexibleMolecule) secondMolecule).setEnableProximityConstraints(flag);
    }
  }

  @Override
  void updateModel() {
    // Shared alignment constraints are refreshed first, then each flexible molecule's geometry and
    // internal constraints; rigid molecules are not updated here.
    FlexibleMolecule.updateConstraints(constraints);
    if (!firstMolecule.isRigid()) {
      firstMolecule.update();
      ((FlexibleMolecule) firstMolecule).updateConstraints();
    }
    if (!secondMolecule.isRigid()) {
      secondMolecule.update();
      ((FlexibleMolecule) secondMolecule).updateConstraints();
    }
  }

  @Override
  public double getFunctionValue() {
    double molValue = 0;
    if (!firstMolecule.isRigid()) {
      molValue += ((FlexibleMolecule) firstMolecule).functionValue();
    }
    if (!secondMolecule.isRigid()) {
      molValue += ((FlexibleMolecule) secondMolecule).functionValue();
    }

    double constrScore = 0;
    for (AlignmentConstraint a : constraints) {
      constrScore += a.getEnergy();
    }
    // Constraint energy counts double against internal energy: molecule value 1.5 and constraint
    // sum 0.25 give 2.0.
    return molValue + 2 * constrScore;
  }

  public double[] getFunctionGradient() {
    // Cleared before the two molecules write their contributions; each returned array replaces the
    // field.
    Arrays.fill(gradient, 0);
    gradient = firstMolecule.computeGradient(gradient, constraints);
    gradient = secondMolecule.computeGradient(gradient, constraints);
    stepCount++;
    if (visualizer != null) {
      visualizer.showSteps();
    }
    return gradient;
  }

  @Override
  public boolean setVariables(double[] variables) {
    // Both molecules read from the same array, each at the offsets assigned in the constructor,
    // and the second is then realigned to the new geometry.
    firstMolecule.setVariables(this.variables);
    secondMolecule.setVariables(this.variables);
    try {
      quaternionAligner.align(constraints, secondMolecule);
    } catch (AlignmentException ex) {
      throw new UnsupportedOperationException(ex);
    }
    updateModel();
    return true;
  }

  @Override
  public void setGr(GradientOptimization gr) {
  }

  /**
   * Reports the plain constraint energy sum, without the factor 2 used in getFunctionValue; a null
   * constraint list reports 0.
   */
  @Override
  public void fillStatus() {
    double constrSum = 0;
    if (constraints != null) {
      for (AlignmentConstraint a : constraints) {
        constrSum += a.getEnergy();
      }
    }
    status.setConstraintScore(constrSum);
  }

  @Override
  public double[] getVariables() {
    // Each molecule fills its own slots in turn, so the result holds both molecules' angles.
    variables = firstMolecule.getVariables(variables);
    return variables = secondMolecule.getVariables(variables);
  }
}
