package beldetia.marvin.alignment;

import beldetia.calculations.clean.Cleaner;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.Molecule;

/**
 * This class calculates volume integral of gauss molecule.
 * For rigid structures, or when the input conformation is used,
 * the volume integral is calculated directly in {@link #run()}.
 * For flexible ones it finds conformer that has minimal or maximal volume integral.
 **/
class MolecularVolumeGauss extends AlignmentBase {

    /**
     * The calculation mode sets which conformer will be used to
     * calculate the volume
     */
    public enum VolumeCalculationMode {

        /**
         * Use the conformation of the input molecule
         */
        AS_IN_INPUT, 
        /**
         * Choose the conformation which has the smallest volume
         */
        MINIMIZE, 
        /** 
         * Choose the conformation which has the largest volume
         */
        MAXIMIZE
    }
    /** Volume quality of the calculation. For values <b>other than FAST</b> minimization or maximization can be used */
    public enum VolumeQuality {

        /** Lower volume quality but faster. */
        FAST(false, AlignmentProperties.NodeType.GAUSS_VOLUME_SIMPLE_FAST), 
        /** Full Gauss volume. */
        FULL_ACCURACY(true, AlignmentProperties.NodeType.GAUSS_VOLUME_SIMPLE_FULL), 
        /**
         * Optimizable quality levels; only FAST cannot be used for minimizing or maximizing.
         */
        ACCURATE(true, AlignmentProperties.NodeType.GAUSS_VOLUME_SIMPLE_44), 
        MORE_ACCURATE(true, AlignmentProperties.NodeType.GAUSS_VOLUME_SIMPLE_45);
        private final boolean optimizable;
        private final AlignmentProperties.NodeType node;

        VolumeQuality(boolean optimizable, AlignmentProperties.NodeType node) {
            this.optimizable = optimizable;
            this.node = node;
        }

        public boolean isOptimizable() {
            return optimizable;
        }

        public AlignmentProperties.NodeType getNode() {
            return node;
        }
    }
    private VolumeQuality volumeQuality = VolumeQuality.ACCURATE;
    private VolumeCalculationMode volumeCalculationMode = VolumeCalculationMode.AS_IN_INPUT;
    private Molecule molecule;
    /**
     * Passed to the 3D cleaner only for input that is not already 3D.
     */
    private String generate3dOptions = "";
    private double volume = 0;
    private int tryCount = 3;
    /**
     * Stored and exposed through getScale; setP replaces it.
     */
    private double scale = 2.7;
    private int acceptNeighbour = 2;
    private int acceptProduct = 2;

    public MolecularVolumeGauss() {
        checkLicense2();
        setProperty(AlignmentProperties.GAUSS_44_SAME);
        factory.setAromatize(false);
        factory.setDehidrogenize(false);
        factory.setFreezeBonds(false);
        factory.setUseOriginal(true);
    }

    /**
     *
     * @return the cloned molecule
     */
    public Molecule getMolecule() {
        if (volumeCalculationMode == VolumeCalculationMode.AS_IN_INPUT) {
            return molecule;
        }
        return getMoleculeWithAlignedCoordinates(0);
    }

    /**
     * Sets a clone of the given molecule; 3D coordinates are generated if needed.
     * @throws beldetia.marvin.alignment.AlignmentException
     */
    public void setMolecule(Molecule mol) throws AlignmentException {
        // The caller's molecule is never changed; only the clone gets 3D coordinates.
        Molecule molClone = mol.cloneMolecule();
        removeAllMolecules();
        if (molClone.getDim() != 3) {
            Cleaner.clean(molClone, 3, generate3dOptions);
        }
        addMolecule(molClone, true, false);
        molecule = molecules.get(0).getCurrentMolecule();
    }

    public VolumeQuality getVolumeQuality() {
        return volumeQuality;
    }

    public void setAcceptNeighbour(int n) {
        acceptNeighbour = n;
    }

    public void setAcceptProduct(int n) {
        acceptProduct = n;
    }

    public void setP(double scale) {
        this.scale = scale;
    }

    public void setVolumeCalculationMode(VolumeCalculationMode aCalcType) {
        volumeCalculationMode = aCalcType;
    }

    double getScale() {
        return scale;
    }

