package beldetia.marvin.alignment;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.core.util.BondTable;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.mm.Dreiding;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Arrays;
import java.util.BitSet;

/**
 * This class standardizes a molecule possibly by protonating it with explicit hydrogens or lone pairs.
 * This class should be able to construct all the necessary information for an sdf molecule to perform a 
 * correct alignment calculation later.
 */
final class StandardizedMolecule {

    /**
     * 
     * The standardization controls the preparation of the molecule.
     * 
     * USE_ORIGINAL the original molecule is used with all of its atoms.
     * 
     * NORMAL the atom types are calculated on a protonated copy, hydrogens and lone pairs
     * of the input are not used in the calculation.
     * 
     * PHARMACOPHORE explicit hydrogens and lone pairs are added to the molecule and the atoms
     * are flagged by pharmacophore like properties.
     */
    enum Standardization {
        USE_ORIGINAL, NORMAL, PHARMACOPHORE
    }

    /**
     * Shared zero-length result for atoms that get no lone pairs, so callers can test the length
     * without allocating.
     */
    private static final MolAtom[] EMPTY = {};
    //these are not necessarily the same type of molecules.
    private final Molecule original, standardized;
    /**
     * Coordinates of standardized captured at construction; restoreCoordinates writes them back
     * after the molecule has been moved.
     */
    private final double[][] coords;
    /**
     * Atom count of standardized at construction; the accessors below refuse to run once
     * standardized no longer has this many atoms.
     */
    private final int atomCount;
    private final AtomLabels labels = new AtomLabels();
    private final Dreiding dreiding;
    private final Standardization standardization;
    /**
     * Distance of a placed lone pair from its parent atom, used by every lone pair coordinate
     * helper.
     */
    private static final double LP_LENGTH = 1.8;
    /**
     * Distance at which placeHydrogens puts each hydrogen from its first neighbour.
     */
    private static final double H_LENGTH = 1.1;

    /**
     * The atomLabels is a wrapper around the bit set that stores which atom should be taken into consideration
     * for the align calculation.
     */
    final static class AtomLabels {

	/**
	 * Indexed by atom index in standardized; a bit that is never set reads as false, so atoms
	 * appended later are unused until marked.
	 */
	private final BitSet bits = new BitSet();

	private AtomLabels() {
	}

	boolean isSet(int atomId) {
	    return bits.get(atomId);
	}
    }

    /**
     * The constructor converts the molecule to the desired representation.
     * @param mol
     * @param standardization
     */
    StandardizedMolecule(Molecule mol, Standardization standardization) {
	// The labels are filled from the input atoms first; PHARMACOPHORE mode adds bits for new lone
	// pairs and hydrogens later, at indices past the input atoms.
	this.standardization = standardization;
	this.original = mol.cloneMolecule();
	Molecule tmpMolecule = mol.cloneMolecule();
	for (int i = 0; i < mol.getAtomCount(); i++) {
	    int atno = mol.getAtom(i).getAtno();
	    // hydrogens (1) and lone pairs (130) are not used unless the original is kept
	    if (standardization != Standardization.USE_ORIGINAL && (atno == 1 || atno == 130)) {
		labels.bits.set(i, false);
	    } else {
		labels.bits.set(i, true);
	    }
	}
	// Aromatizing comes before the carboxylate correction so that the aromatic bonds that
	// correction looks for are already present.
	tmpMolecule.aromatize(1);
	fixCarboxilateAromaticInput(tmpMolecule);
	dreiding = new Dreiding();
	// The molecule is already aromatized above, so atom typing must not aromatize it again.
	dreiding.setAromatize(false);
	if (standardization == Standardization.PHARMACOPHORE) {
	    // The order matters: lone pair counts depend on atom types computed with explicit
	    // hydrogens, and the cleanup needs types that include the new lone pairs.
	    addHydrogens(tmpMolecule);
	    dreiding.calculateAtomTypes(tmpMolecule);
	    addLonePairs(tmpMolecule);
	    dreiding.calculateAtomTypes(tmpMolecule);
	    cleanupAddedAtoms(tmpMolecule);
	    dreiding.calculateAtomTypes(tmpMolecule);
	} else {
	    // Typing runs on a protonated clone, but tmpMolecule stays without explicit hydrogens, so
	    // type ids line up with the input atom indices.
	    Molecule protonatedMolecule = tmpMolecule.cloneMolecule();
	    protonatedMolecule.valenceCheck();
	    Hydrogenize.convertImplicitHToExplicit(protonatedMolecule);
	    dreiding.calculateAtomTypes(protonatedMolecule);
	}
	if (standardization == Standardization.USE_ORIGINAL) {
	    // Coordinates and type lookups use this clone, while the typing above was done on
	    // tmpMolecule; both have the same atom order as the input.
	    standardized = mol.cloneMolecule();
	} else {
	    standardized = tmpMolecule;
	}
	atomCount = standardized.getAtomCount();
	// The snapshot is taken after all atoms have been added, so coords has exactly atomCount rows.
	coords = MolGeom.getCoordniates(standardized);
    }

