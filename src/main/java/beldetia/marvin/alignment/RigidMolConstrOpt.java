/*
 * Aligns the first molecule to its constraints by gradient optimisation over six parameters.
 * alignCore zeroes the reused position, rotation and gradient arrays and builds a TransRot over
 * them. It then runs a GradientOptimization with RMS limit gradientTolerance and each step
 * component capped at 30 degrees.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.linalg.GradientOptimization;

class RigidMolConstrOpt extends RigidMolConstr {

    private double[] rotParams = new double[6];
    private double[] gradient = new double[6];
    private double[] deltaPos = new double[6];
    private double[] deltaRot = new double[6];
    private double gradientTolerance = 1e-5;
    private Visualizer visualizer;
    private boolean verbose = false;

    public RigidMolConstrOpt() {
        super();
    }

    @Override
    void alignCore() throws AlignmentException {
        // Zeroing makes each run start from no translation and no rotation, since the arrays live
        // across calls.
        for (int i = 0; i < 6; i++) {
            deltaPos[i] = 0;
            gradient[i] = 0;
            rotParams[i] = 0;
            deltaRot[i] = 0;
        }
        TransRot tra = new TransRot(getMolecule(0), deltaPos, deltaRot, constraints, 0);
        if (visualizer != null) {
            tra.setVisualizer(visualizer);
        }
        tra.setVerbose(verbose);
        GradientOptimization opt = new GradientOptimization(tra);
        opt.setGradientRMSLimit(gradientTolerance);
        // 30 * PI / 180 is 30 degrees in radians, about 0.524.
        opt.setMaxStepComponent(30 * Math.PI / 180);
        opt.setUseStepCriteria(false);
        tra.setOptimization(opt);
        try {
            opt.run();
            // A run that ends without convergence and was not cancelled sets
            // OPTIMIZATION_NOT_CONVERGED; optimiser errors become an AlignmentException with the
            // same message.
            if (!tra.isCancelled() && !opt.isOptimizationConverged()) {
                status.setStatus(StatusOpt.OPTIMIZATION_NOT_CONVERGED);
            }
        } catch (GradientOptimization.GradientOptimizationException e) {
            throw new AlignmentException(e.getMessage());
        }
    }

    void setVisualizer(Visualizer v) {
        this.visualizer = v;
    }

    public void setVerbose(boolean b) {
        verbose = b;
    }
}
