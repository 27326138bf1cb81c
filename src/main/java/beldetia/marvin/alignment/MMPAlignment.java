/*
 * Aligns a moving molecule onto a fixed one and scores the result. Each mapping from the MCS
 * search that passes the size and similarity filters goes through the same steps: a weighted pair
 * superposition, then mapped force-field and MMFF relaxation, then stereo, bond-length and RMSD
 * checks, then a partial shape alignment. Each step can reject the candidate. Each surviving
 * candidate is stored as an OverlayResult, and the highest-scoring one is restored at the end. If
 * none survives, a full shape alignment runs instead. An optional pocket step then relaxes the
 * ligand among waters and protein. A shared cancel flag is polled between steps, and static
 * helpers prepare input molecules.
 */
package beldetia.marvin.alignment;

import beldetia.calculations.clean.Cleaner;
import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.checkers.ValenceErrorChecker;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.fixers.ValenceFixer;
import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.mm.InconsistentMCSException;
import beldetia.marvin.modelling.mm.MappedFF;
import beldetia.marvin.modelling.mm.mmff94.MMFF94;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.marvin.modelling.util.SimpleCanceller;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Aligns two molecules. The second molecule is overlaid on the first one based on their
 * maximum common substructures (MCS), followed by force field optimization and partial shape
 * alignment of the non-MCS part. If no suitable MCS is found, a shape based alignment is used.
 * The result contains the aligned molecules, the volume score, the 3D Tanimoto score and the
 * MCS RMSD.
 */
public final class MMPAlignment {

    /**
     * Passed to the MCS search as its result limit; alignToPocket tries each returned mapping in
     * turn until the filters stop the loop.
     */
    private final int maxMcsResults = 10;
    /**
     * Weight given to every mapped atom pair in alignMcsAtoms, so the pair terms dominate the
     * superposition.
     */
    private final double atomPairWeight = 500.0;
    /**
     * Used three ways: as the convergence limit of the first pair superposition, divided by ten
     * (0.01) for the second one, and as the largest weighted RMSD a candidate may keep after that
     * second superposition.
     */
    private final double mcsRmsdLimit = 0.1;
    /**
     * Largest allowed per-bond length change in hasBondLengthViolation; for example a bond going
     * from 1.54 to 1.80 changes by 0.26, which exceeds 0.2 and rejects the mapping.
     */
    private final double bondLengthTolerance = 0.2;
    private final int alignmentMode = 1;
    /**
     * Absolute per-bond length difference above which hasSimilarBondLengths returns false.
     */
    private final double bondLengthLimit = 5.9;
    private final boolean enabledByDefault = true;
    private final double finalConvergenceLimit = 1e-4;

    /**
     * Reference molecule; it becomes am1 and stays the target of every superposition.
     */
    private final Molecule firstMolecule;
    /**
     * Molecule that is moved and reshaped; it becomes am2.
     */
    private final Molecule secondMolecule;
    /**
     * Supplies the flexibility mode, the MCS similarity limit and the accuracy mode read during
     * alignment.
     */
    private final MMPAlignmentProperties alignmentProperties;

    private static Logger logger = Logger.getLogger(MMPAlignment.class.getName());
    /**
     * Set by cancel() or latched from the thread's interrupt status in isCancelledOrInterrupted;
     * nothing resets it, so a cancelled instance returns defaultResult from then on.
     */
    private final AtomicBoolean cancelFlag = new AtomicBoolean(false);
    /**
     * Returned whenever cancellation is detected; it carries the two input molecules and -1.0 for
     * all three scores.
     */
    private final MMPAlignmentResult defaultResult;
    /**
     * Shared by every optimizeWithMMFF call made from this instance; each call re-initializes it
     * with init before optimizing.
     */
    private final MMFF94 mmff = new MMFF94();

    /**
     * Receives clones of the moving molecule after the first MCS superposition and whenever the
     * overlay score improves; exceptions it throws are logged and swallowed.
     */
    private final AlignmentObserver observer;


    /**
     * May be called from another thread; the running alignment notices it at its next checkpoint
     * and returns defaultResult.
     */
    public void cancel() {
        cancelFlag.set(true);
    }

    /**
     * Handed to AlignOnPairedAtoms and PartialShapeAlign; the public constructors leave it null.
     */
    Visualizer visualizer;

    /**
     * Package-private so callers inside the package can supply their own observer; defaultResult
     * is fixed here from the input molecules.
     */
    MMPAlignment(Molecule firstMolecule, Molecule secondMolecule, MMPAlignmentProperties alignmentProperties,
            AlignmentObserver observer) {
        this.firstMolecule = firstMolecule;
        this.secondMolecule = secondMolecule;
        this.alignmentProperties = alignmentProperties;
        this.defaultResult = new MMPAlignmentResult(firstMolecule, secondMolecule, -1.0, -1.0, -1.0);
        this.observer = observer;
    }

    /**
     * Ignores every update, so the public constructors work without a caller-supplied observer.
     */
    private static class NullObserver implements AlignmentObserver {
        @Override
        public void updateCoordinates(Molecule molecule) {

        }
    }

    /**
     * Construct new instance to align given molecules using given properties.
     *
     * @param firstMolecule which is fixed
     * @param secondMolecule which is moving
     * @param alignmentProperties alignment settings
     */
    public MMPAlignment(Molecule firstMolecule, Molecule secondMolecule, MMPAlignmentProperties alignmentProperties) {
        this(firstMolecule, secondMolecule, alignmentProperties, new NullObserver());
    }

    /**
     * Construct new instance to align given molecules using default properties.
     *
     * @param firstMolecule which is fixed
     * @param secondMolecule which is moving
     */
    public MMPAlignment(Molecule firstMolecule, Molecule secondMolecule) {
        this(firstMolecule, secondMolecule, new MMPAlignmentProperties(), new NullObserver());
    }

    /**
     * Holds what one accepted MCS candidate produced, so the best candidate can be restored after
     * the loop. firstCoords receives am2's node coordinates and secondCoords am1's, and they are
     * written back in that same pairing.
     */
    private static final class OverlayResult implements Comparable<OverlayResult> {