    AtomLabels getAtomLabels() {
	return labels;
    }

    /**
     * This function will remove the atoms from the molecule which are not
     * necessary in the calculation according to the standardization mode.
     * The index switch has to be taken into consideration the index remains
     * the same in the returned clone by the molecule.
     *@return a clone with the not necessary atoms removed
     */
    public Molecule getUsedForCalc() {
	Molecule sampleClone = standardized.cloneMolecule();
	// Removing from the highest index down keeps the indices of atoms not yet visited unchanged.
	for (int i = atomCount - 1; i >= 0; i--) {
	    if (!labels.isSet(i)) {
		sampleClone.removeAtom(i);
	    }
	}
	return sampleClone;
    }

    /**
     * The function returs the indices of the atoms that are used for alignment.
     * The order in the array is ascending. Only the atoms flagged in the atom
     * labels are returned.
     * @return the sorted list of the indices of the used atoms.
     */
    int[] getUsedIndices() {
	int[] indices = new int[labels.bits.cardinality()];
	// The loop stops once cardinality entries are filled, so i never runs past the last set bit.
	for (int iIndx = 0, i = 0; iIndx < indices.length; i++) {
	    if (labels.bits.get(i)) {
		indices[iIndx++] = i;
	    }
	}
	return indices;
    }

    /**
     * This is the index mapping between the used atoms and the rest of the atoms. It supposed
     * to make a 1-1 mapping between the used and original atoms.
     * @return a map where between the real atom indices and the index map. -1 means not used 
     * otherwise the indices are different but mapped to each other forid a correct used index 
     * array this function SHOULD be a 1-1 mapping between the 2 index sets
     */
    int[] getUsedIndexMap() {
	// Maps an atom index in standardized to its position among the used atoms. For example, bits
	// {0,2,3} give [0,-1,1,2].
	int[] rv = new int[atomCount];
	Arrays.fill(rv, -1);
	int[] usedIndices = getUsedIndices();
	for (int i = 0; i < usedIndices.length; i++) {
	    rv[usedIndices[i]] = i;
	}
	return rv;
    }

    private void addHydrogens(Molecule mol) {
	int atomCount = mol.getAtomCount();
	try {
	    // addHydrogens3D is expected to append the new hydrogens after the existing atoms; the
	    // loop below checks this, because the labels depend on that layout.
	    MolGeom.addHydrogens3D(mol);
	} catch (GradientOptimization.GradientOptimizationException e) {
	    throw new IllegalStateException(e);
	}
	for (int i = atomCount; i < mol.getAtomCount(); i++) {
	    if (mol.getAtom(i).getAtno() != 1) {
		throw new IllegalStateException("Hydrogen atom is expected in this position: " + i);

	    }
	}
    }

    private static void fixCarboxilateAromaticInput(Molecule mol) {
	int[][] ctab = mol.getCtab();
	RingDetector ringDetector = new RingDetectorImpl(mol);
	BondTable bt = mol.getBondTable();
	for (int i = 0; i < ctab.length; i++) {
	    // Only a carbon with exactly three neighbours is checked. Two terminal, non-ring oxygens
	    // joined by aromatic bonds are rewritten as one single and one double bond so that typing
	    // sees a plain carboxylate.
	    if (ctab[i].length == 3 && mol.getAtom(i).getAtno() == 6) {
		int o1 = -1, o2 = -1;
		//if this is a cabonyl carbon
		for (int j = 0; j < ctab[i].length; j++) {
		    int bi = bt.getBondIndex(i, ctab[i][j]);
		    MolBond mb = mol.getBond(bi);
		    //if this neighbour is a terminal oxigen with aromatic bond and not ring bond.
		    if (ctab[ctab[i][j]].length == 1 && mb.getType() == MolBond.AROMATIC && mol.getAtom(ctab[i][j]).getAtno() == 8 && !ringDetector.isRingBond(bi)) {
			//if this is a first oxigen
			if (o1 == -1) {
			    o1 = ctab[i][j];
			} else {
			    o2 = ctab[i][j];
			}
		    }
		    // The check runs inside the neighbour loop, so the bonds are rewritten as soon as the
		    // second oxygen is found; a third such oxygen would replace o2 and be rewritten again.
		    if (o1 != -1 && o2 != -1) {
			mol.getBond(bt.getBondIndex(i, o1)).setType(MolBond.SINGLE);
			mol.getBond(bt.getBondIndex(i, o2)).setType(MolBond.DOUBLE);
		    }

		}
	    }
	}
    }

