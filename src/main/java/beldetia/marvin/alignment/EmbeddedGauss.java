/*
 * Searches combinations of atom-pair constraints to place molecules before a Gauss alignment. The
 * constructor chooses the molecule most similar to the others as the reference. For every other
 * molecule it builds a two-molecule flexible alignment and a list of candidate constraints between
 * atoms with positive similarity. run walks these layers depth first: tryAssign places each
 * molecule with combinationSize constraints from its CombinationGenerator and copies its
 * coordinates into gauss. Once every layer is placed, evaluate runs gauss.alignIterative and keeps
 * the lowest-energy status as best.
 */
package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

import java.util.BitSet;
import java.util.Vector;

class EmbeddedGauss {
    private FlexibleAlignmentOnMols[] alignments;
    private AtmSim similarity;
    private ExternalMolecularConstraint[][] constraints;
    /**
     * Used both when the constructor builds the generators and as the target count in tryAssign.
     */
    private int combinationSize = 2;
    private Gauss gauss;
    private CombinationGenerator[] generators;
    /**
     * molIndices[k] maps layer k back to its molecule index in gauss, skipping the reference
     * molecule.
     */
    private int[] molIndices;
    StatusOpt best;
    private Visualizer visualizer;
    /**
     * Controls the flag passed to addMolecule and the match mode: 0 when true, 1 when false.
     */
    private boolean alignFirst = true;
    private boolean visualizing = false;


    private FlexibleAlignmentOnMols createAlignment(Molecule molecule,
                                                    Molecule molecule2) throws AlignmentException {
        FlexibleAlignmentOnMols itemalign = new FlexibleAlignmentOnMols();

        itemalign.setAlignmentScheme(2);
        itemalign.setConstraintMode(0);
        itemalign.setRotateRings(true);
        itemalign.setGradientRmsLimit(0.010);
        itemalign.setForceRecalc(true);

        // The molecule being placed is added first, as index 0, and the reference second. This
        // matches createExternalConstraint(0, at2, 1, at1, ...) and the coordinate copy from
        // getMolecule(0) in tryAssign.
        itemalign.addMolecule(molecule, alignFirst);
        itemalign.addMolecule(molecule2, alignFirst);

        if (alignFirst) {
            itemalign.setMatchMode(0);
        } else {
            itemalign.setMatchMode(1);
        }
        return itemalign;
    }

    public EmbeddedGauss(Gauss gauss, boolean alignFirst)
            throws AlignmentException {
        this.gauss = gauss;
        // Must be set before createAlignment runs below, because createAlignment reads this field.
        this.alignFirst = alignFirst;

        Molecule[] molecules = gauss.getMolecules();
        if (molecules.length < 2) {
            throw new AlignmentException(
                    "Two or more molecules are requested to align");
        }

        similarity = new AtmSimColorsOnly();

        alignments = new FlexibleAlignmentOnMols[molecules.length - 1];

        DistanceRangeSet[] distset = new DistanceRangeSet[molecules.length];
        for (int i = 0; i < molecules.length; i++) {
            // One max distance set per molecule, used only for the atom-by-atom similarity scores.
            distset[i] = AtomColors.createMaxDistanceSet(molecules[i]);
        }

        int bestMol = -1;
        double maxsim = -1;
        // A molecule's score is its summed similarity over every atom pairing with every other
        // molecule. For example, with three molecules, molecule 0 is scored against molecules 1
        // and 2.
        for (int i = 0; i < molecules.length; i++) {
            double sum = 0;
            similarity.setFirstSet(distset[i]);
            for (int j = 0; j < molecules.length; j++) {
                if (i != j) {
                    similarity.setSecondSet(distset[j]);

                    for (int ii = 0; ii < distset[i].size(); ii++) {
                        similarity.selectFirst(ii);
                        for (int ij = 0; ij < distset[j].size(); ij++) {
                            similarity.selectSecond(ij);
                            sum += similarity.getSimilarity();
                        }
                    }
                }
                // The comparison runs inside the j loop, so bestMol ends as the molecule whose
                // running sum reached the highest value. On a tie the earlier molecule stays.
                if (bestMol == -1 || maxsim < sum) {
                    bestMol = i;
                    maxsim = sum;
                }
            }
        }

        // A best score of zero means no molecule gained any similarity, so no constraints could be
        // formed.
        if (maxsim == 0) {
            throw new AlignmentException(
                    "Molecules are too dissimilar, cannot align");
        }

        int counter = 0;
        this.constraints = new ExternalMolecularConstraint[molecules.length - 1][];
        generators = new CombinationGenerator[this.constraints.length];
        molIndices = new int[molecules.length - 1];

        similarity.setFirstSet(distset[bestMol]);
        // Every molecule except the reference becomes one layer, in index order, and counter is
        // the layer number.
        for (int i = 0; i < molecules.length; i++) {
            if (i != bestMol) {
                molIndices[counter] = i;

                Vector tconstraints = new Vector();

                alignments[counter] = createAlignment(molecules[i],
                        molecules[bestMol]);
                similarity.setSecondSet(distset[i]);
                for (int ii = 0; ii < distset[bestMol].size(); ii++) {
                    similarity.selectFirst(ii);
                    for (int ij = 0; ij < distset[i].size(); ij++) {
                        similarity.selectSecond(ij);
                        // Each atom pair with positive similarity becomes a candidate constraint
                        // from atom at2 of molecule 0, the one being placed, to atom at1 of
                        // molecule 1, the reference.
                        if (similarity.getSimilarity() > 0) {
                            short at1 = distset[bestMol].getFirstIds()[ii];
                            short at2 = distset[i].getFirstIds()[ij];
                            ExternalMolecularConstraint emc = alignments[counter].createExternalConstraint(0,
                                    at2, 1, at1, 1.0, 0.0);
                            tconstraints.add(emc);
                        }
                    }
                }

                this.constraints[counter] = new ExternalMolecularConstraint[tconstraints.size()];
                for (int ii = 0; ii < tconstraints.size(); ii++) {
                    this.constraints[counter][ii] = (ExternalMolecularConstraint) tconstraints.elementAt(ii);
                }

                // Yields index combinations of combinationSize taken from this layer's candidate
                // list, using the value combinationSize has at construction.
                generators[counter] = new CombinationGenerator(
                        constraints[counter].length, combinationSize);
                ++counter;
            }
        }
    }

