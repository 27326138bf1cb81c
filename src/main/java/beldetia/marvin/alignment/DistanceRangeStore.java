/*
 * Builds one DistanceRange for every unordered pair of nodes from flat min/max arrays, widening
 * each by TOLERANCE. It also keeps a symmetric table from node pair to range index. From the node
 * types it gathers the selected types, plus one SHAPE slot when any node is shape-labelled. For
 * each node it then builds histograms counting how many other nodes of each selected type may lie
 * in each distance bin. All of this happens in the constructor, so the histograms reflect the bin
 * width in force at construction.
 */
package beldetia.marvin.alignment;

import java.util.BitSet;

public class DistanceRangeStore {
    /**
     * Subtracted from each min and added to each max, so 1.5–2.0 becomes 1.3–2.2.
     */
    public static final double TOLERANCE = 0.2;
    private final NodeColor nodeColor;
    private final ShapeElementNode[] nodes;
    private final DistanceRange[] ranges;
    /**
     * rangeIndex[i][j] and rangeIndex[j][i] hold the same index. The diagonal stays 0 and is not a
     * pair.
     */
    private final int[][] rangeIndex;
    private final int[] selectedTypes;
    private double binWidth = 0.3;
    private AtomicHistogram[][] histograms;

    DistanceRangeStore(final double[] min, final double[] max, final NodeColor nodeColor,
            final ShapeElementNode[] nodes) {
        // n·(n−1)/2 pairs, so 4 nodes give 6. The arrays must be in the order
        // (0,1),(0,2),(0,3),(1,2),(1,3),(2,3), matching the loops below.
        final int rangeSize = nodes.length * (nodes.length - 1) / 2;
        if (min.length != max.length || min.length != rangeSize) {
            // Prints the three lengths and the node count to standard error before throwing.
            System.err.println(min.length + " " + max.length + " " + rangeSize + " " + nodes.length);
            throw new UnsupportedOperationException();
        }
        this.nodes = nodes;
        this.ranges = new DistanceRange[min.length];
        this.rangeIndex = new int[nodes.length][nodes.length];
        int index = 0;
        for (int i = 0; i < nodes.length - 1; i++) {
            for (int j = i + 1; j < nodes.length; j++) {
                ranges[index] = new DistanceRange(min[index] - TOLERANCE, max[index] + TOLERANCE,
                    nodes[i], nodes[j], nodeColor);
                rangeIndex[i][j] = index;
                rangeIndex[j][i] = index;
                index++;
            }
        }

        final BitSet selectedTypeBitset = new BitSet();
        boolean selectedTypeAny = false;
        for (ShapeElementNode node: nodes) {
            // The shape label is stripped before the selection test, so labelled and unlabelled
            // nodes of one base type share a slot.
            final int type = nodeColor.withoutShapeLabel(node.getType());
            if (nodeColor.isSelected(type)) {
                selectedTypeBitset.set(type, true);
            }
            if (nodeColor.isShapeLabelled(node.getType())) {
                selectedTypeAny = true;
            }
        }
        int typeSize = selectedTypeBitset.cardinality();
        // One extra slot collects all shape-labelled nodes under type NodeColor.SHAPE.
        if (selectedTypeAny) {
            ++typeSize;
        }
        selectedTypes = new int[typeSize];
        int i = 0;
        // The bitset is scanned from low to high, so selectedTypes holds the plain types in
        // ascending order, with SHAPE last when present.
        for (int j = 0; j < selectedTypeBitset.length(); j++) {
            if (selectedTypeBitset.get(j)) {
                selectedTypes[i++] = j;
            }
        }
        if (selectedTypeAny) {
            selectedTypes[i] = NodeColor.SHAPE;
        }
        this.nodeColor = nodeColor;

        // Needs nodes, selectedTypes and nodeColor already set, so it must stay the last step.
        initHistograms();
    }