    /**
     * This clone the molecule original input, that would be matched, before the 
     * processing step.
     * @return A clone of the cloneMolecule the standardization has been done on.
     */
    Molecule cloneOriginal() {
	return original.cloneMolecule();
    }

    /**
     * The fully standardized molecule that has to used as the super struct in the 
     * molecule alignment.
     * @return the internally used representative molecule itself, not a clone.
     */
    Molecule getStandardized() {
	return standardized;
    }

    /**
     * The function is similar to the getStandardized, with the difference 
     * that the returned molecule is constructed from the original input.
     * The coordinates of the original are substituted by the new ones 
     * from the standardized molecule. This molecule can be used in the displayer
     * on not an old one. The matching should be done with the other function 
     * getStandardized.
     * @return the standardized molecule as a result from the original molecule.
     */
    Molecule getStandardizedWithCoords() {
	// getStandardizedWithCoords copies by index from standardized into a clone of the original. It
	// assumes that standardized holds at least as many atoms as the original and that its first
	// atoms match the original atoms one to one.
	if (standardized.getAtomCount() != atomCount) {
	    throw new IllegalStateException("Atom count mismatch on the standardized input structure");
	}
	Molecule rv = cloneOriginal();
	for (int i = 0; i < rv.getAtomCount(); i++) {
	    MolAtom standardizedAtom = standardized.getAtom(i);
	    MolAtom rvAtom = rv.getAtom(i);
	    rvAtom.setXYZ(standardizedAtom.getX(),
		    standardizedAtom.getY(),
		    standardizedAtom.getZ());
	}
	return rv;
    }

    /**
     * A helper function that restores the coordinates of the standardized molecule
     * stored at construction time, after it has been moved.
     */
    void restoreCoordinates() {
	if (standardized.getAtomCount() != atomCount) {
	    throw new IllegalStateException("Atom count mismatch on the standardized input structure");
	}
	for (int i = 0; i < atomCount; i++) {
	    MolAtom standardizedAtom = standardized.getAtom(i);
	    double[] coord = coords[i];
	    standardizedAtom.setXYZ(coord[0], coord[1], coord[2]);
	}

    }

    /**
     * This function return the atom type keys corresponding to the current mode.
     * The atom type id should differentiate a lot of different atom types.
     * For example the pharmacophore representation handles atoms as more 
     * primitive types. The dreiding type id can be used for all of the elements
     */
    int[] getAtomTypeKeys() {
	if (standardized.getAtomCount() != atomCount) {
	    throw new IllegalStateException("Atom count mismatch on the standardized input structure");
	}
	if (standardization == Standardization.PHARMACOPHORE) {
	    return getPharmacophoreFlags();
	}
	return getDreidingTypeIds();

    }

    /**
     * The function returns the dreiding atom type ids in the aligned molecule, 
     * shifted by one. For the type id 61 the atomic number is added to make the
     * key element specific.
     * @return a list of dreiding atom type ids for the atoms of the structure
     */
    int[] getDreidingTypeIds() {
	if (standardized.getAtomCount() != atomCount) {
	    throw new IllegalStateException("Atom count mismatch on the standardized input structure");
	}
	final int[] rv = new int[atomCount];
	Arrays.fill(rv, -1);
	for (int i = 0; i < atomCount; i++) {
	    rv[i] = dreiding.getDreidingAtomTypeID(i);
	    // The key for type 61 becomes 122 + atno before the shift by one. For example, atno 26
	    // gives 148 + 1 = 149, which keeps different elements under this type apart.
	    if (rv[i] == 61) {
		rv[i] += standardized.getAtom(i).getAtno() + 61;
	    }
	    // After the shift by one, a type id of -1 becomes key 0.
	    rv[i]++;
	}
	return rv;
    }

