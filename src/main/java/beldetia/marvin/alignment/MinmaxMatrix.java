/*
 * Text table of pairwise min;max distances, with the descriptions as the first row and column and
 * entry (i, j) stored at [i+1][j+1]. Cells never set, such as the top-left corner and the
 * diagonal, print as null.
 */
package beldetia.marvin.alignment;

import java.text.DecimalFormat;

class MinmaxMatrix {

    private final String[][] table;
    private final DecimalFormat format = new DecimalFormat("0.00");

    MinmaxMatrix(String[] descriptions) {
        int matrixLength = descriptions.length + 1;
        table = new String[matrixLength][matrixLength];
        for (int i = 1; i < matrixLength; i++) {
            table[0][i] = descriptions[i - 1];
            table[i][0] = descriptions[i - 1];
        }
    }

    void setEntry(int i, int j, double minDist, double maxDist) {
        if (i == j) {
            return;
        }
        // Two decimals each, so 1.234 and 5.6 give 1.23;5.60.
        String entry = "" + format.format(minDist) + ";" + format.format(maxDist);
        table[i + 1][j + 1] = entry;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        for (String[] line : table) {
            for (String entry : line) {
                result.append(entry).append(" ");
            }
            result.append("\n");
        }
        return result.toString();
    }
}