    ShapeElementNode[] getNodes() {
        return nodes;
    }

    @Override
    public String toString() {
        if (ranges.length == 0) {
            return "";
        }
        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < ranges.length - 1; i++) {
            builder.append(ranges[i].toString()).append("|");
        }
        builder.append(ranges[ranges.length - 1]);
        return builder.toString();
    }

    /**
     * i and j must differ. buildHistograms skips j == i for this reason.
     */
    public DistanceRange get(final int i, final int j) {
        return ranges[rangeIndex[i][j]];
    }

    public DistanceRange[] getRanges() {
        return ranges;
    }

    private void initHistograms() {
        histograms = new AtomicHistogram[nodes.length][];
        for (int i = 0; i < nodes.length; i++) {
            histograms[i] = buildHistograms(i);
        }
    }

    AtomicHistogram[] getHistograms(final int i) {
        return histograms[i];
    }

    /**
     * For node i and each selected type, the first pass finds the bin span that covers every range
     * from i to a matching node. The second pass adds one to each bin a range covers. With bin
     * width 0.5, ranges [1.0,2.0] and [1.5,2.5] give minBin 2 and maxBin 5. The first range fills
     * offsets 0–1 and the second fills 1–2, giving counts [1,2,1].
     */
    private AtomicHistogram[] buildHistograms(final int i) {
        final AtomicHistogram[] tmpResult = new AtomicHistogram[selectedTypes.length];
        int selectedTypeCount = 0;
        for (int selectedType = 0; selectedType < selectedTypes.length; selectedType++) {
            int maxBin = -1;
            int minBin = -1;
            for (int j = 0; j < nodes.length; j++) {
                // jth node type fulfills the constraint of the selectedType'th node type
                if (j != i && nodeColor.isSameTypeOrBothShapeLabelled(nodes[j].getType(), selectedTypes[selectedType])) {
                    final DistanceRange range = get(i, j);
                    final int rangeMinBin = (int) Math.floor(range.getMin() / binWidth);
                    final int rangeMaxBin = (int) Math.ceil(range.getMax() / binWidth);
                    if (minBin == -1 || minBin > rangeMinBin) {
                        minBin = rangeMinBin;
                    }
                    if (maxBin == -1 || maxBin < rangeMaxBin) {
                        maxBin = rangeMaxBin;
                    }
                }
            }
            if (maxBin == -1) {
                // Types with no matching other node get no histogram. The result can therefore be
                // shorter than selectedTypes and lose index alignment with it, but each histogram
                // carries its own type.
                continue; // no node type satisfies the constraint
            }
            selectedTypeCount++;
            final int[] values = new int[maxBin - minBin];
            for (int j = 0; j < nodes.length; j++) {
                if (j != i && nodeColor.isSameTypeOrBothShapeLabelled(nodes[j].getType(), selectedTypes[selectedType])) {
                    final DistanceRange range = get(i, j);
                    final int minValue = (int) Math.floor(range.getMin() / binWidth) - minBin;
                    final int maxValue = (int) Math.ceil(range.getMax() / binWidth) - minBin;
                    for (int k = minValue; k < maxValue; k++) {
                        values[k]++;
                    }
                }
            }
            tmpResult[selectedType] = new AtomicHistogram(selectedTypes[selectedType], values, binWidth, minBin);
        }
        // Copies the non-null histograms in their original order into an array of exact size.
        final AtomicHistogram[] result = new AtomicHistogram[selectedTypeCount];
        int resultIndex = 0;
        for (AtomicHistogram histogram: tmpResult) {
            if (histogram != null) {
                result[resultIndex++] = histogram;
            }
        }
        return result;
    }

    /**
     * Histograms are built in the constructor with the default 0.3, so changing the width here
     * does not rebuild them.
     */
    void setBinWidth(final double binWidth) {
        this.binWidth = binWidth;
    }

    NodeColor getNodeColor() {
        return nodeColor;
    }
}
