package beldetia.marvin.alignment.hit;

import beldetia.calculations.clean.Cleaner;
import beldetia.core.util.BondTable;
import beldetia.marvin.alignment.AlignRigidEasy;
import beldetia.marvin.alignment.AlignmentException;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.List;

/**
 * Aligns a 3D query to a compound of a data set even if the hit molecule occupies
 * only a fragment of the target.
 *
 * Usage:<br><br>
 * <pre>
 * <code>
 * //
 * // The 3D query molecule or the result of a 2D/3D hit
 * // The coordinates of the query molecule never change
 * //
 * 
 * Molecule query;
 * 
 * //
 * // Query is a molecule from the upper layer application
 * //
 * 
 * HitAlignment aligner = new HitAlignment(query);
 * //
 * // Do something to the query in between to its coordinates
 * //
 * //
 * // Suppose the hit entry is not a single molecule but an all-member-fragment
 * // molecule. The word hit refers to the fact that some subset of the atoms
 * // of the fragments of this target moelcule may or will have match to the 
 * // whole query but hit molecule fragments and query fragments are ignorant
 * // in terms of matching. 
 * // For the sake of simplicity let's assume that there is only one hit fragment,
 * // and there is a CsvResultSetIndexer indexer the hit map is contained by
 * //
 * Molecule target = indexer.getMolecule(0);
 * int[] map = indexer.getUserDefinedMap(0);
 * aligner.align(map, target);
 *
 * //
 * // Do something with the useful parts of the target
 * //
 * </code>
 * </pre>
 */
public final class HitAlignment {
    /**
     * Threshold on the squared length of a 2D vector, so the length itself is about 1e-3.
     */
    private static final double NULL_VEC_SIZE = 1e-6;
    
    /**
     * The allowed deviation of the Z coordinates if the target molecule is 2D
     */
    private static final double Z_COORDINATE_LIMIT = 0.0001;
    private static final double ANGLE_LIMIT_DEG = 10.0;
    
    /**
     * when the
     * 
     * <code>aq<sub>1</sub> &#183; aq<sub>2</sub> /  |aq<sub>1</sub>| |aq<sub>2</sub>| > c</code>
     * 
     * condition
     * fulfills the vectors considered to be parallel
     */
    private static final double COS_ANGLE_LIMIT = Math.cos(Math.toRadians(ANGLE_LIMIT_DEG));
    private final AlignRigidEasy aligner;
    private final List<Fragment> fragments;
    private final int queryDim;
    private int targetDim;
    private final int queryAtomCount;
           
    /**
     * The query's dimension is fixed here; a query with no coordinates gets 2D coordinates
     * generated, changing the query itself.
     */
    public HitAlignment(Molecule query) {
        if(query instanceof RgMolecule) {
            throw new IllegalArgumentException("Currently RgMolecule are not supported");
        }
        
        queryDim= getDim(query);
        queryAtomCount =query.getAtomCount();
        fragments = Fragment.findFrags(query);
        aligner = new AlignRigidEasy();
    }
    
    
    /**
     * Returns the normalized 2D vector pointing from ao to a (the Z coordinates are ignored)
     * @param ao origin
     * @param a a vertex on the vector
     * @return the normalized 2D vector, or <code>null</code> if its length is too small
     */
    private static double[] normalVectorFor(double[] ao, double[] a) {
        // Only x and y are used, since the normal is needed only for 2D targets.
        double[] aq = new double[] { a[0] - ao[0], a[1] - ao[1] };
        double lengthSq = aq[0]*aq[0] + aq[1]*aq[1];
        if(lengthSq < NULL_VEC_SIZE) {
            return null;
        }
        double x = 1.0 / Math.sqrt(lengthSq);
        aq[0] *= x;
        aq[1] *= x;
        return aq;
    }
    
    /**
     * Returns the z coordinate of the vector product of two 2D vectors
     * @param aq1 a column vector
     * @param aq2 a column vector
     * @return the z coordinate of the vector product
     */
    private static double normalZ(double[] aq1, double[] aq2) {
        return aq1[0]*aq2[1] - aq1[1]*aq2[0];
    }
    
