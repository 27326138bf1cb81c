/*
 * Drives a flexible alignment of several molecules held in one FlexibleAlignmentForMapper. Callers
 * add molecules, atom colors and user constraints, then call alignOnce or alignIterative. Both
 * runs clear the alignment's constraints and re-add the stored user constraints. Unless pairing is
 * skipped, they also add an internal constraint for every similar, unmapped atom pair across each
 * pair of molecules. alignIterative then repeats the preparation, each pass switching low-energy
 * external constraints to type 0 and dropping later rivals that share an atom, until a pass
 * switches none. Stored user constraints persist between runs and are emptied only by
 * clearConstraints.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.calculations.AlignmentPlugin;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.Molecule;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;

class Gauss {

    FlexibleAlignmentForMapper alignment;
    private AtmSim atomSim;
    /**
     * Energy cut-off for alignIterative: a constraint below it is switched to type 0, and the scan
     * of the sorted list stops at the first energy at or above it.
     */
    double threshold = 0.2;
    Visualizer visualizer;
    /**
     * Chooses whether alignIterative drives the visualizer itself or setVisualizer hands it to the
     * alignment.
     */
    boolean silent = true;
    int step = AlignmentPlugin.STEP_DEFAULT;
    private boolean skipPairing = false;
    /**
     * User constraints from addConstraint, kept apart from the alignment's own list so that every
     * run can re-add them after clearing that list.
     */
    Vector constraints;

    public Gauss() {
        alignment = new FlexibleAlignmentForMapper();
        alignment.setAlignmentScheme(FlexibleAlignmentBase.SCHEME_6DF);
        alignment.setConstraintMode(3);
        alignment.setMatchMode(1);
        alignment.setStartAtom(0);
        alignment.setKeepMapping(true);
        alignment.setRotateRings(false);

        atomSim = new AtmSimColorsOnly();
        constraints = new Vector();
    }

    /**
     * Both molecules must already be added, because their atoms are marked mapped through
     * getMolecule; the marks make addPairConstraints skip these atoms.
     */
    public void addConstraint(int smid1, int aid1, int smid2, int aid2, double dist, double tol) throws AlignmentException {
        ExternalMolecularConstraint exc = alignment.createExternalConstraint(smid1, aid1, smid2,
                aid2, dist, tol);
        // Type 0 is the state alignIterative leaves alone: its scan switches only constraints
        // whose type is not 0.
        exc.changeType(0);
        constraints.add(exc);
        alignment.getMolecule(smid1).setMapped(aid1, true);
        alignment.getMolecule(smid2).setMapped(aid2, true);
    }

    /**
     * Copies the stored user constraints into the alignment; it must run after clearConstraints, which
     * clears the alignment's constraint list.
     */
    private void applyConstraints() {
        Iterator<ExternalMolecularConstraint> it = constraints.iterator();
        ExternalMolecularConstraint exc;
        while (it.hasNext()) {
            exc = it.next();
            alignment.addExternalConstraint(exc);
        }
    }

    /**
     * Each unordered molecule pair (ri < rj) is visited once, and every atom of one distance range
     * set is tested against every atom of the other, so the work grows with the product of the
     * atom counts. Each accepted pair gets target distance 1.0 and tolerance 4.0. With fewer than
     * two molecules nothing is added.
     */
    private void addPairConstraints() throws AlignmentException {
        //consider all 3D pairs
        int ri, ai, ci, rj, aj, cj;
        double dist = 1.0, tol = 4.0;
        for (ri = 0; ri < alignment.molecules.size() - 1; ri++) {
            DistanceRangeSet rsi = alignment.getMolecule(ri).getDistanceRanges();
            for (rj = ri + 1; rj < alignment.molecules.size(); rj++) {
                DistanceRangeSet rsj = alignment.getMolecule(rj).getDistanceRanges();
                atomSim.setFirstSet(rsi);
                atomSim.setSecondSet(rsj);

                for (ai = 0; ai < rsi.getAtomCount(); ai++) {
                    atomSim.setFirstAtom(ai);

                    for (aj = 0; aj < rsj.getAtomCount(); aj++) {
                        atomSim.setSecondAtom(aj);
                        if (atomSim.getSimilarity() > 0) {
                            // ai and aj index the distance range sets; the constraint and the
                            // mapped check use the atom ids they map to.
                            ci = rsi.getAtomIds()[ai];
                            cj = rsj.getAtomIds()[aj];
                            // Atoms already fixed by a user constraint get no pair constraint.
                            if (!alignment.getMolecule(ri).isMapped(ci) && !alignment.getMolecule(rj).isMapped(cj)) {
                                alignment.addInternalConstraint(ri, ci, rj, cj, dist, tol);
                            }
                        }

                    }
                }
            }
        }
    }

    public StatusMol addMolecule(Molecule mol, boolean keep3D) throws AlignmentException {
        return alignment.addMolecule(mol, keep3D);
    }

    public AlignmentMoleculeAutoMap getMolecule(int i) {
        return alignment.getMolecule(i);
    }

    public void setDistanceSet(int i, DistanceRangeSet s) {
        alignment.setDistanceRanges(i, s);
    }

    public void addAtomMap(int ni, int[] atomIds, int not[], boolean exrig) throws AlignmentException {
        alignment.setDistanceRangesFromBounds(ni, atomIds, not, exrig);
    }

    public void setMoleculeFlag(int i, boolean b) throws AlignmentException {
        alignment.setAtomColors(i, b);
    }

    public void prepareMolecules() throws AlignmentException {
        for (int i = 0; i < alignment.molecules.size(); i++) {
            alignment.setDefaultAtomColors(i);
        }
    }

    public void setAtomFlags(int atomId, boolean allowClosed, boolean allowHetero, boolean allowChain) throws AlignmentException {
        for (int i = 0; i < alignment.molecules.size(); i++) {
            alignment.setAtomColorsWithFlags(i, atomId, allowClosed, allowHetero, allowChain);
        }
    }

    public void setAtomFlag(int atomId, boolean allowUnsatur) throws AlignmentException {
        for (int i = 0; i < alignment.molecules.size(); i++) {
            alignment.setAtomColorsByIndex(i, atomId, allowUnsatur);
        }
    }

    void reset() {
        alignment.resetAlignment();
    }