    /**
     * Gives back the addable lone pairs on the Oxygen and Nitrogen atoms.
     * Missing lone pair atoms (130) are added to the molecule.
     */
    private MolAtom[] addLonePairAtoms(int atomIdx, Dreiding atomtype, Molecule mol) {
	// Lone pairs already bonded to the atom are reused first, and only the missing number is
	// created.
	int addableLonePairCount = atomtype.addableLonePairCountOnOxNi(atomIdx);
	if (addableLonePairCount == 0) {
	    return EMPTY;
	}
	MolAtom rv[] = new MolAtom[addableLonePairCount];
	int rvIdx = 0;

	for (int neighbourIdx : mol.getCtab()[atomIdx]) {
	    MolAtom ma = mol.getAtom(neighbourIdx);
	    if (ma.getAtno() == 130) {
		rv[rvIdx++] = ma;
		labels.bits.set(neighbourIdx, true);
	    }

	}
	for (int j = rvIdx; j < rv.length; j++) {
	    MolAtom ma = new MolAtom(130);
	    // The bit is set before mol.add, so getAtomCount() here is the index the new lone pair
	    // will receive.
	    labels.bits.set(mol.getAtomCount(), true);
	    rv[j] = ma;
	    mol.add(ma);
	    MolBond mb = new MolBond(mol.getAtom(atomIdx), ma);
	    mol.add(mb);
	}
	return rv;
    }

    /**
     * This function will go over all the added atoms beginning on the highest index size edge.
     * It decides which one of them has to be removed. It does not copy the content of the parameter 
     * mol.
     * @param mol
     */
    private void cleanupAddedAtoms(Molecule mol) {
	int i = mol.getAtomCount() - 1;
	int nativeCount = original.getAtomCount();
	// Only atoms appended after the input atoms are checked; going down from the top keeps lower
	// indices stable while atoms are removed.
	for (; i >= nativeCount; i--) {
	    //if the atom is not H not Lone pair remove it.
	    if (dreiding.getDreidingAtomTypeID(i) != 1 && mol.getAtom(i).getAtno() != 130) {
		mol.removeAtom(i);
		// the labels of the atoms above move down with them
		for (int j = i; j < mol.getAtomCount(); j++) {
		    labels.bits.set(j, labels.bits.get(j + 1));
		}
		labels.bits.clear(mol.getAtomCount());
	    }
	}
	//redo the the atom typing after the removal
	dreiding.calculateAtomTypes(mol);
	// Hydrogens are moved to H_LENGTH only after types are recomputed, because the check below
	// uses the refreshed type ids.
	placeHydrogens(mol);
	for (int j = 0; j < mol.getAtomCount(); j++) {
	    if (dreiding.getDreidingAtomTypeID(j) == 1) {
		labels.bits.set(j, true);
	    }
	}

    }