    /**
     * Returns the Z coordinate of the normal of the vectors pointing from a1 to ao and from a1 to a2,
     * if these vectors are not (nearly) parallel according to {@linkplain #COS_ANGLE_LIMIT}
     * 
     * @param atoms the coordinates
     * @param ao first atom
     * @param a1 middle atom, the origin of the vectors
     * @param a2 third atom
     * @return the normal with the atom indexes, or <code>null</code> if the three positions are
     * (nearly) linear or coincide
     */
    private static Norm normalOfAtoms(double[][] atoms, int ao, int a1, int a2) {
        double[] aq1 = normalVectorFor(atoms[a1], atoms[ao]);
        if(aq1 == null) {
            return null;
        }
        double[] aq2 = normalVectorFor(atoms[a1], atoms[a2]);
        if(aq2 == null) {
            return null;
        }
        double cosAngle = aq1[0]*aq2[0] + aq1[1]*aq2[1];
        // Both vectors are unit length, so the dot product is the cosine; near-collinear triples
        // give an unreliable normal sign and are skipped.
        if(Math.abs(cosAngle) < COS_ANGLE_LIMIT) {
            return new Norm(normalZ(aq1, aq2), ao, a1, a2);
        }
        return null;
    }   
    
    /**
     * Remembers the z of the normal and the three local atom indexes, so the same triple can be
     * measured again after rotation.
     */
    private static class Norm {
        double z;
        private final int ao;
        private final int a1;
        private final int a2;
        
        
        public Norm(double z, int ao, int a1, int a2) {
            this.ao = ao;
            this.a1 = a1;
            this.a2 = a2;
            this.z = z;
        }
    }
        
    /**
     * Tries the first, middle and last atoms first, then every triple in order, so the search is
     * cubic in atom count only when the cheap guess fails. Fewer than three atoms or all collinear
     * gives null.
     */
    private static Norm normalOfMolecule(double[][] atoms) {
        if(atoms.length < 3) {
            return null;
        }
        int last = atoms.length - 1;
        Norm norm = normalOfAtoms(atoms, 0, (int)(last / 2.0), last);
        if(norm != null) {
            return norm;
        }
        for (int i = 0; i < atoms.length; i++) {
            for (int j = i+1; j < atoms.length; j++) {
                for (int j2 = j+1; j2 < atoms.length; j2++) {
                    Norm norm2 = normalOfAtoms(atoms, i, j, j2);
                    if(norm2 != null) {
                        return norm2;
                    }
                }
                
            }
            
        }
        return null;
    }
    
    /**
     * Swaps the wedge up and wedge down flags of the bond.
     */
    private static void flipWedge(MolBond bond) {
        if((bond.getFlags() & MolBond.STEREO1_MASK) == MolBond.STEREO1_UP) {
            bond.setFlags(MolBond.STEREO1_DOWN, MolBond.STEREO1_MASK);
        } else if((bond.getFlags() & MolBond.STEREO1_MASK) == MolBond.STEREO1_DOWN) {
            bond.setFlags(MolBond.STEREO1_UP, MolBond.STEREO1_MASK);
        }
    }
    
    /**
     * Order matters: the target normal must be taken from coordinates before alignment, and
     * compared with the same atom triple after the rotated coordinates are written back.
     */
    private double alignPair(FragmentPair pair, int[] map, Molecule aligned) {
        Fragment q = pair.getQuery();
        Fragment t = pair.getTarget();
        aligner.setReference(q.getCoords());
        double[][] td = t.getCoords();
        aligner.setRotatable(td);
        Norm normBefore = null;
        //
        // Since AlignRigidEasy changes the 2D molecule into a planar 3D but we need
        // accuracy for stereo and other 2D features it is vital that the original
        // alignment by doing simple after alignment we straighten the order of the
        // up and down stereo bond of the target flipping their orientation
        // 
        if(targetDim == 2) {
            normBefore = normalOfMolecule(td);
        }
        // Only atom pairs inside this fragment pair drive the superposition.
        aligner.align(pair.toLocalIndexPairs(map));
        double[][] td2 = aligner.getRotatedCoordinates();
        t.updateCoords(td2);
        if(targetDim == 2) {
            for (double[] point : td2) {
                // A 2D target must stay in the plane; leaving it means the pairing forced a
                // rotation out of the plane.
                if(Math.abs(point[2]) > Z_COORDINATE_LIMIT) {
                    throw new IllegalStateException("2D molecule has been rotated into the 3D space. Atom/atom mapping error!");
                }
            }
            if(normBefore != null) {
                Norm normAfter = normalOfAtoms(td2, normBefore.ao, normBefore.a1, normBefore.a2);
                if(normAfter == null) {
                    throw new IllegalStateException("coordinates are messed up");
                }
                // Opposite signs of the normal z mean the plane was flipped over, which would
                // invert the meaning of the wedge bonds.
                boolean breaks2DPlane = normBefore.z * normAfter.z < 0;
                if(breaks2DPlane) {
                    BondTable bondTable = aligned.getBondTable();
                    // Each atom pair inside the target fragment is checked once, so each bond is
                    // flipped exactly once.
                    for (int i = 0; i < t.getAtomCount() - 1; i++) {
                        for (int j = i + 1; j < t.getAtomCount(); j++) {
                            int connect = bondTable.getBondIndex(t.get(i).getIndexInWhole(), t.get(j).getIndexInWhole());
                            if(connect != -1) {
                                flipWedge(aligned.getBond(connect));
                            }
                        }
                    }
                }
            }
        }
        return aligner.rmsd();
    }
    
