package beldetia.marvin.alignment;

import java.util.BitSet;

/**
 * A point of a molecule's shape model: a single atom or a group of atoms (ring centre, Gaussian
 * product) with a centre, a type and the atoms it stands for.
 */
interface Node {

    double[] getCrd();

    /**
     * Squared distance between the centres of this node and the other.
     */
    double getDistSQ(Node node);

    int getMolID();

    void setMolID(int molID);

    /**
     * Same node of the same molecule.
     */
    boolean equals(Node node);

    /**
     * True for a node that stands for one real atom.
     */
    boolean isRealAtom();

    /**
     * Sequence of the first member atom.
     */
    int getFirstAtomSeq();

    /**
     * Sequence of the next member atom, -1 when there are no more.
     */
    int getNextAtomSeq();

    int getType();

    void setType(int type);

    int getOriginalAtomType();

    /**
     * True when the two nodes share at least one member atom.
     */
    boolean hasCommonMember(Node node);

    /**
     * Sets the bits of the member atoms and returns the same set.
     */
    BitSet markAtoms(BitSet atoms);

    void setCenteringMember(boolean centeringMember);

    boolean isCenteringMembers();

    boolean isSelected();
}
