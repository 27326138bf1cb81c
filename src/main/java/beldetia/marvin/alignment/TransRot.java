package beldetia.marvin.alignment;

import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.struc.MolGeom;

/**
 * calculates the derivative of an AlignmentMolecule by translation and rotation
 */
class TransRot implements GradientOptimization.FunctionToMinimize {
    private AlignmentMolecule molecule;

    /* XYZ coordinates of the molecule */
    private double[][] coords;
    private int offset = 0;

    /* for numerical minimization */
    private double[][] origCoords;
    private double[] savedTransRot;
    private double[] currentTransRot;
    private double[][] tmpMatrices;

    private GradientOptimization optimization;
    private double[] gradient;
    private AssignedConstraintList constraints;
    private Visualizer visualizer;
    private boolean cancelled;

    /** dimensions of the claculation */
    public static final int PARAM_COUNT = 6;
    private boolean checkCancel = true;
    int evalCount = 0;

    private boolean fullReset = false;

    private double[] variables;

    /**
     * constructor for this class.
     *
     * @param  mol   The molecule to be moved
     * @param  variables      Variables of the translation / rotation of molecules
     * @param  gradient   Gradient of the variables of the translation / rotation of molecules
     * @param  constraints   Constraints for the alignment
     * @param  offset   Index of the first variable of this molecule
     */
    public TransRot(AlignmentMolecule mol, double[] variables, double[] gradient, AssignedConstraintList constraints, int offset) {
        this.molecule = mol;
        coords = mol.getCoords();

        savedTransRot = new double[PARAM_COUNT];
        currentTransRot = new double[PARAM_COUNT];
        tmpMatrices = new double[4][3];

        this.gradient = gradient;
        this.constraints = constraints;
        this.offset = offset;
        // Starts the translation variables at the centre of the constrained atoms, so rotations
        // are taken about that point; the rotation variables stay at their default 0.
        computeCenter();

        this.variables = variables;
        this.variables[offset] = currentTransRot[0];        
        this.variables[offset+1] = currentTransRot[1];
        this.variables[offset+2] = currentTransRot[2];

        origCoords = MolGeom.arrayCopy(coords);
    }

    /**
     * accessor for mol
     *
     * @return mol
     */
    public AlignmentMolecule getMolecule() {
        return molecule;
    }

    /**
     * Sets the minimization object.
     *
     * @param   om      The optimization object.
     */
    public void setOptimization(GradientOptimization om) {
        optimization = om;
    }

    public double[] getVariables() {
        return variables;
    }


    public double getFunctionValue() {
        return constraints.total();
    }

    /**
     * Sets the visualizer object.
     *
     * @param   visualizer      The visualizer.
     */
    void setVisualizer(Visualizer visualizer) {
        this.visualizer = visualizer;
    }

    /**
     * updates the constraints
     */
    private void resetConstraints() {
        constraints.updateAll();
    }

    /**
     * Calculates Values for Gradient Vector.
     *
     * @return  Gradient vector.
     */
    public double[] numericalGradient() {
        // Central differences with h=1e-4: g = (f(x+h) - f(x-h)) / 2h. Each variable is restored
        // afterwards so the molecule is left where it was.
        double[] gradient = this.gradient;

        double step = 1e-4;

        // numerically compute the gradient by central differences
        for (int j=offset; j < offset + PARAM_COUNT; j++) {
            gradient[j] = 0.0;
                double oldval = variables[j];
                variables[j] += step;
                this.setVariables(variables);
                double derivplus = getFunctionValue();
                variables[j] = oldval - step;
                this.setVariables(variables);
                double derivminus = getFunctionValue();
                gradient[j] += ((derivplus - derivminus) / (step * 2.0));
                variables[j] = oldval;
                this.setVariables(variables);

        }
        return gradient;
    }

    void notifyVisualizer(){
        if (visualizer != null){
            visualizer.update();
        }
    }

    /**
     * Calculates Values for Gradient Vector.
     *
     * @return  Gradient vector.
     */
    public double[] getFunctionGradient() {
        // Fills only this molecule's six slots of the gradient array shared with the other
        // molecules.
        notifyVisualizer();
        evalCount++;
        double[] a = tmpMatrices[0];
        double[] b = tmpMatrices[1];
        double[] d = tmpMatrices[2];
        double[] grv = tmpMatrices[3];
        double dval = 0.0;
        double w = 0.0;

        for (int k = offset; k < offset + PARAM_COUNT; k++) {
            gradient[k] = 0.0;
        }

        // cycle through the constraints
        for (int i = 0; i < constraints.size(); i++) {
            ExternalLikeConstraint constr = (ExternalLikeConstraint) constraints.get(i);

            // Constraints that do not involve this molecule add nothing to its gradient.
            if (!constr.matchesIndex(molecule.getId())) {
                continue;
            }
            // get the derivative
            dval = constr.getDerivative();

            // get the coordinates
            MolGeom.arrayCopy(constr.getLocalCoords(molecule.getId()), a);
            MolGeom.substr(a, constr.getPartnerCoords(molecule.getId()));

            w = constr.getEnergy();
            // Skips near-zero or NaN values, because the vector below is divided by this value.
            if (!(w > 1.0e-10)) {
                continue;
            }
            MolGeom.mul(a, 1.0 / w);

            // the translational part of the gradient
            gradient[0 + offset] += a[0] * dval;
            gradient[1 + offset] += a[1] * dval;
            gradient[2 + offset] += a[2] * dval;
            // the rotational component of the gradient

            // the new origin for the rotation is
            d[0] = constr.getValues()[0] - currentTransRot[0];
            d[1] = constr.getValues()[1] - currentTransRot[1];
            d[2] = constr.getValues()[2] - currentTransRot[2];


            b[0] = 1.0;
            b[1] = 0.0;
            b[2] = 0.0;
            MolGeom.getVector3D(b, d, grv);

            gradient[3 + offset] += V.dot(a, grv) * dval;

            b[0] = 0.0;
            b[1] = 1.0;
            b[2] = 0.0;
            MolGeom.getVector3D(b, d, grv);

            gradient[4 + offset] += V.dot(a, grv) * dval;

            b[0] = 0.0;
            b[1] = 0.0;
            b[2] = 1.0;
            MolGeom.getVector3D(b, d, grv);

            gradient[5 + offset] += V.dot(a, grv) * dval;

        }

        return gradient;
    }

