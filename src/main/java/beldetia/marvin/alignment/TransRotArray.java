/*
 * Combines one TransRot per molecule into a single function for the gradient optimizer. All the
 * TransRots share one variables array and one gradient array; molecule i owns slots 6i to 6i+5,
 * which hold a translation and then a rotation. setVariables and getFunctionGradient pass the
 * whole array to each TransRot, and each one works only on its own six slots, while the function
 * value is the total of the shared constraint list.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.linalg.GradientOptimization;

/**
 * calculates the derivative of several AlignmentMolecules by translation and rotation
 */
class TransRotArray implements GradientOptimization.FunctionToMinimize{
    TransRot[] rots;
    double[] variables;
    double[] gradient;
    Visualizer visualizer;
    MoleculeList molecules;
    AssignedConstraintList constraints;

    /**
     * The local array only sets the length. The field array starts at zero, and each TransRot
     * constructor writes its molecule's constrained-atom center into its first three slots.
     * Example: 3 molecules give 18 variables, and the third molecule starts at offset 12.
     */
    public TransRotArray(MoleculeList molecules, AssignedConstraintList constraints){
        this.molecules = molecules;
        this.constraints = constraints;
        rots = new TransRot[molecules.size()];
        double[] variables = new double[molecules.size() * TransRot.PARAM_COUNT];
        gradient = new double[variables.length];
        this.variables = new double[variables.length];
        for (int i = 0; i < molecules.size(); i++){
            rots[i] = new TransRot(molecules.get(i), this.variables, gradient, constraints, i * TransRot.PARAM_COUNT);
        }
    }

    void notifyVisualizer(){
        if (visualizer != null){
            visualizer.update();
        }
    }

    /**
     * True only when every TransRot reports satisfied constraints, and also when there are no
     * molecules.
     */
    public boolean isCancelled() {
        for (TransRot rot : rots) {
            if (!rot.isCancelled()) {
                return false;
            }
        }
        return true;
    }

    public double [] getVariables(){
        return variables;
    }

    public double getFunctionValue() {
        return constraints.total();
    }

    /**
     * Each TransRot zeroes and refills only its own six slots, so together they fill the whole
     * shared gradient.
     */
    public double[] getFunctionGradient() {
        notifyVisualizer();
        for (TransRot rot : rots) {
            rot.getFunctionGradient();
        }
        return gradient;
    }

    public boolean setVariables(double[] variables) {
        for (TransRot rot : rots) {
            rot.setVariables(variables);
        }
        return true;
    }

    /**
     * Counts from the first TransRot only, and throws if there are no molecules. Each TransRot
     * adds one per gradient call, so all the counts are equal.
     */
    public int getEvalCount(){
        return rots[0].evalCount;
    }

    public void print(){  }
    public void print(String string){}

    /**
     * Must run before setVariables is called, because each TransRot asks the optimizer for its
     * inner-step count there.
     */
    public void setOptimization(GradientOptimization optimization) {
        for (TransRot rot : rots) {
            rot.setOptimization(optimization);
        }
    }

    /**
     * Kept here only and not passed to the TransRots, so the visualizer is updated once per
     * gradient evaluation.
     */
    public void setVisualizer(Visualizer visualizer) {
        this.visualizer = visualizer;
    }
}