    private boolean tryAssign(int layer) throws AlignmentException {
        alignments[layer].clearMolecules();
        alignments[layer].clearConstraints();
        // natoms offsets the reference's atoms in the bitset: bits below natoms mark used atoms of
        // molecule 0 and the bits above mark molecule 1. For example, with natoms 10, partner atom
        // 3 of molecule 1 is bit 13.
        int natoms = alignments[layer].getMolecule(0).getStructure().getAtomCount();
        BitSet bs = new BitSet();
        // Draws combinations until one supplies combinationSize constraints with no atom used
        // twice on either side, or the generator runs out.
        while (generators[layer].hasNext() &&
                alignments[layer].countConstraints() < combinationSize) {
            bs.clear();
            alignments[layer].clearConstraints();
            int[] dat = generators[layer].next();
            for (int ii = 0; ii < dat.length; ii++) {
                int p1at = constraints[layer][dat[ii]].getPartnerAtom(0);
                int p2at = constraints[layer][dat[ii]].getPartnerAtom(1);
                // A combination that reuses an atom is dropped. Its partial constraints leave the
                // count below combinationSize, so the loop goes on, and the next iteration clears
                // them.
                if (bs.get(p1at) || bs.get(natoms + p2at)) {
                    break;
                }
                bs.set(p1at, true);
                bs.set(natoms + p2at, true);

                alignments[layer].addExternalConstraint(constraints[layer][dat[ii]]);
            }
        }
        // If the generator ran out without a valid combination, nothing is prepared and false ends
        // this layer's loop in searchFrom.
        if (alignments[layer].countConstraints() == combinationSize) {
            // found a valid configuration with the assigned number of constraints
            alignments[layer].prepare();
            // Copying the aligned coordinates into gauss places this molecule for the deeper
            // layers and for evaluate.
            gauss.getMolecule(molIndices[layer]).
                    setCoordinates(alignments[layer].getMolecule(0).getCoordinates());
            return true;
        } else {
            return false;
        }
    }

    private void evaluate() throws AlignmentException {
        // begin and end wrap the Gauss run only while visualizing is false. When it is true,
        // setVisualizer hands the visualizer to gauss instead.
        if (visualizer != null && !visualizing) {
            visualizer.begin(gauss.alignment.centers,
                    gauss.alignment.rotations, gauss.alignment.weights);
        }
        StatusOpt current = gauss.alignIterative();
        if (visualizer != null && !visualizing) {
            visualizer.end();
        }
        // Lower energy wins. The status is cloned and stamped with every molecule's current
        // coordinates, because later combinations overwrite those coordinates in gauss.
        if (best == null || best.getEnergy() > current.getEnergy()) {
            best = current.clone();
            for (int i = 0; i < gauss.getMolecules().length; i++) {
                best.getStatusMol(i).
                        setAlignedCrd(gauss.getMolecule(i).getCoordinates());
            }
        }
    }

    private void searchFrom(int layer) throws AlignmentException {
        // Each successful assignment at this layer descends to the next one. At the last layer
        // evaluate runs, and the recursive call returns at once because layer+1 equals the layer
        // count.
        while (layer < alignments.length && generators[layer].hasNext() &&
                tryAssign(layer)) {
            if (layer == alignments.length - 1) {
                evaluate();
            }
            searchFrom(layer + 1);
        }
        // Resetting on exit lets the generator start over once a shallower layer has picked a new
        // combination.
        if (layer < alignments.length) {
            generators[layer].reset();
        }
    }

    public void run() throws AlignmentException {
        // Results are read through getBest afterwards. best stays null if no complete placement
        // was found, and it carries over if run is called again.
        searchFrom(0);
    }

    public int getCombinationSize() {
        return combinationSize;
    }

    /**
     * Set the actual search depth of the algorithm.
     *
     * @param combinationSize number of constraints combined for each molecule
     */
    public void setCombinationSize(int combinationSize) {
        this.combinationSize = combinationSize;
    }

    public void setVisualizer(Visualizer visualizer) {
        this.visualizer = visualizer;
        if (visualizing) {
            gauss.setVisualizer(visualizer);
        }
    }

    public StatusOpt getBest() {
        return best;
    }
}