    int getAcceptProduct() {
        return acceptProduct;
    }

    int getAcceptNeighbour() {
        return acceptNeighbour;
    }

    int getNodeCount() {
        NodeList list = molecules.get(0).nodes;
        if (list == null) {
            return 0;
        }
        return list.size();
    }

    /**
     * Sets the options of the 3D generation used for molecules
     * without 3D coordinates.
     */
    public void setGenerate3Dopts(String opts) {
        generate3dOptions = opts;
    }

    /**
     * Sets the volume quality and the node type used for the calculation.
     */
    public void setVolumeQuality(VolumeQuality quality) {
        volumeQuality = quality;
        factory.setNodeType(quality.getNode());
    }

    /* Calculates the volume; for flexible molecules searches the conformer with minimal or maximal volume */
    public void run() throws AlignmentException {
        AlignmentMolecule mol = molecules.get(0);

        if (volumeCalculationMode == VolumeCalculationMode.AS_IN_INPUT || mol.isRigid()) {
            NodeSum nodeSum = (NodeSum) molecules.get(0).nodes;
            nodeSum.updateGaussianProducts();
            nodeSum.setRingNodeEnabled(false);
            volume = nodeSum.integral();
            return;
        }

        // Fails for FAST quality before any optimization is attempted.
        if (!volumeQuality.isOptimizable()) {
            throw new AlignmentException("To swell or shrink the "
                    + "molecule select another VolumeQuality.");
        }

        FunctionOneFlexibleMol functionOneFlexibleMol = new FunctionOneFlexibleMol((FlexibleMolecule) mol, stepLimit, timeLimit, 0, 0.);
        
        if (volumeCalculationMode == VolumeCalculationMode.MINIMIZE) {
            // Maximization is done by minimizing the inverted volume.
            functionOneFlexibleMol.setInvertedVolume(false);
        }
        if (volumeCalculationMode == VolumeCalculationMode.MAXIMIZE) {
            functionOneFlexibleMol.setInvertedVolume(true);
        }
        function = functionOneFlexibleMol;

        if (visualizer != null) {
            visualizer.setShowExtraNodes(true);
            visualizer.init(molecules, null);
            functionOneFlexibleMol.setVisualizer(visualizer);
        }

        int n = 0;
        // -1 marks that no trial has been recorded yet; the first trial always becomes the best.
        volume = -1;
        double[][] bestCrds = null;
        while (n++ < tryCount) {
            optimize();

            /* check volume in optimized state, without inversion */
            if (volumeCalculationMode == VolumeCalculationMode.MAXIMIZE) {
                functionOneFlexibleMol.setInvertedVolume(false);
            }
            functionOneFlexibleMol.updateModel();

            double newVolume = ((NodeSum) mol.nodes).integral();
            if (volumeCalculationMode == VolumeCalculationMode.MAXIMIZE) {
                functionOneFlexibleMol.setInvertedVolume(true);
            }


            if (volume == -1) {
                volume = newVolume;
                bestCrds = MolGeom.arrayCopy(mol.getNodeCrds());
            }

            if ((volumeCalculationMode == VolumeCalculationMode.MINIMIZE && newVolume < volume)
                    || (volumeCalculationMode == VolumeCalculationMode.MAXIMIZE && newVolume > volume)) {

                volume = newVolume;
                MolGeom.arrayCopy(mol.getNodeCrds(), bestCrds);
            }

            // No randomization after the last trial, so the final state is not disturbed
            // needlessly.
            if (n < tryCount) {
                randomizeDihedrals();
            }
        }
        /* the best conformation found is set */
        mol.setCrds(bestCrds);
    }

    /**
     * Stores the volumetric data of the molecule as a property.
     */
    void storeVolumeData() {
        AlignmentMolecule mol = molecules.get(0);
        NodeSum nodeSum = (NodeSum) mol.nodes;
        nodeSum.updateGaussianProducts();
        molecule.properties().set("VOLUMETRIC_DATA: allVolume", nodeSum.volData(-1));
    }

    /**
     * Get the volume of the molecule.
     */
    public double getVolume() {
        return volume;
    }

    /**
     * Sets the number of optimization trials.
     */
    public void setTryCount(int tryCount) {
        this.tryCount = tryCount;
    }
}