        private final double score;
        private final double rmsd;

        private final double[][] firstCoords;
        private final double[][] secondCoords;
        private final int[] nonMcsIndices;

        OverlayResult(double score, double rmsd, double[][] firstCoords, double[][] secondCoords, int[] nonMcsIndices) {
            this.score = score;
            this.rmsd = rmsd;
            this.firstCoords = firstCoords;
            this.secondCoords = secondCoords;
            this.nonMcsIndices = nonMcsIndices;
        }

        /**
         * Orders by descending score so that, after sorting, index 0 is the best overlay; scores
         * 0.7 and 0.9 sort as 0.9, 0.7, and equal scores compare as 0.
         */
        @Override
        public int compareTo(OverlayResult other) {
            if (score > other.score) {
                return -1;
            } else if (score < other.score) {
                return 1;
            }
            return 0;
        }
    }

    /**
     * Same settings as the default factory except that flexible ring size and rotatable bond count
     * rise from 4 to 7; used only when the shape-based fallback runs.
     */
    private AlignmentMoleculeFactory createLargeRingFactory() {
        AlignmentMoleculeFactory amf = createDefaultFactory();
        amf.setFlexibleRingRotatableBondCount(7);
        amf.setFlexibleRingSize(7);
        return amf;
    }

    /**
     * Base settings for both molecules: fast simple Gaussian volume nodes, extended atom-type
     * coloring and no preprocessing. Forced flexibility is on only in the
     * KEEP_FIRST_RIGID_SECOND_FLEXIBLE_EXTRA mode.
     */
    private AlignmentMoleculeFactory createDefaultFactory() {
        AlignmentMoleculeFactory amf = new AlignmentMoleculeFactory();
        amf.setFlexibleRingRotatableBondCount(4);
        amf.setFlexibleRingSize(4);
        amf.setNodeType(AlignmentProperties.NodeType.GAUSS_VOLUME_SIMPLE_FAST);
        amf.setPreprocess(false);
        amf.setColor(AlignmentProperties.ColoringScheme.EXTENDED_ATOMTYPES);
        amf.setForcedFlexible(alignmentProperties.getFlexibilityMode() ==
                AlignmentProperties.FlexibilityMode.KEEP_FIRST_RIGID_SECOND_FLEXIBLE_EXTRA);
        return amf;
    }