    private static int getDim(Molecule mol) {
        // A molecule with no coordinates gets 2D coordinates, so it is reported as 2D.
        if(mol.getDim() == 0) {
            Cleaner.clean(mol, 2, null);
        }
        int dim = mol.getDim();
        if(dim == 2) {
            for (int i = 0; i < mol.getAtomCount(); i++) {
                if(Math.abs(mol.getAtom(i).getZ()) > Z_COORDINATE_LIMIT) {
                    throw new IllegalArgumentException("2D molecule extends to Z direction");
                }
            }
        }
        if(dim == 2 || dim == 3) {
            return dim;
        }
        throw new IllegalArgumentException("Unknown dimension found for query molecule: " + dim);
    }
    
    /**
     * True when at least one mapped query atom of fragment1 lands on an atom of fragment2.
     */
    private static boolean isMatching(Fragment fragment1, Fragment fragment2, int[] map) {
        for (int i = 0; i < map.length; i++) {
            int q = fragment1.getLocalIndex(i);
            int t = fragment2.getLocalIndex(map[i]);
            if(q != -1 && t != -1) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * For each target fragment, the largest matching query fragment is kept. A query fragment
     * matching two target fragments is rejected via the bit set.
     */
    private Collection<FragmentPair> matchFragments(List<Fragment> otherFragments, int[] map) {
        BitSet bitSet = new BitSet();
        Collection<FragmentPair> fragmentPairs = new ArrayList<FragmentPair>(fragments.size());
        for (Fragment fragment2 : otherFragments) {
            FragmentPair maxPair = null;
            for (int j = 0; j < fragments.size(); j++) {
                Fragment fragment1 = fragments.get(j);
                if(isMatching(fragment1, fragment2, map)) {
                    if(bitSet.get(j)) {
                        throw new InconsistentMapException(
                                "A sinlge query fragment has match to multiple target fragments. " +
                                "This may due to an inconsistent atom mapping or inconsistent usage."
                        );
                    }
                    bitSet.set(j, true);
                    if(maxPair == null || maxPair.getQuery().getAtomCount() < fragment1.getAtomCount()) {
                        maxPair = new FragmentPair(fragment1, fragment2);
                    }
                }
            }
            if(maxPair != null) {
                fragmentPairs.add(maxPair);
            }
        }
        return fragmentPairs;
    }
    
    /**
     * Does the work. Run this method if the sub-structure matching is over between this and the supplied target molecule
     * @param map the structure related hit map which expresses what part of the query is matching to what part of the
     * target.
     * @param aligned the target molecule which has match to the query; its coordinates are changed. If it has no
     * coordinates, 2D coordinates are generated.
     * @return the sum of the rmsd-s of maximum common parts
     * @throws AlignmentException if a 2D target is aligned to a 3D query
     * @throws InconsistentMapException if the hit map is inconsistent with the query or the target
     */
    public double align(int[] map, Molecule aligned) throws AlignmentException, InconsistentMapException {
        // Must run first: it may generate coordinates, and alignPair reads targetDim.
        targetDim = getDim(aligned);
        if(queryDim == 3 && targetDim == 2) {
            throw new AlignmentException(
                    "Cannot align 2D target to a 3D query. " +
                    "Generate 3D coordinates for the target molecules and rerun the search " +
                    "with the same 3d query"
            );
        }
        if(map.length != queryAtomCount) {
            throw new InconsistentMapException(
                    "Hit map length mismatch. Hit map length: " + map.length + " query atom count: " + queryAtomCount
            );
        }
        int atomCount = aligned.getAtomCount();
        for (int i = 0; i < map.length; i++) {
            // -1 means unmapped; anything below it or beyond the target's atoms is rejected before
            // any lookup.
            if(map[i] < -1 || map[i] >= atomCount) {
                throw new InconsistentMapException(
                        "Illegal index value is found in the hit map for the target at position: " +
                        i + " value = " + map[i]
                );
            }
        }
        List<Fragment> otherFragments = Fragment.findFrags(aligned);
        Collection<FragmentPair> fragmentPairs = matchFragments(otherFragments, map);
        double r = 0;
        // Returns 0 when no fragments match.
        for (FragmentPair fragmentPair : fragmentPairs) {
            r += alignPair(fragmentPair, map, aligned);
        }
        // Runs after all pairs are aligned, rearranging the target's components.
        CleanUtil.arrangeComponents(aligned, true, true);
        return r;
    }
}
