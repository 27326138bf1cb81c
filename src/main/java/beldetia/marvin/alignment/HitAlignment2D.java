package beldetia.marvin.alignment;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * This class align two compound each of which in 2D. It guarantees, that coordinates changes
 * always only in their X and Y coordinate. 
 *
 */
public class HitAlignment2D {

  private double rotationAngle;
  private final AlignRigidEasy aligner;
  /**
   * Squared-length threshold below which two atoms count as the same point.
   */
  private static final double NULL_VEC_SIZE = 1e-06;
  private static final double Z_COORDINATE_LIMIT = 0.0001;
  /**
   * Atom triples whose bond directions are within 10 degrees of collinear are rejected.
   */
  private static final double COS_ANGLE_LIMIT = Math.cos(Math.PI / 18);
  private boolean flipped;
  private boolean aligned = false;

  /**
   * This constructor is for align two 2D molecule. A third "coplanar atom" will be only selected
   * for the second molecule that to rotate around it and flip it into the same side of the plane
   */
  public HitAlignment2D(final Molecule mol1) {
    check2D(mol1);
    aligner = new AlignRigidEasy();
    aligner.setReference(mol1);
  }

  public void setMoleculeToRotate(final Molecule mol2) {
    check2D(mol2);
    aligner.setRotatable(mol2);
    aligned = false;
  }

  public void align(final int[][] mapping12) throws AlignmentException {
    // A reference triangle is taken before the rotation so that its orientation can be compared
    // with the same atoms afterwards.
    Norm normOfH2 = normalOfMolecule(aligner.getRotatedCoordinates());
    aligner.align(mapping12);
    checkZExpansion(aligner.getRotatedCoordinates());
    // For a unit quaternion w = cos(angle/2); for example w = 0.5 gives an angle of 2π/3.
    rotationAngle = 2 * Math.acos(aligner.getQuaternion()[0]);
    if (normOfH2 == null) {
      flipped = false;
    } else {
      Norm normOfH3 = normalOfAtoms(aligner.getRotatedCoordinates(), normOfH2.atom1Index, normOfH2.atom2Index, normOfH2.atom3Index);
      if (normOfH3 == null) {
        // The same atoms gave a valid triangle before the rotation, and a rigid rotation keeps
        // lengths and angles, so a failure here means the coordinates are inconsistent.
        throw new IllegalStateException("coordinates are messed up");
      }
      // The z component of the normal changes sign exactly when the plane has been turned over,
      // that is, mirrored by a rotation through 3D.
      flipped = normOfH2.zComponent * normOfH3.zComponent < 0;
    }

    aligned = true;
  }

  boolean isFlipRequired() {
    checkAligned();
    return flipped;
  }

  private void checkAligned() {
    if (!aligned) {
      throw new IllegalStateException("Incorrect usage: use align method first");
    }
  }

  /**
   * Get rotated fragment molecule after the hit has been flipped. By flipping the stereo bonds
   * are also flipped.
   *
   * @deprecated Name has been changed since this method also changes bond stereo flags. Use getRotatedMoleculeAndFlipBonds instead.
   */
  @Deprecated
  public Molecule getRotatedMolecule() {
    return getRotatedMoleculeAndFlipBonds();
  }

  /**
   * Returns the rotated molecule and flips the bond according.
   *
   * @return molecule with the flipped bond flags.
   */
  public Molecule getRotatedMoleculeAndFlipBonds() {
    checkAligned();
    Molecule rotated = aligner.getRotatedMolecule();
    if (flipped) {
      for (MolBond bond : rotated.getBondArray()) {
        flipWedge(bond);
      }
    }
    return rotated;
  }

  private static void checkZExpansion(double[][] coords) throws AlignmentException {
    for (double[] coord : coords) {
      // A correct 2D mapping rotates only about z; any z offset means the molecule was turned over
      // out of the plane.
      if (Math.abs(coord[2]) > Z_COORDINATE_LIMIT) {
        throw new AlignmentException("2D molecule has been rotated into the 3D space. Atom/atom mapping error!");
      }
    }
  }

  // swaps wedge up and wedge down within the stereo flag mask
  private static void flipWedge(MolBond bond) {

    // Only the stereo bits are changed; the other flag bits are kept.
    if ((bond.getFlags() & MolBond.STEREO1_MASK) == MolBond.STEREO1_UP) {
      bond.setFlags(MolBond.STEREO1_DOWN, MolBond.STEREO1_MASK);
    } else if ((bond.getFlags() & MolBond.STEREO1_MASK) == MolBond.STEREO1_DOWN) {
      bond.setFlags(MolBond.STEREO1_UP, MolBond.STEREO1_MASK);
    }
  }

  public double rmsd() {
    checkAligned();
    return aligner.rmsd();
  }

  public double getRotationAngle() {
    checkAligned();
    return rotationAngle;
  }

  private static Norm normalOfMolecule(double[][] coords) {
    if (coords.length < 3) {
      return null;
    }

    final int size = coords.length - 1;
    // The first, middle and last atoms are tried first; for 5 atoms these are indices 0, 2 and 4.
    // Only if they are unusable are all triples searched.
    Norm norm = normalOfAtoms(coords, 0, (int) (size / 2.0), size);

    if (norm != null) {
      return norm;
    }

    for (int i=0; i<coords.length; i++) {
      for (int j=i+1; j<coords.length; j++) {
        for (int k=j+1; k<coords.length; k++) {
          norm = normalOfAtoms(coords, i, j, k); 
          if (norm != null) {
            return norm;
          }
        }
      }
    }
    return null;
  }

  /**
   * Despite the name, this returns the unit direction from t to s in the XY plane, or null when
   * the two points coincide.
   */
  private static double[] normalVectorFor(double[] s, double[] t) {
    double[] v = new double[2];
    v[0] = s[0] - t[0];
    v[1] = s[1] - t[1];
    double a = v[0] * v[0] + v[1] * v[1];
    if (a < NULL_VEC_SIZE) {
      return null;
    }
    double x = 1 / Math.sqrt(a);
    v[0] *= x;
    v[1] *= x;
    return v;
  }

  private static Norm normalOfAtoms(final double[][] coords, int i, int j, int k) {
    double[] vec1 = normalVectorFor(coords[i], coords[j]);
    if (vec1 == null) {
      return null;
    }
    double[] vec2 = normalVectorFor(coords[k], coords[j]);
    if (vec2 == null) {
      return null;
    }
    double cosa = vec1[0] * vec2[0] + vec1[1] * vec2[1];
    if (Math.abs(cosa) >= COS_ANGLE_LIMIT) {
      return null;
    }
    return new Norm(normalZ(vec1, vec2), i, j, k);
  }

  private static class Norm {

    final private int atom1Index;
    final private int atom2Index;
    final private int atom3Index;

    public Norm(double z, int a1, int a2, int a3) {
      atom1Index = a1;
      atom2Index = a2;
      atom3Index = a3;
      zComponent = z;
    }
    double zComponent;
  }

  private static double normalZ(double[] vh, double[] vr) {
    // This is the z component of the 2D cross product; its sign gives the turning direction of the
    // triangle.
    return vh[0] * vr[1] - vh[1] * vr[0];
  }

  private static void check2D(Molecule mol1) {
    if (mol1.getDim() != 2) {
      throw new IllegalArgumentException("Molecule has to be in 2D.");
    }
    for (int i = 0; i < mol1.getAtomCount(); ++i) {
      if (Math.abs(mol1.getAtom(i).getZ()) > Z_COORDINATE_LIMIT) {
        throw new IllegalStateException("2D molecule extends to Z direction");
      }
    }
  }
}
