package beldetia.marvin.alignment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;

class NodeList implements Serializable, Iterable<ShapeElement> {

    List<ShapeElement> elements;
    NodeColor colorScheme;

    /**
     * Constructor.
     * @param colorScheme The coloring scheme used for comparing node types.
     */
    public NodeList(final NodeColor colorScheme) {
        elements = new ArrayList<ShapeElement>();
        this.colorScheme = colorScheme;
    }

    // returns all selected nodes in the list
    ShapeElementNode[] getSelectedNodes() {
        // Only ShapeElementNode entries can be selected; other elements are skipped. List order is
        // kept.
        final List<ShapeElementNode> selected = new ArrayList<ShapeElementNode>();
        for (int i = 0; i < size(); i++) {
            final ShapeElement n = elements.get(i);
            if(n instanceof ShapeElementNode) {
                final ShapeElementNode spn = (ShapeElementNode)n;
                if (spn.isSelected()) {
                    selected.add(spn);
                }
            }
        }
        return selected.toArray(new ShapeElementNode[selected.size()]);
    }

    /*
     * Initialisation hook for selection and types; does nothing here.
     */
    public void initSelectionAndTypes() {
    }

    /**
     * Returns the greatest or lowest coordinate of the atom nodes of the given type.
     * Dimension is selected by dimIndex.
     * @param dimIndex 0 for 'X', 1 for 'Y' and 2 for 'Z'
     * @param greatest If they should be the greatest coordinates else the lowest coordinates
     * @param atomType The atom type which should be considered. The shape elements that do not
     * match this type will be ignored and will not be considered.
     * @return the extreme atom node coordinate, or negative infinity if no node matches
     */
    double extremeCoordinate(final int dimIndex, final boolean greatest, final int atomType) {
        // The first matching node seeds the result. If no node matches, negative infinity is
        // returned, even when the lowest coordinate was asked for.
        double result = Double.NEGATIVE_INFINITY;
        boolean first = true;
        for(ShapeElement s : elements) {
            if(!(s instanceof ShapeElementNode)){
                continue;
            }
            ShapeElementNode n = (ShapeElementNode)s;
            // Matching follows the scheme's isSameType, so for pharmacophores any node sharing a
            // tag with atomType counts.
            if(!colorScheme.isSameType(atomType, n.getType())) {
                continue;
            }
            // dimIndex is used directly as an array index and must be 0, 1 or 2.
            double rcrd = s.getCrd()[dimIndex];
            if (first) {
                result = rcrd;
                first = false;
            }
            if(greatest) {
                if(rcrd > result) {
                    result = rcrd;
                }
            } else {
                if(rcrd < result) {
                    result = rcrd;
                }
            }
        }
        return result;
    }

    @Override
    public Iterator<ShapeElement> iterator() {
        return elements.iterator();
    }

    public void add(ShapeElement element) {
        elements.add(element);
    }

    public ShapeElement get(int idx) {
        return elements.get(idx);
    }

    public int size() {
        return elements.size();
    }

    /**
     * Returns the number of real atoms; here the same as {@code size()}.
     * @return the number of elements
     */
    public int getRealAtomCount() {
        return size();
    }

    public ShapeElement get(BitSet startSearchBits) {
        // Marks build up over the elements in list order. The element returned is the first one
        // where everything marked so far equals startSearchBits, so the match is on a leading run
        // of elements, not on one element alone.
        BitSet contained = new BitSet();
        for(ShapeElement e : elements) {
            contained = e.markAtoms(contained);
            if(startSearchBits.equals(contained)) {
                return e;
            }
        }
        // Null when no leading run of elements marks exactly the requested bits, including an
        // empty list.
        return null;
    }

}