    private void addLonePairs(Molecule mol) {
	int[][] ctab = mol.getCtab();
	int atomCnt = mol.getAtomCount();
	// atomCnt is fixed before the loop, so lone pairs appended during the loop are not visited
	// themselves. ctab was read before any lone pair was added.
	for (int i = 0; i < atomCnt; i++) {
	    MolAtom[] lonePairAtoms = addLonePairAtoms(i, dreiding, mol);
	    if (lonePairAtoms.length > 0) {
		//  sp2 0 atoms
		if (lonePairAtoms.length == 2 && dreiding.getDreidingAtomTypeID(i) == 15) {
		    int aIdx = -1;
		    //get the atoms necessary for calcualting the lone pair coordinates
		    int carbonIdx = ctab[i][0];
		    if (ctab[carbonIdx].length != 3 && mol.getAtom(carbonIdx).getAtno() == 6) {
			throw new IllegalStateException("carbonyl carbons should have 3 neighboring bond.");
		    }
		    boolean definiteNeighbourFound = false;
		    // The first neighbour of the carbonyl carbon other than this oxygen serves as the
		    // reference for the lone pair plane.
		    for (int j = 0; j < ctab[carbonIdx].length && !definiteNeighbourFound; j++) {
			aIdx = ctab[carbonIdx][j];
			if (aIdx != i) {
			    definiteNeighbourFound = true;
			}
		    }
		    if (!definiteNeighbourFound) {
			throw new IllegalStateException("sp2 oxigen neighbour mismatch is this carbon monoxide?");
		    }
		    addCarboxylLonePairCrd(mol.getAtom(carbonIdx), mol.getAtom(i), mol.getAtom(aIdx), lonePairAtoms[0], lonePairAtoms[1]);
		}
		//OH oxygen
		if (lonePairAtoms.length == 2 && dreiding.getDreidingAtomTypeID(i) == 13) {
		    if (ctab[i].length != 2) {
			throw new IllegalStateException("OH Oxygen atoms should have two neighbours.");
		    }
		    addOHLonePairCrd(mol.getAtom(i), mol.getAtom(ctab[i][0]), mol.getAtom(ctab[i][1]), lonePairAtoms[0], lonePairAtoms[1]);
		}
		//ArNH ArSH is like a hetero atmos in any case both are 1 length lone paor
		if (lonePairAtoms.length == 1 && (dreiding.getDreidingAtomTypeID(i) == 14 || dreiding.getDreidingAtomTypeID(i) == 10)) {
		    if (ctab[i].length != 2) {
			throw new IllegalStateException("Heteroatoms (N,O) should have two neighbours in the ring.");
		    }
		    addArLonePairCrd(mol.getAtom(i), mol.getAtom(ctab[i][0]), mol.getAtom(ctab[i][1]), lonePairAtoms[0]);
		}
		//amine - atoms N sp3
		if (lonePairAtoms.length == 1 && dreiding.getDreidingAtomTypeID(i) == 9) {
		    if (ctab[i].length != 3) {
			throw new IllegalStateException("Amines should have 3 neighbours.");
		    }
		    addAmineLonePairCrd(mol.getAtom(i), mol.getAtom(ctab[i][0]), mol.getAtom(ctab[i][1]), mol.getAtom(ctab[i][2]), lonePairAtoms[0]);
		}
		//the N in >C=N
		if (lonePairAtoms.length == 1 && dreiding.getDreidingAtomTypeID(i) == 11) {
		    if (ctab[i].length != 2) {
			throw new IllegalStateException("The N in methylidene amin like substructures should have 2 neighbours.");
		    }
		    addMethilideneLonePairCrd(mol.getAtom(i), mol.getAtom(ctab[i][0]), mol.getAtom(ctab[i][1]), lonePairAtoms[0]);

		}
		if (lonePairAtoms.length == 1 && dreiding.getDreidingAtomTypeID(i) == 12) {
		    if (ctab[i].length != 1) {
			throw new IllegalStateException("The N in cyanide should have 1 neighbour.");
		    }
		    addCyanideLonePairCrd(mol.getAtom(i), mol.getAtom(ctab[i][0]), lonePairAtoms[0]);

		}

	    }

	}
    }

    private int[] getPharmacophoreFlags() {
	int[][] ctab = standardized.getCtab();
	int[] rv = new int[atomCount];
	for (int i = 0; i < rv.length; i++) {
	    rv[i] = 0;
	    // Bit layout: 1 hydrogen neighbour, 4 lone pair neighbour, 8 aromatic bond, 0x20 positive
	    // charge, 0x40 negative charge, 0x80 type 58, 0x100 the atom itself has type 1.
	    for (int j = 0; j < ctab[i].length; j++) {
		//flags coming from the neighbours: hydrogen, lone pair, aromatic bond
		if (dreiding.getDreidingAtomTypeID(ctab[i][j]) == 1) {
		    rv[i] |= 1;
		}
		if (standardized.getAtom(ctab[i][j]).getAtno() == 130) {
		    rv[i] |= 4;
		}
		if (standardized.getBond(standardized.getBondTable().getBondIndex(i, ctab[i][j])).getType() == MolBond.AROMATIC) {
		    rv[i] |= 8;
		}
	    }
	    int dreidingType = dreiding.getDreidingAtomTypeID(i);
	    if (standardized.getAtom(i).getCharge() > 0) {
		rv[i] |= 0x20;
	    }
	    if (standardized.getAtom(i).getCharge() < 0) {
		rv[i] |= 0x40;
	    }

	    if (dreidingType == 1) {
		rv[i] |= 0x100;
	    }
	    if (dreidingType == 58) {
		rv[i] |= 0x80;
	    }
	    // An atom with no flag gets 16, so no atom ends up with key 0.
	    if (rv[i] == 0) {
		rv[i] = 16;
	    }
	}
	return rv;

    }

