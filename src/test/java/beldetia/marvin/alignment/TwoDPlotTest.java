package beldetia.marvin.alignment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

class TwoDPlotTest {

    /**
     * Scans the central C-C-C-C dihedral of butane with the force field: the relaxed energy is
     * highest eclipsed (0 degrees) and lowest anti (180 degrees), with the gauche minima between.
     */
    @Test
    void butaneScanFollowsTheTorsionProfile() throws Exception {
        Molecule butane = MolImporter.importMol("CCCC");
        butane.clean(3, null);
        butane.hydrogenize(true);
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            TwoDPlot plot = new TwoDPlot(butane, new MMFF());
            plot.go2(1);
        } finally {
            System.setErr(err);
        }
        List<double[]> scan = new ArrayList<>();
        for (String line : out.toString().split("\n")) {
            String[] fields = line.trim().split(" ");
            if (fields.length == 2) {
                scan.add(new double[] {Double.parseDouble(fields[0]), Double.parseDouble(fields[1])});
            }
        }
        assertEquals(50, scan.size());
        double[] lowest = scan.get(0);
        double[] highest = scan.get(0);
        for (double[] point : scan) {
            lowest = point[1] < lowest[1] ? point : lowest;
            highest = point[1] > highest[1] ? point : highest;
        }
        assertEquals(180, Math.abs(lowest[0]), 1e-6);
        assertEquals(0, highest[0], 1e-6);
        assertTrue(highest[1] - lowest[1] > 5, "barrier " + (highest[1] - lowest[1]));
    }
}
