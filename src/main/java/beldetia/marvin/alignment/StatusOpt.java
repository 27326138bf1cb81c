package beldetia.marvin.alignment;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Vector;

/**
 * Class for the status of the alignment optimization
 */
public class StatusOpt implements Serializable {

    /**
     * Each flag is a separate bit, so several can be held in status at once.
     */
    public final static int MATCH =  0x01;
    public final static int BUG = 0x04;
    public final static int NO_CONSTRAINTS = 0x08;
    public final static int OPTIMIZATION_NOT_CONVERGED = 0x400;
    public final static int STEPCOUNT_LIMIT_REACHED = 0x800;
    public final static int RUNTIME_LIMIT_REACHED = 0x1000;
    public final static int REOPTIMIZED = 0x2000;

    /**
     * An empty stack trace means none; statusText prints it only when it is not empty.
     */
    String stacktrace = "";
    int status = 0;
    int stepCount = 0;
    int time = 0;
    /**
     * -1.0 means no score; matchInfo prints the score only when it is greater than -1.0.
     */
    double score = -1.0;
    private double energy;


    Vector stMols;
    int constraintCount = 0;

    public StatusOpt(){
        stMols = new Vector<StatusMol>();
    }

    /**
     * returns the number of the step of the last optimization
     */
    public int getStepCount() {
        return stepCount;
    }

    public void setStepCount(int stepCount) {
        this.stepCount = stepCount;
    }

    /**
     * returns the time used at the last optimization
     */
    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    /**
     * OR then XOR clears the MATCH bit whatever its prior state. Example: 0x05 stays 0x05 after
     * the OR and becomes 0x04 after the XOR.
     */
    protected void cleanMatch(){
        status |= MATCH;
        status ^= MATCH;
    }    

    /**
     * returns true if the MATCH flag is set
     */
    public boolean isMatch(){
        return (status & MATCH) == MATCH;
    }

    /**
     * returns the score of the last optimization
     */
    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    protected String matchInfo(){
        String out = "";
        if ((status & MATCH) == MATCH){
            out += "MATCH\t";
        } else {
            out += "mmtch\t";
        }
        if (score > -1.0){
            NumberFormat formatter = new DecimalFormat("0.000");
            out += " Score: " + formatter.format(score) + "\t";
        }
        out += "E= " + energy + "\t";

        return out;
    }

    /**
     * it resets those status informations, which should be reseted when the recent molecule aligment is done,
     * and the aligner is looking for the next alignment.
     */
    public void resetForFindNext(){
        // Clears the five per-alignment flags and keeps BUG and NO_CONSTRAINTS. Example: 0x40D
        // becomes 0x3C0D after the OR, then 0x0C after the XOR.
        status |=  MATCH | OPTIMIZATION_NOT_CONVERGED | STEPCOUNT_LIMIT_REACHED | RUNTIME_LIMIT_REACHED | REOPTIMIZED;
        status ^= MATCH | OPTIMIZATION_NOT_CONVERGED | STEPCOUNT_LIMIT_REACHED | RUNTIME_LIMIT_REACHED | REOPTIMIZED;
    }

    void clearNotConverged(){
        status |= OPTIMIZATION_NOT_CONVERGED;
        status ^= OPTIMIZATION_NOT_CONVERGED;
    }


    public void resetForNewMap(){
        resetForFindNext();
    }

    boolean isReoptimized(){
        return (status & REOPTIMIZED) == REOPTIMIZED;
    }

    /**
     * Adds flags by OR and never clears any, so setting a flag twice has no further effect.
     */
    public void setStatus(int status){
        this.status |= status;
    }

    /**
     * Clears all flags and the stack trace, but leaves counts, time, score, energy and the
     * molecule statuses.
     */
    public void resetForNewMolecule(){
        stacktrace = "";
        status = 0;
    }

    public void setStacktrace(String stacktrace) {
        this.stacktrace = stacktrace;
    }


    /**
     * Only BUG or a non-converged optimization counts as an error; the step-count and runtime
     * limit flags do not.
     */
    public boolean isError(){
        if (isBug() || (status & OPTIMIZATION_NOT_CONVERGED) == OPTIMIZATION_NOT_CONVERGED) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isBug(){
        if ((status & BUG) == BUG){
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String toString(){
        return  matchInfo() +" StepCount: " + stepCount + " Time: " + time + " " + statusText() + " ConstraintCount: " + constraintCount + "\n" + statusMolsText();
    }

    /**
     * Appends one tab-ended message per set flag, in a fixed order, then the stack trace if there
     * is one.
     */
    String statusText(){
        String out = "";
        if ((status & NO_CONSTRAINTS) == NO_CONSTRAINTS){
            out += "No constraints to align.\t";
        }
        if ((status & BUG) == BUG){
            out += "Program bug, please send bug report.\t";
        }
        if ((status & OPTIMIZATION_NOT_CONVERGED) == OPTIMIZATION_NOT_CONVERGED){
            out += "Optimization was not converged.\t";
        }
        if ((status & STEPCOUNT_LIMIT_REACHED) == STEPCOUNT_LIMIT_REACHED){
            out += "optimization step count limit reached\t";
        }
        if ((status & RUNTIME_LIMIT_REACHED) == RUNTIME_LIMIT_REACHED){
            out += "optimization runtime limit reached\t";
        }
        if ((status & REOPTIMIZED) == REOPTIMIZED){
            out += " reopt\t";
        }
        if (!stacktrace.equals("")){
            out += stacktrace + "\n";
        }
         return out;
    }

    String statusMolsText(){
        String out = "";
        for (StatusMol stm : (Vector<StatusMol>) stMols) {
            out += "\t" + stm.toString() + "\n";
        }
        return out;
    }

    public double getEnergy() {
        return energy;
    }

    public void setEnergy(double energy) {
        this.energy = energy;
    }

    public void addStMol(StatusMol stMol){
        stMols.add(stMol);
    }

    public StatusMol getStatusMol(int index){
        return (StatusMol) stMols.get(index);
    }

    public int getConstraintCount() {
        return constraintCount;
    }

    public void setConstraintCount(int constraintCount) {
        this.constraintCount = constraintCount;
    }

    public Vector getStmols() {
        return stMols;
    }

    /**
     * Stores the given vector itself, so later changes to it by the caller show here.
     */
    public void setStmols(Vector stMols) {
        this.stMols = stMols;
    }

    /**
     * Builds a new object and clones each StatusMol, so the copy's list can change without
     * affecting this one.
     */
    @Override
    protected StatusOpt clone(){
        StatusOpt statusOpt = new StatusOpt();
        statusOpt.setEnergy(energy);
        statusOpt.setScore(score);
        statusOpt.setTime(time);
        statusOpt.setStepCount(stepCount);
        statusOpt.status = status;
        statusOpt.setStacktrace(stacktrace);
        statusOpt.constraintCount = constraintCount;
        for (StatusMol statusMol : (Vector<StatusMol>) stMols){
            statusOpt.addStMol(statusMol.clone());
        }
        return statusOpt;
    }
}