    private void placeHydrogens(Molecule mol) {
	int[][] ctab = mol.getCtab();
	double v1[] = new double[3],
		v2[] = new double[3];
	for (int i = 0; i < mol.getAtomCount(); i++) {
	    if (dreiding.getDreidingAtomTypeID(i) == 1) {
		MolAtom ma = mol.getAtom(i);
		v1[0] = ma.getX();
		v1[1] = ma.getY();
		v1[2] = ma.getZ();
		if (ctab[i].length > 0) {
		    MolAtom ma2 = mol.getAtom(ctab[i][0]);
		    v2[0] = ma2.getX();
		    v2[1] = ma2.getY();
		    v2[2] = ma2.getZ();
		    MolGeom.minusVec(v1, v2, v1);
		    // Rescales the bond vector to H_LENGTH. A hydrogen placed exactly on its neighbour
		    // gives a zero length and NaN coordinates.
		    MolGeom.mul(v1, H_LENGTH / MolGeom.getLength(v1));
		    MolGeom.plusVec(v2, v1, v1);
		    ma.setXYZ(v1[0], v1[1], v1[2]);

		}

	    }

	}
    }

    private static double[] getAtomCoords(MolAtom ma) {
	double[] rv = new double[3];
	rv[0] = ma.getX();
	rv[1] = ma.getY();
	rv[2] = ma.getZ();
	return rv;

    }

    private static void putAtomCoords(double[] coords, MolAtom ma) {
	ma.setXYZ(coords[0], coords[1], coords[2]);
    }

    private static void addCyanideLonePairCrd(MolAtom ma, MolAtom ma1, MolAtom ma2) {
	//helper vectors
	double[] v1 = getAtomCoords(ma);
	double[] v2 = getAtomCoords(ma1);
	double[] v3 = new double[3];
	MolGeom.minusVec(v2, v1, v3);
	V.normalize(v3);
	// The lone pair is placed along the bond line, on the side of the atom away from its single
	// neighbour.
	MolGeom.mul(v3, -LP_LENGTH);
	MolGeom.plusVec(v1, v3, v3);
	putAtomCoords(v3, ma2);
    }

    private static void addMethilideneLonePairCrd(MolAtom ma, MolAtom ma1, MolAtom ma2, MolAtom ma3) {
	//helper vectors
	double[] v1 = getAtomCoords(ma);
	double[] v2 = getAtomCoords(ma1);
	double[] v2b = getAtomCoords(ma2);
	double[] v3 = new double[3];
	double[] v4 = new double[3];
	double[] v5 = new double[3];
	MolGeom.minusVec(v2, v1, v3);
	MolGeom.minusVec(v2b, v1, v4);
	V.normalize(v3);
	V.normalize(v4);
	MolGeom.plusVec(v3, v4, v5);
	V.normalize(v5);
	// The lone pair points opposite to the sum of the two unit bond vectors, that is, along the
	// outside bisector.
	MolGeom.mul(v5, -LP_LENGTH);
	MolGeom.plusVec(v1, v5, v5);
	putAtomCoords(v5, ma3);
    }

    private static void addAmineLonePairCrd(MolAtom ma, MolAtom ma1, MolAtom ma2, MolAtom ma3, MolAtom ma4) {
	//helper vectors
	double[] v1 = getAtomCoords(ma);
	double[] v2 = getAtomCoords(ma1);
	double[] v2b = getAtomCoords(ma2);
	double[] v2c = getAtomCoords(ma3);
	double[] v3 = new double[3];
	double[] v4 = new double[3];
	double[] v5 = new double[3];
	double[] v6 = new double[3];
	MolGeom.minusVec(v2, v1, v3);
	MolGeom.minusVec(v2b, v1, v4);
	MolGeom.minusVec(v2c, v1, v5);
	V.normalize(v3);
	V.normalize(v4);
	V.normalize(v5);
	MolGeom.plusVec(v3, v4, v6);
	MolGeom.plusVec(v5, v6, v6);
	V.normalize(v6);
	MolGeom.mul(v6, -LP_LENGTH);
	MolGeom.plusVec(v1, v6, v6);
	putAtomCoords(v6, ma4);
    }

