/*
 * Walks the atom pairs of a DistanceRangeSet in the packed order (0,1), (0,2), …, (1,2), … that
 * the set uses for its min and max arrays, optionally limited to pairs that contain one selected
 * atom. next advances to the following pair, currentRange fills a single reused DistanceRange for
 * that pair, and select or reset rewinds the walk. Call next before each currentRange.
 */
package beldetia.marvin.alignment;

/**
 * Iterate through a DistanceRangeSet
 *
 * @see DistanceRangeSet
 */
class DistanceRangeIterator {

    DistanceRangeSet rangeSet;
    int pairIndex = -1;
    int firstAtom = -1;
    int secondAtom = -1;

    /**
     * currentRange returns this same object every time, so a caller that keeps it sees it
     * overwritten by the next call.
     */
    DistanceRange range;
    int selectedAtom = -1;


    public DistanceRangeIterator(DistanceRangeSet rangeSet, double minFactor) {
        this.rangeSet = rangeSet;
        this.range = new DistanceRange(minFactor);
    }

    /**
     * Set the atom where the searches start from
     *
     * @param atom atom index
     */
    public void select(int atom) {
        // Only indices past the last atom are rejected. select(-1) passes this check and clears
        // the selection.
        if (atom > rangeSet.firstIds.length - 1) {
            throw new UnsupportedOperationException(
                    "no such atom to select");
        }
        this.selectedAtom = atom;
        reset();
    }

    /**
     * @return the actual atom selected for searching, -1 if there is no
     */
    public int getSelectedAtom() {
        return selectedAtom;
    }

    /**
     * @return The row/col of the selected atom
     */
    public int getSelectedValue() {
        // Stays -1 when no atom is selected.
        short value = -1;
        if (selectedAtom != -1) {
            value = rangeSet.getSecondIds()[selectedAtom];
        }
        return value;
    }

    String[] labels() {
        String[] labels = new String[rangeSet.size()];
        for (int i = 0; i < labels.length; i++) {
            String col = "Col:" + rangeSet.getSecondIds()[i];
            labels[i] = "" + rangeSet.firstIds[i] + "[" + col + "]";
        }
        return labels;
    }

    public boolean next() {
        // Number of unordered pairs. For example, 4 atoms give 4*3/2 = 6.
        int pairs = rangeSet.firstIds.length * (rangeSet.firstIds.length - 1) / 2;
        // pairIndex also counts the pairs that the selection filter skips, so it stays the index
        // into the packed min and max arrays.
        do {
            pairIndex++;
            // On the first call, when secondAtom is -1, and at the end of a row, the walk moves to
            // the next first atom. For example, with 4 atoms the pair after (0,3) is (1,2).
            if (secondAtom < rangeSet.getFirstIds().length - 1
                    && secondAtom != -1) {
                secondAtom++;
            } else {
                firstAtom++;
                secondAtom = firstAtom + 1;
            }
        } while (selectedAtom != -1 && firstAtom != selectedAtom
                && secondAtom != selectedAtom
                && pairIndex < pairs);
        // For example, 3 atoms have 3 pairs, and the call after (1,2) makes pairIndex 3 and
        // returns false.
        return pairIndex < pairs;
    }

    public DistanceRange currentRange() {
        // The atom fields take the secondIds entries at the two positions, while the index fields
        // keep the positions themselves.
        range.setFirstAtom(rangeSet.getSecondIds()[firstAtom]);
        range.setSecondAtom(rangeSet.getSecondIds()[secondAtom]);
        // -1 for both bounds marks a set built without the distance calculation.
        if (rangeSet.maxDistances == null) {
            range.setMax((float) -1.0);
            range.setMin((float) -1.0);
        } else {
            range.setMax(rangeSet.maxDistances[pairIndex]);
            range.setMin(rangeSet.minDistances[pairIndex]);
        }
        range.setFirstIndex(firstAtom);
        range.setSecondIndex(secondAtom);
        return range;
    }

    /**
     * @return index of the partner of the selected atom in the current pair, -1 if none
     */
    public int getPartner() {
        if (firstAtom == selectedAtom) {
            return secondAtom;
        } else if (secondAtom == selectedAtom) {
            return firstAtom;
        } else {
            return -1;
        }
    }

    /**
     * With a selected atom, the count is that atom's partners, n-1. Without one, it is the length
     * of the packed min array.
     */
    int getPairCount() {
        if (selectedAtom == -1) {
            return rangeSet.minDistances.length;
        } else {
            return rangeSet.firstIds.length - 1;
        }
    }

    public void reset() {
        pairIndex = -1;
        firstAtom = -1;
        secondAtom = -1;
    }

    /**
     * True only before the first next call after construction, select or reset.
     */
    public boolean isReset() {
        return pairIndex == -1 && firstAtom == -1 && secondAtom == -1;
    }

    public int getAtomCount() {
        return rangeSet.size();
    }

}