    /**
     * Extends the mapping with unmapped neighbours of the given atomic number that are
     * attached to mapped atoms.
     * @param mapping atom mapping from m2 indices to m1 indices, extended in place
     * @param m1 target molecule
     * @param m2 source molecule
     * @param atno atomic number of the atoms to add
     * @param warningMsg label of the added atom type
     */
    static void addAtnoToMapping(int[] mapping, Molecule m1, Molecule m2, int atno, String warningMsg) {
        final int[][] ctab1 = m1.getCtab();
        final int[][] ctab2 = m2.getCtab();
        // The mapping is indexed by m2 atom, so it must have one entry per m2 atom.
        assert ctab2.length == mapping.length;

        // Reverse lookup from m1 atom to m2 atom, with -1 for free atoms; it lets the loop below
        // skip target atoms that are already taken.
        final int[] inverseMap = new int[m1.getAtomCount()];
        Arrays.fill(inverseMap, -1);
        for (int i = 0; i < mapping.length; ++i) {
            if (mapping[i] != -1) {
                inverseMap[mapping[i]] = i;
            }
        }

        // For each mapped m2 atom, each neighbour with the requested atomic number is paired with
        // the first free neighbour of that atomic number on the mapped m1 atom. For example, if m2
        // atom 3 maps to m1 atom 5, and m2 hydrogens 10 and 11 face m1 hydrogens 12 and 13, then
        // 10 gets 12 and 11 gets 13.
        for (int i = 0; i < mapping.length; ++i) {
           final int targetAtomIdx = mapping[i];

           if (targetAtomIdx != -1) {
               final int[] targetAtomConnAtoms = ctab1[targetAtomIdx];
               final int[] sourceMolConnAtoms = ctab2[i];

                for (int o = 0; o < sourceMolConnAtoms.length; ++o) {
                    int atomIdx2 = sourceMolConnAtoms[o];

                    if (m2.getAtom(atomIdx2).getAtno() == atno) {

                        for (int k = 0; k < targetAtomConnAtoms.length; ++k) {
                            int atomIdx1 = targetAtomConnAtoms[k];

                            if (m1.getAtom(atomIdx1).getAtno() == atno) {
                                // Both directions are updated at once, so a later source neighbour
                                // cannot claim the same target atom.
                                if (inverseMap[atomIdx1] == -1) {
                                    mapping[atomIdx2] = atomIdx1;
                                    inverseMap[targetAtomConnAtoms[k]] = atomIdx2;
                                    // Each source neighbour takes at most one target atom.
                                    break;
                                }

                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Composes three index arrays. For each i in inverseCurr, the entry at
     * inversePrimary[mapping[inverseCurr[i]]] becomes i, and entries never reached stay -1. For
     * example, inverseCurr[4]=2, mapping[2]=7 and inversePrimary[7]=9 give index[9]=4. In
     * alignToPocket the result maps each atom of the standardized moving molecule to an atom of
     * the fixed one.
     */
    static int[] generateIndex(int[] inversePrimary, int[] mapping, int[] inverseCurr, int length) {
        int[] index = new int[length];
        Arrays.fill(index, -1);

        for (int i = 0; i < inverseCurr.length; ++i) {
            if (inverseCurr[i] != -1 && mapping[inverseCurr[i]] != -1) {
                index[inversePrimary[mapping[inverseCurr[i]]]] = i;
            }
        }
        return index;
    }

    /**
     * Returns, in ascending order, the indices whose mapping is -1; the result is empty when every
     * atom is mapped.
     */
    private static int[] nonMCS(int[] mapping) {
        final List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < mapping.length; ++i) {
            if (mapping[i] == -1) {
                indices.add(i);
            }
        }

        final int[] ret = new int[indices.size()];
        for (int i = 0; i < ret.length; ++i) {
            ret[i] = indices.get(i);
        }
        return ret;
    }

    /**
     * Compares the molecules position by position, so both must list atoms and bonds in the same
     * order. It first checks each bond's getStereo2 value, then the chirality of carbon atoms
     * only, and returns false at the first difference. Different atom or bond counts throw
     * IllegalArgumentException rather than returning false.
     */
    static boolean sameStereo(Molecule m1, Molecule m2) {
        if (m1.getAtomCount() != m2.getAtomCount() || m1.getBondCount() != m2.getBondCount()) {
            throw new IllegalArgumentException("The two input molecules are not equal.");
        }

        for (int i = 0; i < m1.getBondCount(); ++i) {
            final MolBond b1 = m1.getBond(i);
            final MolBond b2 = m2.getBond(i);
            if (m1.getStereo2(b1) != m2.getStereo2(b2)) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Stereo properties of a bond has been changed. Atoms: " + m1.indexOf(b1.getAtom1()) +
                            " " + m1.indexOf(b1.getAtom2()));
                }
                return false;
            }
        }

        for (int i = 0; i < m1.getAtomCount(); ++i) {
            int atno1 = m1.getAtom(i).getAtno();
            int atno2 = m2.getAtom(i).getAtno();
            assert atno1 == atno2;

            if (atno1 == 6 && m1.getChirality(i) != m2.getChirality(i)) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Stereo properties of an atom has been changed. " + i);
                }
                return false;
            }
        }

        return true;
    }

    /*
     * Returns true if all bond lengths of m2 do not deviate
     * substantially from bond lengths of m1
     */
    boolean hasSimilarBondLengths(Molecule m1, Molecule m2) {
        if (m1.getAtomCount() != m2.getAtomCount() || m1.getBondCount() != m2.getBondCount()) {
            throw new IllegalArgumentException("The two input molecules are not equal.");
        }

        for (int i = 0; i < m1.getBondCount(); ++i) {
            final MolBond b1 = m1.getBond(i);
            final MolBond b2 = m2.getBond(i);
            System.err.println(Math.abs(b1.getLength() - b2.getLength()));
            if (Math.abs(b1.getLength() - b2.getLength()) > bondLengthLimit) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Bond length has substantially changed. Atoms: " + m1.indexOf(b1.getAtom1()) +
                            " " + m1.indexOf(b1.getAtom2()));
                }
                return false;
            }
        }
        return true;
    }

    /**
     * alignToPocket passes the moving molecule as am1 here, so am1 is the one allowed to translate
     * and rotate. Each mapped entry pairs atom mapping[i] of am2, the first molecule added, with
     * atom i of am1. The result is the weighted RMSD over those pairs after the fit.
     */
    private double alignMcsAtoms(AlignmentMolecule am1, AlignmentMolecule am2, int[] mapping, double convergenceLimit) throws AlignmentException {
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Align of MCS has been started ");
        }

        am1.setEnableTranslateAndRotate(true);
        am1.syncCrdsFromStandardized();
        AlignOnPairedAtoms aa = new AlignOnPairedAtoms();
        // No conformers are generated, so only the rigid-body fit and any flexible degrees of the
        // molecule itself change the pose.
        aa.setConformerCount(0);
        aa.setConvergenceLimit(convergenceLimit);
        aa.setVisualizer(visualizer);
        aa.addAlignmentMolecule(am2);
        aa.addAlignmentMolecule(am1);

        for (int i = 0; i < mapping.length; ++i) {
            if (mapping[i] != -1) {
                aa.addAtomPair(mapping[i], i, atomPairWeight);
            }
        }
        // Proximity constraints are turned off for the pair fit, then turned back on with the
        // flexible status reset, so later steps that use am1 see its normal constraint setup.
        if (!am1.isRigidMol()) {
            ((FlexibleMolecule) am1).setEnableProximityConstraints(false);
        }
        aa.align();

        if (!am1.isRigidMol()) {
            ((FlexibleMolecule) am1).setEnableProximityConstraints(true);
            ((FlexibleMolecule) am1).getStatus().resetForNewMap();
        }
        double rmsd = aa.getWeightedRmsd();
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Rmsd of MCS after alignment: " + rmsd);
        }
        return rmsd;
    }


    /**
     * The mapping is indexed by destination atom and holds the source atom index. Unmapped
     * destination atoms keep their coordinates. In alignToPocket this places the mapped atoms of
     * the moving molecule exactly onto their partners in the fixed one.
     */
    private static void copySelectedCoordinates(Molecule source, Molecule dest, int[] mapping) {
        for (int destIdx = 0; destIdx < mapping.length; ++destIdx) {
            if (mapping[destIdx] != -1) {
                final MolAtom srcAtom = source.getAtom(mapping[destIdx]);
                dest.getAtom(destIdx).setXYZ(srcAtom.getX(), srcAtom.getY(), srcAtom.getZ());
            }
        }
    }

    /**
     * Rigid molecules are left untouched and yield false. The dihedral set is first narrowed to
     * those enabled for the mapped atoms, with rotation on one side of each. Each enabled dihedral
     * not excluded from randomizing is turned by an angle in [-π, π); for example, a draw of 0.75
     * gives (0.25)·2π = π/2. Afterwards every dihedral and rotation side is restored. The fixed
     * seed means each call draws the same angle sequence.
     */
    private static boolean randomizeEnabledDihedrals(AlignmentMolecule am2, int[] mapping) {
        if (am2.isRigid()) {
            return false;
        }
        boolean ret = false;
        final Random rndGen = new Random(50L);
        final FlexibleMolecule fm = (FlexibleMolecule) am2;
        BitSet set = new BitSet();

        // collect the mapped atoms
        for (int i = 0; i < mapping.length; ++i) {
            if (mapping[i] != -1) {
                set.set(i);
            }
        }
        fm.setOneSideRotationForAtoms(set);
        fm.setEnabledForAtoms(set);

        final List<Dihedral> dihedrals = fm.getDihedrals();

        for (Dihedral dih : dihedrals) {
            if (dih.isEnabled() && !dih.isDisableForRandomize()) {
                final double angle = (rndGen.nextDouble() - 0.5) * 2 * Math.PI;
                dih.rotateBy(angle);
                ret = true;
            }
        }
        fm.enableAllDihedrals();
        fm.setAllRotationSides();
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "New random conformation on nonMCS has been generated.");
        }
        return ret;
    }

    /**
     * Atoms with parity 1 or 2 get their implicit hydrogens made explicit. The loop re-reads the
     * atom count on each pass, so atoms appended during the loop are visited too.
     */
    private static void addHtoAtomWithParity(Molecule mol) {
         for (int i = 0; i < mol.getAtomCount(); ++i) {
            if (mol.getParity(i) == 2 || mol.getParity(i) == 1) {
                 Hydrogenize.convertImplicitHToExplicit(mol, new MolAtom[] {mol.getAtom(i)});
            }
         }
    }

    void optimizeWithMappedFF(final Molecule m1, Molecule m2, final Molecule m2Orig,
            final int[] mapping, boolean optimizeUnPaired, double gradRmsd) {

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "mappedFF optimization is launching.");
        }

        // The stereo reference gets the same hydrogen treatment as m2. Without it, sameStereo
        // inside the canceller would see different atom counts and throw instead of comparing.
        final Molecule templateCopy = m2Orig.cloneMolecule();
        addHtoAtomWithParity(templateCopy);
        final int originalAtomCount = m2.getAtomCount();
        addHtoAtomWithParity(m2);
        final int newAtomCount = m2.getAtomCount();

        // The mapping is widened to the new atom count, and added hydrogens get -1. For example, a
        // 20-entry mapping with 2 hydrogens added becomes 22 entries ending in -1, -1. This relies
        // on the new atoms being appended after the original ones.
        final int[] mapCopy = new int[newAtomCount];
        Arrays.fill(mapCopy, -1);
        System.arraycopy(mapping, 0, mapCopy, 0, mapping.length);

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Number of explicit Hydrogens added to chiral atoms: " + (mapCopy.length - mapping.length));
        }

        final MappedFF mff = new MappedFF(m1, m2, mapCopy, optimizeUnPaired, true, null);

        // Stops the optimizer on external cancellation. On every 10th call it also compares the
        // current geometry's stereo with templateCopy. Four failing checks in a row cancel the
        // run, which takes at least 40 calls, and a passing check resets the count. Once
        // cancelled, it keeps returning true.
        mff.setCanceller(new SimpleCanceller() {
                int callCount = 0;
                final int chiralityLimit = 4;
                int chiralityFailures = 0;
                boolean cancelled = false;

            @Override
            public boolean isCancelled() {
                if (cancelled) {
                    return true;
                }

                if (isCancelledOrInterrupted()) {
                    logger.log(Level.FINE, "cancelled in MappedFF optimization ");
                    cancelled = true;
                    return cancelled;
                }

                ++callCount;
                // check chirality inversion in every 10th iteration
                if (callCount % 10 == 0) {
                    if (!sameStereo(templateCopy, mff.getMoleculeWithLastUsedCoordinates())) {
                        ++chiralityFailures;
                    } else {
                        chiralityFailures = 0;
                    }
                    if (chiralityFailures == chiralityLimit) {
                        cancelled = true;
                    }
                    if (cancelled && logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, "cancelled in MappedFF optimization: Chirality changed ");
                        return true;
                    }

                }
                return cancelled;
            }
        });


        final GradientOptimization optimizer = new GradientOptimization(mff);
        // The caller picks the convergence criterion; alignToPocket uses 1e-3 for the first pass
        // and 1e-4 for the second.
        optimizer.setGradientRMSLimit(gradRmsd);

        try {
            optimizer.run();
        } catch (GradientOptimization.GradientOptimizationException e) {
            throw new IllegalStateException(e);
        }
        // Failing to converge is an error only when the run was not cancelled; a cancelled run
        // still keeps its last coordinates below.
        if (!optimizer.isOptimizationConverged() && !mff.isCancelled()) {
            throw new IllegalStateException("Optimization was not converged");
        }

        // Coordinates of the last evaluated geometry, including the temporary hydrogens, are
        // copied into m2 before those hydrogens are stripped.
        MolGeom.putCoordinates(m2, MolGeom.getCoordniates(mff.getMoleculeWithLastUsedCoordinates()));
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "mappedFF optimization is finished.");
        }

        // removing hydrogens
        for (int i = newAtomCount - 1; i >= originalAtomCount; --i) {
           if (m2.getAtom(i).getAtno() != 1) {
                throw new IllegalStateException("Explicit Hs are not added to the end of the structure");
           }
           m2.removeAtom(i);
        }

        if (m2.getAtomCount() != originalAtomCount) {
            throw new IllegalStateException("failure during H removal");
        }
    }

    /**
     * Makes every implicit hydrogen explicit and builds the index list given to init: the caller's
     * indices followed by every added hydrogen. For example, 30 atoms with indices {4, 7} and 12
     * added hydrogens give {4, 7, 30, …, 41}. It optimizes to a gradient limit of 1E-6, writes the
     * coordinates back and strips the hydrogens again. Optimizer exceptions become
     * IllegalStateException.
     */
    static void optimizeWithMMFF(Molecule mol, int[] mapping, MMFF94 mmff) {
        final int originalAtomCount = mol.getAtomCount();
        Hydrogenize.convertImplicitHToExplicit(mol);
        final int newAtomCount = mol.getAtomCount();

        final List<Integer> indices = new ArrayList<Integer>();

        for (int i = 0; i < mapping.length; ++i) {
            indices.add(mapping[i]);
        }

        for (int i = originalAtomCount; i < newAtomCount; ++i) {
            indices.add(i);
        }

        final int[] curMapping = new int[indices.size()];
        for (int i = 0; i < curMapping.length; ++i) {
            curMapping[i] = indices.get(i);
        }

        mmff.init(mol, curMapping);

        try {
            mmff.optimize(1E-6);
        } catch (GradientOptimization.GradientOptimizationException e) {
            throw new IllegalStateException(e);
        }

        MolGeom.putCoordinates(mol, MolGeom.getCoordniates(mmff.getMoleculeWithLastUsedCoordinates()));
        for (int i = newAtomCount - 1; i >= originalAtomCount; --i) {
            if (mol.getAtom(i).getAtno() != 1) {
                throw new IllegalStateException("Explicit Hs are not added to the end of the structure");
            }
            mol.removeAtom(i);
        }

        if (mol.getAtomCount() != originalAtomCount) {
            throw new IllegalStateException("failure during H removal");
        }
    }

    /**
     * A null pocket makes this a no-op. Otherwise the ligand is cloned, and waters and protein are
     * fused onto it in that order. The fused molecule therefore holds ligand atoms at [0,
     * amAtomCount), waters up to watersOrigCount and protein after that. Only the ligand and water
     * coordinates are read back at the end.
     */
    private void optimizeInPocket(AlignmentMolecule am, Pocket pocket, Optional<int[]> nonMcsIndices,
                                  boolean optimizeWholeLigand) {
        if (pocket == null) {
            return;
        }

        final Molecule molWithProt = am.getCurrentMolecule().cloneMolecule();
        final int amAtomCount = am.getCurrentMolecule().getAtomCount();

        final Molecule watersOrig = pocket.getWatersOrig();
        molWithProt.fuse(watersOrig);
        final int watersOrigCount = molWithProt.getAtomCount();

        molWithProt.fuse(pocket.getProtein());

        if (nonMcsIndices.isPresent()) {
            final int[] nonMcsIndicesArray = nonMcsIndices.get();

            final int indexVecSize = nonMcsIndicesArray.length + watersOrig.getAtomCount();
            final int[] indicesToOptimize = new int[indexVecSize];

            System.arraycopy(nonMcsIndicesArray, 0, indicesToOptimize, 0, nonMcsIndicesArray.length);

            // Water indices follow the non-MCS indices. Since firstIndex + i equals amAtomCount +
            // (i - nonMcs length), with 25 ligand atoms, 3 non-MCS atoms and 4 water atoms the
            // slots 3..6 receive 25..28.
            int firstIndex = amAtomCount - nonMcsIndicesArray.length;

            for (int i = nonMcsIndicesArray.length; i < indicesToOptimize.length; ++i) {
                indicesToOptimize[i] = firstIndex + i;
            }
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Launch in pocket optimization on nonMCS part");
            }
            optimizeWithMMFF(molWithProt, indicesToOptimize, mmff);
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("In-pocket optimization has been finished.");
            }
        }

        // Runs when the whole ligand is requested or when there was no MCS overlay; if both
        // conditions allow, it runs after the non-MCS pass on the coordinates that pass produced.
        if (optimizeWholeLigand || !nonMcsIndices.isPresent()) {
            final int[] wholeLigandIndices = new int[amAtomCount + watersOrig.getAtomCount()];
            for (int i = 0; i < wholeLigandIndices.length; ++i) {
                wholeLigandIndices[i] = i;
            }
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Launch in pocket optimization on whole ligand");
            }

            optimizeWithMMFF(molWithProt, wholeLigandIndices, mmff);
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("In-pocket optimization has been finished.");
            }

        }

        // The ligand slice goes into the standardized molecule first, because
        // syncCrdsFromStandardized reads from it; the water slice then goes into the molecule
        // returned by getWatersOrig, which is handed to setWatersToShow.
        final double[][] coords = getCoordinates(molWithProt, 0, amAtomCount);
        MolGeom.putCoordinates(am.getOrCreateStandardized().getStandardized(), coords);
        //update molCrd based on modified molecule
        am.syncCrdsFromStandardized();

        MolGeom.putCoordinates(watersOrig, getCoordinates(molWithProt, amAtomCount, watersOrigCount));
        pocket.setWatersToShow(watersOrig);
    }

    /**
     * Copies the x, y and z of atoms in the half-open range [startIndex, endIndex); equal bounds
     * give an empty array, and bounds outside the atom range fail the precondition checks.
     */
    private static double[][] getCoordinates(Molecule m, int startIndex, int endIndex) {
        final int atomCount = m.getAtomCount();
        Preconditions.checkArgument(startIndex <= endIndex, "from atomindex must be <= to atomindex");
        Preconditions.checkArgument(startIndex >= 0, "from atomindex must be >= 0");
        Preconditions.checkArgument(endIndex <= atomCount, "to atomindex must be <= atomCount");
        final List<double[]> coords = new ArrayList<>();
        for (int i = startIndex; i < endIndex; ++i) {
            double[] xyz = new double[3];
            final MolAtom a = m.getAtom(i);
            xyz[0] = a.getX();
            xyz[1] = a.getY();
            xyz[2] = a.getZ();
            coords.add(xyz);
        }
        return coords.toArray(new double[coords.size()][3]);
    }

    /**
     * Returns indices of m1 whose mapped partner is a carbon whose chirality differs from theirs,
     * where both chirality values are nonzero. Unmapped atoms and non-carbon atoms are skipped.
     */
    private int[] findChiralMismatches(Molecule m1, Molecule m2, int[] mapping) {
        List<Integer> ret = new ArrayList<Integer>();
        for (int i = 0; i < mapping.length; ++i) {
            if (mapping[i] != -1) {
                int thisAtno = m1.getAtom(i).getAtno();
                int otherAtno = m2.getAtom(mapping[i]).getAtno();
                assert thisAtno == otherAtno;

                if (thisAtno == 6) {
                    int chirality1 = m1.getChirality(i);
                    int chirality2 = m2.getChirality(mapping[i]);
                    if (chirality1 != chirality2 && chirality1 != 0 &&
                            chirality2 != 0) {
                        ret.add(i);
                    }
                }
            }
        }
        int[] retArray = new int[ret.size()];
        for (int i = 0; i < retArray.length; ++i) {
            retArray[i] = ret.get(i);
        }
        return retArray;
    }

    /**
     * Aligns the two molecules of this instance.
     * @return the alignment result
     */
    public MMPAlignmentResult calculate() {
        // Runs the full alignment without a pocket step.
        return alignToPocket(null, false);
    }


    //if pocket is not null than optimize the ligand conformation in the pocket as well
    //if optimizeWholeLigand is true optimization will include all atoms of the ligand,
    //otherwise only the non MCS atoms will be optimized when an MCS based overlay was found

    MMPAlignmentResult alignToPocket(Pocket pocket, boolean optimizeWholeLigand) {
        // A cancel or interrupt before starting returns defaultResult without building anything.
        if (isCancelledOrInterrupted()) {
            return defaultResult;
        }
        try {
            // The first molecule is flexible only in KEEP_BOTH_FLEXIBLE, and the second in every
            // mode except KEEP_BOTH_RIGID; for example, KEEP_FIRST_RIGID_SECOND_FLEXIBLE_EXTRA
            // gives false and true.
            final boolean flexA = alignmentProperties.getFlexibilityMode() ==
                    AlignmentProperties.FlexibilityMode.KEEP_BOTH_FLEXIBLE;
            final boolean flexB = alignmentProperties.getFlexibilityMode() !=
                    AlignmentProperties.FlexibilityMode.KEEP_BOTH_RIGID;

            AlignmentMoleculeFactory amf = createDefaultFactory();
            AlignmentMolecule am1 = amf.generate(0, firstMolecule, false, flexA);
            AlignmentMolecule am2 = amf.generate(1, secondMolecule, true, flexB);


            StandardizedMolecule sm1 = am1.getOrCreateStandardized();
            StandardizedMolecule sm2 = am2.getOrCreateStandardized();

            // The MCS search runs on these molecules, while coordinates are read and written on
            // the standardized ones; the index maps used in generateIndex translate between the
            // two.
            final Molecule m1 = sm1.getUsedForCalc();
            final Molecule m2 = sm2.getUsedForCalc();
            // Snapshot taken before any candidate is processed; every stereo check and both mapped
            // force-field runs compare against it.
            final Molecule m2Orig = sm2.getStandardized().cloneMolecule();

            List<OverlayResult> overlayResults = new ArrayList<OverlayResult>();

            MCSCalculator mcs = new MCS(m1, m2, maxMcsResults);

            boolean firstAlignment = true;
            // Double.MIN_VALUE is the smallest positive double, so only a positive overlay score
            // triggers the first improvement update.
            double maxOverlap = Double.MIN_VALUE;
            // Results failing the filter end the whole loop with break, so results after the first
            // failure are never examined.
            for (MCSResult res : mcs.create()) {
                if (isCancelledOrInterrupted()) {
                    return defaultResult;
                }

                //filter the structure based on similarity
                if (res.getSimilarity() < alignmentProperties.getMcsSimilarityLimit() ||
                        res.getAtomCount() < 3) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, "mcs too small: MCS similarity:" + res.getSimilarity() +
                            " MCS size: " + res.getAtomCount());
                    }
                    break;
                }

                // Coordinates are restored at the start of every candidate, so moves and
                // optimizations from a rejected candidate do not carry over.
                am1.getOrCreateStandardized().restoreCoordinates();
                am2.getOrCreateStandardized().restoreCoordinates();

                final Molecule m1Std = sm1.getStandardized();
                final Molecule m2Std = sm2.getStandardized();

                final int[] atomIndex = generateIndex(sm2.getUsedIndices(), res.getAtomMapping(),
                        sm1.getUsedIndexMap(), m2Std.getAtomCount());

                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "==============New Mapping============= :" + Arrays.toString(atomIndex));
                }

                //mapped carbon atoms whose defined chirality differs between the two molecules
                int[] neighDoNotConsider = findChiralMismatches(m2Std, m1Std, atomIndex);

                // originalMapping is the demapped heavy-atom mapping used for superposition and
                // partial shape alignment. The copy that goes on to be extended with neighbouring
                // atoms drives the force fields and coordinate copying.
                int[] mapping = new NeighborDemapper(m2Std.getCtab(), atomIndex, neighDoNotConsider).demap();
                final int[] originalMapping = mapping.clone();

                //add neighbouring hydrogens and lone pairs to the mapping
                addAtnoToMapping(mapping, m1Std, m2Std, 1, "AH");
                addAtnoToMapping(mapping, m1Std, m2Std, 130, "ALP");

                // Computed after the extension, so matched neighbour atoms count as mapped and are
                // not relaxed by MMFF.
                final int[] ligandNonMcs = nonMCS(mapping);

                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "NonMCS part: " + Arrays.toString(ligandNonMcs));
                }

                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Mapping with H and LP:" + Arrays.toString(mapping));
                }

                // Coarse first superposition with limit 0.1; the moving molecule is passed first
                // because alignMcsAtoms moves its first argument.
                double rmsd = alignMcsAtoms(am2, am1, originalMapping, mcsRmsdLimit);

                final Molecule movedMolecule = am2.getCurrentMolecule();
                // The observer sees the pose after the first superposition only once, whichever
                // candidate produces it.
                if (firstAlignment) {
                    try {
                        observer.updateCoordinates(movedMolecule.cloneMolecule());
                    } catch (Exception e) {
                        logger.log(Level.WARNING, "Observer thrown exception", e);
                    }
                    firstAlignment = false;
                }
                try {
                    // The first pass relaxes unpaired atoms too, with a loose 1e-3 gradient. A
                    // stereo change drops the mapping from the search before the tighter 1e-4 pass
                    // without unpaired optimization runs. An InconsistentMCSException skips just
                    // this candidate.
                    optimizeWithMappedFF(m1Std, m2Std, m2Orig, mapping, true, 1e-3);
                    if (!sameStereo(m2Std, m2Orig)) {
                        ((MCS) mcs).forgetMapping(res);
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, "Remove from previously found gr inv mappings.");
                        }
                        continue ;
                    }
                    optimizeWithMappedFF(m1Std, m2Std, m2Orig, mapping, false, 1e-4);
                } catch (InconsistentMCSException e) {
                    if (logger.isLoggable(Level.INFO)) {
                        logger.log(Level.INFO, e.getMessage());
                    }
                    continue ;
                }
                if (isCancelledOrInterrupted()) {
                    return defaultResult;
                }
                // The extended mapping must still cover each atom exactly once after hydrogens
                // were added and removed.
                if (m2Std.getAtomCount() != mapping.length) {
                    throw new IllegalStateException("Molecule atomcount: " + m2Std.getAtomCount() +
                        "and mapping array length: " + mapping.length + " not equals.");
                }

                // MMFF moves only the non-MCS atoms and their added hydrogens; with nothing
                // outside the MCS, the step is skipped.
                if (ligandNonMcs.length > 0) {
                    optimizeWithMMFF(m2Std, ligandNonMcs, mmff);
                    if (isCancelledOrInterrupted()) {
                        return defaultResult;
                    }
                }

                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Optimization has been finished.");
                }

                // Stereo is checked again because MMFF could have changed it.
                if (!sameStereo(m2Std, m2Orig)) {
                   ((MCS) mcs).forgetMapping(res);
                   continue; // next mcs
                }

                // save a copy of this mol
                final Molecule optimizedCopy = m2Std.cloneMolecule();

                // Tighter second superposition (limit 0.01); its RMSD is judged against 0.1, so
                // 0.15 drops the candidate without removing the mapping from the search.
                rmsd = alignMcsAtoms(am2, am1, originalMapping, mcsRmsdLimit / 10);
                if (isCancelledOrInterrupted()) {
                    return defaultResult;
                }
                if (!sameStereo(m2Std, m2Orig)) {
                   ((MCS) mcs).forgetMapping(res);
                   continue; // next mcs
                }

                if (rmsd > mcsRmsdLimit) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, "MCS rmsd exceeded the limit: " + mcsRmsdLimit);
                    }
                    continue;
                }
                //put coordinates from am to m2Std
                MolGeom.putCoordinates(m2Std, am2.getMolCrd());

                // A bond more than 0.2 longer or shorter than in optimizedCopy rejects the
                // candidate and removes its mapping from the search.
                if (hasBondLengthViolation(optimizedCopy, m2Std)) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, "Bond lengths are in invalid range. ");
                    }
                    ((MCS) mcs).forgetMapping(res);
                    continue;
                }

                // Mapped atoms are placed exactly on their partners, the non-MCS part is relaxed
                // around them, and both molecules are resynchronized so the shape alignment starts
                // from these coordinates.
                copySelectedCoordinates(m1Std, m2Std, mapping);
                if (ligandNonMcs.length > 0) {
                    optimizeWithMMFF(m2Std, ligandNonMcs, mmff);
                }
                am2.syncCrdsFromStandardized();
                am1.syncCrdsFromStandardized();

                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Starting shape alignment on nonMCS  ");
                }

                for (int i = 0; i < 1; ++i) {
                    if (isCancelledOrInterrupted()) {
                        return defaultResult;
                    }


                    // The score comes from shape alignment restricted by originalMapping; each
                    // score is stored, while the observer fires only when the score exceeds the
                    // best seen so far.
                    double overlayScore = PartialShapeAlign.align(am1, am2, originalMapping, visualizer);
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, "Overlay score: " + overlayScore);
                    }

                    overlayResults.add(new OverlayResult(overlayScore, rmsd,
                            MolGeom.arrayCopy(am2.getNodeCrds()),
                            MolGeom.arrayCopy(am1.getNodeCrds()),
                            ligandNonMcs.clone()));
                    if (overlayScore > maxOverlap) {
                        final Molecule mol = am2.getCurrentMolecule();
                        try {
                            observer.updateCoordinates(mol.cloneMolecule());
                        } catch (Exception e) {
                            logger.log(Level.WARNING, "Observer thrown exception", e);
                        }
                        maxOverlap = overlayScore;
                    }
                    if (!randomizeEnabledDihedrals(am2, originalMapping)) {
                        break;
                    }
                }
            } //MCSResult loop

            // -1.0 stays as the reported RMSD when no MCS overlay was accepted.
            double finalRmsd = -1.0;
            Optional<int[]> nonMcsIndices = Optional.absent();

            // Sorting puts the highest score first, and its stored node coordinates are written
            // back into both molecules. Its non-MCS indices go to the pocket step.
            if (!overlayResults.isEmpty()) {
                Collections.sort(overlayResults);
                OverlayResult best = overlayResults.get(0);
                MolGeom.arrayCopy(best.firstCoords, am2.getNodeCrds());
                MolGeom.arrayCopy(best.secondCoords, am1.getNodeCrds());
                finalRmsd = best.rmsd;
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Selected best overlay score: " + best.score);
                }
                nonMcsIndices = Optional.of(best.nonMcsIndices);
            } else {
                //factory allowing larger flexible rings
                amf = createLargeRingFactory();
                am1 = amf.generate(0, firstMolecule, false, flexA);
                am2 = amf.generate(1, secondMolecule, true, flexB);

            }

            // shape based alignment
            Alignment alg = new Alignment();
            // Built in both cases; after an MCS overlay it is not aligned and only scores the
            // restored pose for the Tanimoto and volume values.
            alg.setMode(alignmentProperties.getAccuracyMode());
            alg.setConformerCount(-1);
            alg.addAlignmentMolecule(am1);
            alg.addAlignmentMolecule(am2);
            if (overlayResults.isEmpty()) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "The MCS is not big enough. Fall back to shape based alignment. ");
                }
                //run shape based alignment
                alg.align();
            }

            //if pocket is present than optimize the ligand inside the pocket
            optimizeInPocket(am2, pocket, nonMcsIndices, optimizeWholeLigand);

            // The absolute value makes a negative Tanimoto value reported by the alignment count
            // as positive.
            final double tanimotoScore = Math.abs(alg.tanimoto());
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Final MCS RMSD score: " + finalRmsd);
                logger.log(Level.FINE, "Final 3D Tanimoto score: " + tanimotoScore);
            }
            return new MMPAlignmentResult(am1.getCurrentMolecule(), am2.getCurrentMolecule(),
                    alg.getVolumeScore(), tanimotoScore, finalRmsd);

        } catch (AlignmentException e) {
            // Alignment failures reach the caller as unchecked exceptions.
            throw new IllegalStateException(e);
        }
    }

    /**
     * compareAndSet only changes a false flag, so an interrupt latches cancellation and a set flag
     * is never cleared; isInterrupted does not clear the thread's interrupt status.
     */
    private synchronized boolean isCancelledOrInterrupted() {
       cancelFlag.compareAndSet(false, Thread.currentThread().isInterrupted());
       return cancelFlag.get();
    }

    /**
     * Bonds are paired by index over m2's bonds; for example, a bond of 1.40 in m1 and 1.65 in m2
     * differs by 0.25 and reports a violation.
     */
    private boolean hasBondLengthViolation(Molecule m1, Molecule m2) {
        for (int i = 0; i < m2.getBondCount(); ++i) {
            if (Math.abs(m2.getBond(i).getLength() - m1.getBond(i).getLength()) > bondLengthTolerance) {
                return true;
            }
        }

        return false;
    }

    /**
     * Generates 3D coordinates for the molecule in place.
     * @param mol molecule to clean
     * @return the input molecule
     */
    public static Molecule clean3d(Molecule mol) {
        // Uses a timeout value of 50.
        return clean3d(mol, 50);
    }

    /**
     * Generates 3D coordinates for the molecule in place.
     * @param mol molecule to clean
     * @param timeoutSeconds value used in the clean options
     * @return the input molecule
     */
    public static Molecule clean3d(Molecule mol, int timeoutSeconds) {
        // Cleans to 3 dimensions with an option string that embeds the timeout value.
        Cleaner.clean(mol, 3, "[ca]{1}{" + timeoutSeconds +"}");
        return mol;
    }

    /**
     * Removes atom alias information from input molecule.
     * @param mol molecule to modify
     */
    public static void removeAtomAliases(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); ++i) {
            mol.getAtom(i).setAliasstr(null);
        }
    }

    /**
     * Removes lone pair atoms from input molecule.
     * @param mol molecule to modify
     */
    public static void removeLonePairs(Molecule mol) {
        // Iterating from the end means each removal shifts only atoms already visited; atoms with
        // atomic number 130 are removed.
        for (int i = mol.getAtomCount() - 1; i >= 0; --i) {
            if (mol.getAtom(i).getAtno() == 130) {
                mol.removeAtom(i);
            }
        }
    }

   /**
    * Returns new Molecule that is the largest fragment of the
    * input molecule, defined by the covalent bonding graph.
    * @param mol input molecule
    */
    public static Molecule keepLargestFragment(Molecule mol) {
        // no broken mols are created if molecule contains no atoms
        if (mol.getAtomCount() == 0) {
            return mol.cloneMolecule();
        }
        final Molecule[] brokenMols = MolGeom.breakMol(mol);

        int actSize = -1;
        int idx = -1;

        // The strict comparison keeps the first of equally large fragments; sizes 5, 8, 8 select
        // index 1.
        for (int i = 0; i < brokenMols.length; ++i) {
            if (brokenMols[i].getAtomCount() > actSize) {
                idx = i;
                actSize = brokenMols[i].getAtomCount();
            }
        }
        assert idx != -1;
        return brokenMols[idx];
    }

    /**
    * Fixes valence errors if exists in input molecule.
    * @param mol molecule to fix
    */
    public static void fixValence(Molecule mol) {
        // The fixer runs only when the checker returns a non-null result.
        final ValenceErrorChecker valenceChecker = new ValenceErrorChecker();
        final StructureCheckerResult res = valenceChecker.check(mol);

        if (res != null) {
           final ValenceFixer valenceFixer = new ValenceFixer();
           valenceFixer.fix(res);
        }
    }


    /**
     * Preprocess the molecule: keeps the largest fragment, creates 3D coordinates if needed,
     * optionally standardizes it (removes aliases and lone pairs, fixes valences, aromatizes
     * and converts explicit hydrogens to implicit ones) and copies the properties of the
     * input molecule as strings.
     *
     * @throws IllegalArgumentException if 3D coordinates cannot be generated for this molecule
     * @param inputMol molecule to preprocess
     * @param standardize whether to standardize the molecule
     * @return the preprocessed molecule
     */
    public static Molecule preprocess(Molecule inputMol, boolean standardize) {
        // The largest fragment is selected before cleaning, so any 3D generation happens on that
        // fragment alone.
        Molecule result = keepLargestFragment(inputMol);

        if (result.getDim() != 3) {
            Cleaner.clean(result, 3, "");
        }

        // The dimension is checked again, because cleaning may leave the structure without 3D
        // coordinates.
        if (result.getDim() != 3) {
            throw new IllegalArgumentException("Cannot generate 3D coordinates for this structure");
        }

        if(standardize) {
            removeAtomAliases(result);
            removeLonePairs(result);
            fixValence(result);
            result.aromatize(false);
            result.aromatize(1);
            Hydrogenize.convertExplicitHToImplicit(result);
        }

        //clear properties
        result.clearProperties();
        //copy properties
        copyProperties(inputMol, result);
        return result;
    }

    /**
     * Each source key is written to the target as a string converted by MPropHandler; a key
     * already present on the target is overwritten.
     */
    private static void copyProperties(Molecule source, Molecule target) {
        for (String key: source.properties().getKeys()) {
            target.setProperty(key, MPropHandler.convertToString(source.properties(), key));
        }
    }
}