    private static void addArLonePairCrd(MolAtom ma, MolAtom ma1, MolAtom ma2, MolAtom ma3) {
	double[] v1 = getAtomCoords(ma2);
	double[] v2 = getAtomCoords(ma);
	double[] v2b = getAtomCoords(ma1);
	double[] v3 = new double[3];
	double[] v4 = new double[3];
	double[] v5 = new double[3];
	MolGeom.minusVec(v2b, v2, v3);
	MolGeom.minusVec(v1, v2, v4);
	V.normalize(v3);
	V.normalize(v4);
	MolGeom.plusVec(v3, v4, v5);
	V.normalize(v5);
	MolGeom.mul(v5, -LP_LENGTH);
	MolGeom.plusVec(v2, v5, v5);
	putAtomCoords(v5, ma3);

    }

    private static void addOHLonePairCrd(MolAtom ma, MolAtom o1, MolAtom ma2, MolAtom lp1, MolAtom lp2) {
	double[] v1 = getAtomCoords(ma2);
	double[] v2 = getAtomCoords(ma);
	double[] v2b = getAtomCoords(o1);

	double[] v3 = new double[3];
	double[] v4 = new double[3];
	double[] v5 = new double[3];
	double[] v3n = new double[3];
	double[] lp1Cord = new double[3];
	double[] lp2cord = new double[3];
	MolGeom.minusVec(v2b, v2, v3);
	MolGeom.minusVec(v1, v2, v4);
	MolGeom.getVector3D(v3, v4, v5);
	V.normalize(v3);
	V.normalize(v4);

	// The two lone pairs lie 30 degrees out of the C-O-C plane on each side: sin(30°) of LP_LENGTH
	// goes along the outside bisector and cos(30°) along the plane normal v5.
	MolGeom.plusVec(v3, v4, v3n);
	MolGeom.mul(v3n, -1);

	V.normalize(v3n);
	V.normalize(v5);

	MolGeom.mul(v3n, Math.sin(Math.PI / 6) * LP_LENGTH);

	MolGeom.mul(v5, Math.cos(Math.PI / 6) * LP_LENGTH);
	MolGeom.plusVec(v3n, v5, lp1Cord);
	MolGeom.plusVec(v2, lp1Cord, lp1Cord);

	putAtomCoords(lp1Cord, lp1);
	MolGeom.mul(v5, -1);

	MolGeom.plusVec(v3n, v5, lp2cord);
	MolGeom.plusVec(v2, lp2cord, lp2cord);

	putAtomCoords(lp2cord, lp2);

    }

    private static void addCarboxylLonePairCrd(MolAtom ma, MolAtom ma1, MolAtom ma2, MolAtom lp1, MolAtom lp2) {
	double[] v1 = getAtomCoords(ma);
	double[] v2 = getAtomCoords(ma1);
	double[] v2b = null;
	// When the oxygen is its own reference neighbour, an offset point stands in for the third atom
	// so the cross products do not collapse.
	if (ma2 != ma1) {
	    v2b = getAtomCoords(ma2);
	} else {
	    v2b = MolGeom.arrayCopy(v1);
	    v2b[0] += 5;
	    v2b[0] += 5;
	    v2b[0] += 5;
	}
	double[] v3 = new double[3];
	double[] v4 = new double[3];
	double[] v5 = new double[3];
	double[] v6 = new double[3];
	double[] lp1Cord = new double[3];
	double[] lp2cord = new double[3];
	MolGeom.minusVec(v2b, v2, v3);
	MolGeom.minusVec(v1, v2, v4);
	V.normalize(v3);
	V.normalize(v4);
	MolGeom.getVector3D(v3, v4, v5);

	MolGeom.minusVec(v1, v2, v4);
	// v6 is perpendicular to the C=O bond and lies in the plane of the carbon substituents; the
	// two lone pairs go on either side at 30 degrees from the reversed bond direction.
	MolGeom.getVector3D(v5, v4, v6);

	V.normalize(v6);

	MolGeom.mul(v4, -1);
	V.normalize(v4);

	MolGeom.mul(v4, Math.sin(Math.PI / 6) * LP_LENGTH);

	MolGeom.mul(v6, Math.cos(Math.PI / 6) * LP_LENGTH);
	MolGeom.plusVec(v4, v6, lp1Cord);
	MolGeom.plusVec(v2, lp1Cord, lp1Cord);

	putAtomCoords(lp1Cord, lp1);
	MolGeom.mul(v6, -1);

	MolGeom.plusVec(v4, v6, lp2cord);
	MolGeom.plusVec(v2, lp2cord, lp2cord);

	putAtomCoords(lp2cord, lp2);

    }
}
