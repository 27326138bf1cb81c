/*
 * Distance constraint between two atoms of one molecule, identified by atom IDs. Nodes are bound
 * later through tryToMap and cleared by reset. When the ring flag is set, energy and derivative
 * are zero. getMSDComponent gives the squared deviation from the potential's target distance.
 */
package beldetia.marvin.alignment;

/**
 * Class for constraining some points (specified by their ID) of a given molecule to a given
 * distance specified during low level potential construction
 *
 *
 */
class IntraMolDistanceConstraint extends MolecularConstraint {

  private final int p1Id;
  private final int p2Id;
  boolean disabled = false;

  public IntraMolDistanceConstraint(int p1Id, int p2Id, PotentialFunction type) {
    // Both endpoints start unbound and are filled by tryToMap.
    super(null, null, type);
    this.p1Id = p1Id;
    this.p2Id = p2Id;
  }

  public int getP1ID() {
    return p1Id;
  }

  public int getP2ID() {
    return p2Id;
  }

  @Override
  public String toString() {
    return super.toString() + " Tolerance: " + getTolerance() + " Disabled:" + disabled;
  }

  public double getMSDComponent() {
    // Potentials other than quadratic and internal bowl leave the target at 0, so the error is the
    // raw distance; a quadratic R0 of 1.5 with a distance of 1.8 gives 0.09.
    double targetDist = 0;
    if (potential instanceof QuadraticPotential) {
      targetDist = ((QuadraticPotential) potential).getR0();
    }
    if (potential instanceof InternalBowlPotential) {
      targetDist = ((InternalBowlPotential) potential).getDist0();
    }
    updateDistance();
    double err = this.dist - targetDist;
    return err * err;
  }

  public boolean couldFind(int a, int b) {
    // Matches the pair in either order.
    return (a == p1Id && b == p2Id || b == p1Id && a == p2Id);
  }

  public boolean tryToMap(ShapeElementNode n, int atomId) throws AlignmentException {
    // An ID equal to both endpoints binds only node1; an ID matching neither returns false.
    // Binding fails when the other endpoint is already bound to a node of a different molecule.
    if (atomId == p1Id) {
      this.node1 = n;
      if (node2 != null && node2.getMolID() != this.node1.getMolID()) {
        throw new AlignmentException("MolId of the two endponints of the intermolecular distace must be equal");
      }
      return true;
    } else if (atomId == p2Id) {
      this.node2 = n;
      if (node1 != null && node2.getMolID() != this.node1.getMolID()) {
        throw new AlignmentException("MolId of the two endponints of the intermolecular distace must be equal");
      }
      return true;
    }
    return false;
  }

  public double getTolerance() {
    return potential.getTolerance();
  }

  @Override
  public double getEnergy() {
    if (disabled) {
      return 0;
    }
    return super.getEnergy();
  }

  @Override
  public double derivateDividedByDist() {
    if (disabled) {
      return 0;
    }
    return super.derivateDividedByDist();
  }

  public void setDisabledByRing(boolean disabled) {
    this.disabled = disabled;
  }

  public boolean isDisabledByRing() {
    return disabled;
  }

  public void reset() {
    node1 = null;
    node2 = null;
    update();
  }
}