    public void setFullReset(boolean fullReset) {
        this.fullReset = fullReset;
    }

    /**
     * updates the molecule
     */
    public boolean setVariables(double[] v) {
        // At the first inner step, or when full reset is on, the current state is stored as the
        // base. Later inner steps start again from that base, so trial moves do not add up.
        if (optimization.getNumberOfInnerSteps() == 0 || fullReset) {
            // new outer step is in progress, save current values
            MolGeom.arrayCopy(coords, origCoords);
            for (int i = 0; i < PARAM_COUNT; i++) {
                savedTransRot[i] = currentTransRot[i];
            }
        } else {
            // restore the saved values
            for (int i = 0; i < PARAM_COUNT; i++) {
                currentTransRot[i] = savedTransRot[i];
            }
            MolGeom.arrayCopy(origCoords, coords);
        }

        // do the translation
        double dtx = v[0 + offset] - currentTransRot[0];
        double dty = v[1 + offset] - currentTransRot[1];
        double dtz = v[2 + offset] - currentTransRot[2];

        for (int i = 0; i < coords.length; i++) {
            coords[i][0] += dtx;
            coords[i][1] += dty;
            coords[i][2] += dtz;
        }
        currentTransRot[0] = v[0 + offset];
        currentTransRot[1] = v[1 + offset];
        currentTransRot[2] = v[2 + offset];

        // do the rotation
        dtx = v[3 + offset] - currentTransRot[3];
        dty = v[4 + offset] - currentTransRot[4];
        dtz = v[5 + offset] - currentTransRot[5];

        MolGeom.rot(coords, dtx, dty, dtz,
                currentTransRot[0], currentTransRot[1], currentTransRot[2]);

        currentTransRot[3] = v[3 + offset];
        currentTransRot[4] = v[4 + offset];
        currentTransRot[5] = v[5 + offset];

        // Constraint values must be recomputed after every move before energies or gradients are
        // read.
        resetConstraints();
        return true;
    }

    /**
     * numerically computes the Hessian of the function value
     */
    private double[][] numericalHessian() {
        double step = 1.0e-5;
        double[][] ret = new double[variables.length][variables.length];
        double[] deriv1 = new double[variables.length];
        double[] deriv2 = new double[variables.length];

        computeCenter();
        MolGeom.arrayCopy(coords);
        for (int i = 0; i < variables.length; i++) {
            double t = variables[i];

            variables[i] = t + step;
            setVariables(variables);
            MolGeom.arrayCopy(numericalGradient(), deriv1);

            variables[i] = t - step;
            setVariables(variables);
            MolGeom.arrayCopy(numericalGradient(), deriv2);
            variables[i] = t;
            setVariables(variables);

            for (int j = 0; j < ret.length; j++) {
                ret[i][j] = (deriv1[j] - deriv2[j]) / (2.0 * step);
            }
        }
        return ret;
    }



    /**
     * returns true, if the alignment process is cancelled
     */
    public boolean isCancelled() {
        // Cancellation here means the constraints are already satisfied, not a request from the
        // user.
        if (checkCancel) {
            cancelled = (constraints.isSatisfied());
            return cancelled;
        }
        return false;
    }

    public boolean wasCancelled() {
        return cancelled;
    }

    public void setCheckCancel(boolean checkCancel) {
        this.checkCancel = checkCancel;
    }

    /**
     * Calculates the center of the constrained atoms
     */
    void computeCenter() {
        currentTransRot[0] = 0.0;
        currentTransRot[1] = 0.0;
        currentTransRot[2] = 0.0;
        int count = 0;

        for (int j = 0; j < constraints.size(); j++) {
            ExternalLikeConstraint ec = (ExternalLikeConstraint)constraints.get(j);
            int id = ec.getPartnerAtom(molecule.getId());
            if (id != -1) {
                currentTransRot[0] += coords[id][0];
                currentTransRot[1] += coords[id][1];
                currentTransRot[2] += coords[id][2];
                count++;
            }
        }
        currentTransRot[0] /= count;
        currentTransRot[1] /= count;
        currentTransRot[2] /= count;
    }

    public void print(){
    }

    public void print(String string){
    }
}
