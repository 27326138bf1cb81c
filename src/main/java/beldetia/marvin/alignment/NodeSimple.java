/*
 * Represents a plain point node with no gaussian shape: an atom index, a molecule ID, a type and
 * coordinates. Identity is the pair of molecule ID and node index. It always stands for exactly
 * one atom, so sharing a member means being equal.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;

import java.util.BitSet;

class NodeSimple implements Node, VanDerWaalsInterface {

    private final double[] crd;
    private int molId;
    private final int nodeSeq;
    private int type;
    private final int originalAtomType;
    private double vanDerWaalsRadius;
    private boolean centeringMembers = false;

    public NodeSimple(int molId, int id, double[] crd, int type, int originalAtomType) {
        // Keeps the caller's array, so outside changes to that array move this node.
        this.crd = crd;
        this.molId = molId;
        this.nodeSeq = id;
        this.type = type;
        this.originalAtomType = originalAtomType;
    }

    @Override
    public double[] getCrd() {
        return crd;
    }

    @Override
    public String toString() {
        return "molID: " + molId + " nodeSeq: " + nodeSeq;
    }

    @Override
    public double getDistSQ(Node node) {
        // Works with any Node through getCrd, so distances to gaussians are computed the same way.
        return MolGeom.getDistSq(crd, node.getCrd());
    }

    @Override
    public int getMolID() {
        return molId;
    }

    @Override
    public boolean equals(Node node) {
        if (node instanceof NodeSimple) {
            // Only NodeSimple instances match. Since molId can change through setMolID, equality
            // can change too.
            return ((NodeSimple) node).nodeSeq == nodeSeq
                    && molId == node.getMolID();
        }
        return false;
    }

    @Override
    public boolean isRealAtom() {
        return true;
    }

    @Override
    public int getFirstAtomSeq() {
        return nodeSeq;
    }

    @Override
    public int getNextAtomSeq() {
        // A node holds one atom only, so iteration ends after getFirstAtomSeq.
        return -1;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public boolean hasCommonMember(Node node2) {
        return equals(node2);
    }

    @Override
    public BitSet markAtoms(BitSet atoms) {
        // Clears the passed set, leaving only this node's index.
        atoms.clear();
        atoms.set(nodeSeq, true);
        return atoms;
    }

    @Override
    public void setType(int type) {
        this.type = type;
    }

    @Override
    public void setMolID(int molID) {
        this.molId = molID;
    }

    @Override
    public int getOriginalAtomType() {
        return originalAtomType;
    }

    @Override
    public double getVanDerWaalsRadius() {
        return vanDerWaalsRadius;
    }

    @Override
    public void setVanDerWaalsRadius(double r) {
        this.vanDerWaalsRadius = r;
    }

    @Override
    public void setCenteringMember(boolean centeringMembers) {
        this.centeringMembers = centeringMembers;
    }

    @Override
    public boolean isCenteringMembers() {
        return centeringMembers;
    }

    @Override
    public boolean isSelected() {
        // Always false; there is no setter.
        return false;
    }
}
