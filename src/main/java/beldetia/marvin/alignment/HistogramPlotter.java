/*
 * Turns the atomic distance histograms held by a store into gnuplot scripts. One script is a bar
 * chart of the first node's histograms. The other stacks one panel per histogram of a chosen node
 * and can be written to disk and rendered by running gnuplot. The constructor scans every
 * histogram of every node once to fix a shared bin range [minX, maxX) and a y ceiling maxY. Both
 * script builders then read these fields and may raise them further, so values carry over between
 * calls on the same instance.
 */
package beldetia.marvin.alignment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.text.DecimalFormat;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

class HistogramPlotter {

    /**
     * Fixed location of the gnuplot executable that runGnuplot starts; ProcessBuilder.start throws
     * an IOException where this path does not exist.
     */
    public static final String gnuplotPath = "C:\\cygwin\\bin\\gnuplot.exe";
    /**
     * Pixel size of the image requested in the terminal line of buildScript(path).
     */
    private int width = 1600;
    private int height = 500;
    private boolean dirty = false;
    /**
     * Must stay declared before scriptHeader: instance fields initialize in textual order, so the
     * header reads 20, while declared after it the header would read 0.
     */
    private int fontSize = 20;
    /**
     * Common gnuplot settings that start every buildScript output; the font line is a gnuplot
     * comment, so fontSize has no effect in this header.
     */
    private final String scriptHeader =
            "set key under nobox\n"
            + "set auto x\n"
            + "#set tics font \"Arial," + fontSize + "\"\n"
            + "set grid y\n"
            + "set boxwidth 2 relative\n"
            + "set style data histograms\n"
            + "set style fill solid noborder\n"
            + "set xlabel \"Distance range bins \"\n"
            + "set ylabel \"Frequency\"\n";
    private AtomicHistogram[] histograms;
    private DistanceRangeStore store;
    /**
     * -1 means not yet set; the constructor fills all three, and after it maxY is one above the
     * highest count seen.
     */
    private int maxY = -1;
    private int minX = -1;
    private int maxX = -1;

    /**
     * Scans all histograms of all nodes, so every plot shares one bin range and one y ceiling;
     * bins run from getMinBin up to but not including getMaxBin. Example: bins [2,6) and [4,9)
     * with a top count of 3 give minX 2, maxX 9 and maxY 4.
     */
    HistogramPlotter(DistanceRangeStore store) {
        this.store = store;
        Node[] nodes = store.getNodes();

        for (int i = 0; i < nodes.length; i++) {

            AtomicHistogram[] histograms = store.getHistograms(i);
            for (int j = 0; j < histograms.length; j++) {
                AtomicHistogram hist = histograms[j];

                if (minX == -1 || hist.getMinBin() < minX)
                    minX = hist.getMinBin();

                if (maxX == -1 || hist.getMaxBin() > maxX)
                    maxX = hist.getMaxBin();

                for(int k=hist.getMinBin();k<hist.getMaxBin();k++){
                    int tmp = histograms[j].getCount(k);
                    if (maxY == -1 || maxY < tmp)
                        maxY =  tmp;
                }
            }
        }
        // Leaves headroom so the y range ends one above the largest count.
        maxY++;
    }

    private boolean getDirty() {
        return dirty;
    }

    private void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    private String buildScript() {
        return buildScript(null);
    }

    /**
     * Plots node 0's histograms with all bar data inlined after the plot command; with a path, its
     * extension becomes the gnuplot terminal and the script is also saved to disk, and without one
     * no terminal or output is set.
     */
    private String buildScript(String path) {
        StringBuilder script =
                new StringBuilder(scriptHeader);

        AtomicHistogram[] histograms = store.getHistograms(0);

        if (path != null) {
            // get extension
            String[] parts = path.split("[.]");
            String extension = parts[parts.length - 1];
            script.append("set terminal ").append(extension).append(" transparent size ");

            script.append(width).append(",").append(height).append("\n");
            script.append("set output '").append(path).append("'\n");
        }

        // Widens the shared bin range if node 0 has bins outside it; the range never shrinks.
        for (int h = 0; h < histograms.length; h++) {
            AtomicHistogram hist = histograms[h];
            if (minX == -1 || hist.getMinBin() < minX)
                minX = hist.getMinBin();

            if (maxX == -1 || hist.getMaxBin() > maxX)
                maxX = hist.getMaxBin();
        }

        // g == histogram index
        for (int g = 0; g < histograms.length; g++) {
            DecimalFormat df = new DecimalFormat("0.0");
            // h == bin index
            for (int h = minX; h < maxX; h++) {
                int tmp = histograms[g].getCount(h);
                if (maxY == -1 || maxY < tmp)
                    maxY = tmp;

                df.format(histograms[g].getBinWidth() * h);
            }
        }
        // Raised again on every call, so repeated calls on one instance lift the y ceiling by one
        // each time.
        maxY++;
        script.append("set yrange [0:").append(maxY).append("]\n");
        script.append("plot \\\n");
        // One plot entry per histogram, each reading inline data ('-'); entries are joined by a
        // comma and a line continuation, and the last one ends the command.
        for (int h = 0; h < histograms.length; h++) {
            String ti = store.getTypeLabeler().typeLabel(histograms[h].getType());
            script.append("newhistogram \"\"").append(", '-' ti \"").append(ti).append("\"");
            if (h < histograms.length - 1)
                script.append(",\\\n");
            else
                script.append("\n");
        }

        // Data blocks must follow in the same order as the plot entries, one count per bin from
        // minX to maxX-1, each closed by the e line gnuplot expects after inline data.
        for (int g = 0; g < histograms.length; g++) {
            AtomicHistogram hist = histograms[g];
            // h == bin index
            for (int h = minX; h < maxX; h++) {
                script.append(hist.getCount(h)).append("\n");
            }

            script.append("e\n");
        }

        if (path != null) {
            writeFile(path.split("[.]")[0] + ".gp", script.toString());
        }

        return script.toString();
    }

