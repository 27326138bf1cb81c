package beldetia.marvin.alignment;

import java.text.DecimalFormat;
import java.text.NumberFormat;

class BackTrackableElement implements Comparable {

    double score;
    int firstIndex;
    int secondIndex;
    int firstRank;
    int secondRank;

    public BackTrackableElement(double score, int firstRank, int firstIndex, int secondRank, int secondIndex) {
        this.score = score;
        this.firstIndex = firstIndex;
        this.secondIndex = secondIndex;
        this.firstRank = firstRank;
        this.secondRank = secondRank;
    }

    @Override
    public String toString() {
        NumberFormat df = new DecimalFormat("0.00");
        return firstIndex + " " + secondIndex + " " + df.format(score);
    }

    public int getSecondIndex() {
        return secondIndex;
    }

    public int getFirstIndex() {
        return firstIndex;
    }

    public double getScore() {
        return score;
    }


    /**
     * Inverted ordering, so sorting places higher scores first.
     */
    public int compareTo(Object argTwin) {
        BackTrackableElement twin = (BackTrackableElement) argTwin;
        if (this.getScore() < twin.getScore()) {
            return 1;
        } else if (this.getScore() > twin.getScore()) {
            return -1;
        } else {
            return 0;
        }
    }

    public int getFirstRank() {
        return firstRank;
    }


    public int getSecondRank() {
        return secondRank;
    }
}
