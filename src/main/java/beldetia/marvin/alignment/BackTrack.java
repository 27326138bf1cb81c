package beldetia.marvin.alignment;

class BackTrack {

    BackTrackableElement[][] elements;
    int[] selection;
    double threshold = 0.;


    public BackTrack(BackTrackableElement[][] argElements) {
        elements = argElements;
    }

    public String describe() {
        if (elements.length == 0) {
            return " the molecules are quite dissimilar";
        }
        String text = "";
        for (int i = 0; i < elements.length; i++) {
            for (int j = 0; j < elements[i].length; j++) {
                BackTrackableElement el = elements[i][j];
                text += el.toString() + "\t";
            }
            text += "\n";
        }
        return text;
    }

    public BackTrackableElement[][] getElements() {
        return elements;
    }

    /**
     * A pruned element ends that branch; otherwise every element of the next row is explored.
     * Nothing is recorded.
     */
    private void search(int row, int col) {
        if (isPruned(row, col)) {
            return;
        }
        int nextRow = row + 1;
        int nextCol = 0;
        // An empty row stops deeper search.
        boolean hasNext = (nextRow < elements.length) && (elements[nextRow].length > 0);
        while (hasNext) {
            search(nextRow, nextCol);
            nextCol++;

            if (nextCol == elements[nextRow].length) {
                hasNext = false;
            }
        }
    }

    public void searchAll() {
        if (elements.length == 0) {
            return;
        }
        for (int k = 0; k < elements[0].length; k++) {
            search(0, k);
        }
    }

    public boolean isPruned(int row, int col) {
        // Elements scoring at or below threshold, which is 0 by default, are pruned.
        return elements[row][col].getScore() <= threshold;
    }

}