    /**
     * Stacks one panel per histogram of the given node, titled with that node's atom index and
     * type label; with a path it writes path.gp, sets the output to path.emf and runs gnuplot, and
     * any failure while running it surfaces as IllegalStateException.
     */
    public String buildEmfScript(int node, String path) {

        AtomicHistogram[] histograms = store.getHistograms(node);

        StringBuilder sb = new StringBuilder();

        String extension = "emf";

        if (path != null) {
            sb.append("set term emf font \"Arial," + fontSize + "\"\n");
            sb.append("set output '").append(path).append(".").append(extension).append("'\n");
        }

        sb.append("set tmargin 0\n");
        sb.append("set bmargin 0\n");
        sb.append("set lmargin 8\n");
        sb.append("set rmargin 1\n");
        sb.append("unset xtics\n");
        sb.append("set ytics nomirror\n");
        sb.append("set key autotitle column nobox samplen 1\n");
        sb.append("set style data boxes\n");
        sb.append("set style fill solid\n");
        sb.append("set ytics font \"Arial," + fontSize + "\"\n");
        Node n = store.getNodes()[node];
        String title = "Atom: " + n.getAtomIndex() + " type: " + store.getTypeLabeler().typeLabel(n.getType());
        System.err.println(title);

        // compute bin range and maximum frequency
        for (int h = 0; h < histograms.length; h++) {
            AtomicHistogram hist = histograms[h];
            if (minX == -1 || hist.getMinBin() < minX)
                minX = hist.getMinBin();

            if (maxX == -1 || hist.getMaxBin() > maxX)
                maxX = hist.getMaxBin();

            for (int k = hist.getMinBin(); k < hist.getMaxBin(); k++) {
                int tmp = histograms[h].getCount(k);
                if (maxY == -1 || maxY < tmp)
                    maxY = tmp;
            }
        }

        // Integer ticks from 0 to maxY-1 under a range ending at maxY; after the constructor
        // alone, a top count of 3 gives maxY 4, ticks 0 to 3 and range [0:4].
        sb.append("set ytics 0, 1, ").append(maxY - 1).append("\n");
        sb.append("set yrange [0:").append(maxY).append("]\n");
        // The layout has two rows more than there are histograms, in one column, under a title
        // shared by all panels.
        sb.append("set multiplot layout ").append(histograms.length + 2).append(", 1 title \"" + title + "\"\n");


        for (int h = 0; h < histograms.length; h++) {
            // Only the middle panel carries the y label: with 4 histograms (int)(3/2.0) = 1 picks
            // the second panel, with 5 it picks the third.
            if (h == (int) ((histograms.length - 1) / 2d)) {
                sb.append("set ylabel \"Frequency\"\n");
            } else {
                sb.append("unset ylabel \n");
            }

            // Only the bottom panel shows x tics and the x label, since xtics were unset for the
            // panels above.
            if (h == histograms.length - 1) {
                sb.append("set xtics font \"Arial," + fontSize + "\"\n");
                sb.append("set xtics nomirror out\n");
                sb.append("set xlabel \"Distance ranges (Angstrom) \"\n");
            }

            AtomicHistogram hist = histograms[h];
            sb.append("set style fill solid ").append(hist.getType()).append(" \n");
            String ti = store.getTypeLabeler().typeLabel(hist.getType());
            sb.append("plot '-' lt ").append(hist.getType() - 1).append("  \n");
            sb.append("key ").append(ti).append("\n");
            // Each data row is bin index times bin width, then the count; bin 12 at width 0.25
            // gives x 3.0.
            for (int k = minX; k < maxX; k++) {
                sb.append(k * hist.getBinWidth()).append(" ").append(hist.getCount(k)).append("\n");
            }

            sb.append("e\n");

        }

        sb.append("unset multiplot\n");

        if (path != null) {
            String script = path + ".gp";
            writeFile(script, sb.toString());
            try {
                runGnuplot(script);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        return sb.toString();
    }

    /**
     * Blocks until gnuplot exits, echoing each of its error lines to standard output with a
     * [Stderr] prefix.
     */
    public static void runGnuplot(String filename) throws IOException, InterruptedException {
        final Process proc = new ProcessBuilder(gnuplotPath, filename)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        final OutputStream out = proc.getOutputStream();
        final InputStream err = proc.getErrorStream();
        // gnuplot reads no input and its standard output is discarded; the error output is read
        // to its end before waiting, so a full pipe cannot stop gnuplot
        out.close();

        String line = null;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(err))) {
            while ((line = r.readLine()) != null) {
                System.out.println("[Stderr] " + line);
            }
        }
        proc.waitFor();
    }

    /**
     * Creates or overwrites the file with the given text in the platform's default charset; an
     * IOException is rethrown unchecked.
     */
    public static void writeFile(String filename, String data) {

        try {
            BufferedWriter bwr = new BufferedWriter(
                    new FileWriter(filename));

            bwr.write(data);
            bwr.close();

        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Swing window that shows the given image file in a panel, packed to fit and disposed when
     * closed.
     */
    private static class ShowPNG extends JFrame {

        ShowPNG(String fileName) {
            JPanel panel = new JPanel();
            panel.setSize(500, 640);
            setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            ImageIcon icon = new ImageIcon(fileName);
            JLabel label = new JLabel();
            label.setIcon(icon);
            panel.add(label);
            getContentPane().add(panel);
            pack();
            setVisible(true);
        }
    }
}