//set progress monitor: for call back system
    public void setProgressMonitor(MProgressMonitor pm, int finalStepCnt) {
        alignment.setProgressMonitor(pm);
        alignment.setLastStepCount(finalStepCnt);
    }

    public void setMaxCycles(int n) {
        alignment.setFirstMolIndex(n);
    }

    Molecule[] getMolecules() {
        Molecule[] ret = new Molecule[alignment.molecules.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = getMolecule(i).getStructure();
        }
        return ret;
    }

    /**
     * One preparation with no refinement; a NoConstraintException from prepare is rethrown as
     * TooDissimilarException.
     */
    public StatusOpt alignOnce() throws AlignmentException {
        alignment.clearConstraints();
        applyConstraints();
        if (!skipPairing) {
            addPairConstraints();
        }
        try {
            alignment.prepare();
        } catch (NoConstraintException ex) {
            throw new TooDissimilarException();
        }

        return alignment.getStatus();
    }

    /**
     * Each pass unmaps constraints, prepares again, sorts the external constraints by ascending
     * energy and walks them. Every constraint not of type 0 whose energy is below threshold
     * becomes type 0 and sets ok, so another pass follows. The walk stops at the first energy at
     * or above threshold, so one pass can switch several constraints. Example: with threshold 0.2
     * and energies 0.05, 0.1, 0.3, the first two are switched unless the first removes the second,
     * and the walk stops at 0.3.
     */
    public StatusOpt alignIterative() throws AlignmentException {
        alignment.clearConstraints();
        applyConstraints();
        if (!skipPairing) {
            addPairConstraints();
        }

        if (!silent && visualizer != null) {
            visualizer.init(alignment.molecules, alignment.internalConstraints, alignment.externalConstraints);
        }

        boolean ok = true;
        while (ok) {
            ok = false;
            alignment.unmapConstraints();
            try {
                alignment.prepare();
            } catch (NoConstraintException ex) {
                throw new TooDissimilarException();
            }

            if (!silent) {
                if (visualizer != null) {
                    visualizer.update();
                }
            }
            //find best external constraint
            Collections.sort((alignment.externalConstraints.getList()), new ConstraintComparator());
            ExternalMolecularConstraint i;
            boolean belowThreshold = true;
            for (int ri = 0; ri < alignment.externalConstraints.size() && belowThreshold; ri++) {
                i = (ExternalMolecularConstraint) alignment.externalConstraints.get(ri);
                //enable one constraint
                if (i.getType() != 0) {
                    if (i.getEnergy() < threshold) {
                        i.changeType(0);
                        ok = true;
                        //remove the later constraints between the same two molecules that share an atom with it
                        int rj = ri + 1;
                        while (rj < alignment.externalConstraints.size()) {
                            ExternalMolecularConstraint j = (ExternalMolecularConstraint) alignment.externalConstraints.get(rj);
                            if ((j.getMoleculeId1() == i.getMoleculeId1() && j.getMoleculeId2() == i.getMoleculeId2()) || (j.getMoleculeId2() == i.getMoleculeId1() && j.getMoleculeId1() == i.getMoleculeId2())) {
                                // Both atom ids are looked up by molecule id. If i joins atom 3 of
                                // molecule 0 to atom 7 of molecule 1, a later j using atom 3 in
                                // molecule 0 or atom 7 in molecule 1 is removed.
                                if (j.getAtomId(j.getMoleculeId1()) == i.getAtomId(j.getMoleculeId1()) || j.getAtomId(j.getMoleculeId2()) == i.getAtomId(j.getMoleculeId2())) {
                                    //the next element moves into this position, so rj stays
                                    alignment.externalConstraints.remove(rj);
                                    continue;
                                }
                            }
                            rj++;
                        }
                    }
                }

                // This test runs for every constraint visited, including ones already of type 0,
                // so any constraint at or above threshold ends the walk.
                if (i.getEnergy() >= threshold) {
                    belowThreshold = false;
                }
            }
        }

        return alignment.getStatus();
    }

    /**
     * The status must hold a StatusMol for every molecule index; each one's aligned coordinates
     * replace that molecule's coordinates.
     */
    void applyStatus(StatusOpt status) {
        for (int i = 0; i < alignment.molecules.size(); i++) {
            StatusMol sm = status.getStatusMol(i);
            AlignmentMoleculeAutoMap m = getMolecule(i);
            m.setCoordinates(sm.getAlignedCrd());
        }
    }

    /**
     * Atoms are merged and coordinates collected in the same molecule order, so each coordinate
     * row lands on the matching atom.
     */
    public Molecule getAlignedMolecule() {
        Molecule mm = alignment.molecules.toMolecule();
        MolGeom.putCoordinates(mm, alignment.molecules.collectCoordinates(null));
        return mm;
    }

    /**
     * While silent is true the alignment receives the visualizer; otherwise alignIterative calls
     * init and update on it itself.
     */
    void setVisualizer(Visualizer vis) {
        visualizer = vis;
        if (silent) {
            alignment.setVisualizer(vis);
        }
    }

    public void clearConstraints() {
        alignment.clearConstraints();
        constraints.removeAllElements();
    }

    public void setSkipPairing(boolean skipPairing) {
        this.skipPairing = skipPairing;
    }

    public boolean isSkipPairing() {
        return skipPairing;
    }

    /**
     * getScore reads back this gradient RMS limit from the alignment's field.
     */
    public void setTolerance(double val) {
        alignment.setGradientRmsLimit(val);
    }

    /**
     * Only the second mapping limit changes; the current mappingLimit is passed through unchanged.
     */
    public void setStepLimit(int val) {
        alignment.setMappingLimits(alignment.mappingLimit, val);
    }

    public double getScore(){
        return alignment.gradientRmsLimit;
    }

    /**
     * Compare external molecular constraint energies.
     */
    private class ConstraintComparator implements Comparator {

        /**
         * Compares two constraints
         *
         * @return 0 if r2 energy = r1 energy, -1 if r1 less than r2, 1 otherwise
         */
        public int comparePenalty(ExternalMolecularConstraint r1, ExternalMolecularConstraint r2) {
            if (r1.getEnergy() < r2.getEnergy()) {
                return -1;
            }
            if (r1.getEnergy() > r2.getEnergy()) {
                return 1;
            }
            return 0;
        }

        @Override
        public int compare(Object o1, Object o2) {
            return comparePenalty((ExternalMolecularConstraint) o1, (ExternalMolecularConstraint) o2);
        }
    }
}
