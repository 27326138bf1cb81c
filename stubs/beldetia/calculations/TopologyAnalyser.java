// Stand-in for outside code that can't be had: ring topology of a molecule, handed on to
// CDK's smallest set of smallest rings.
package beldetia.calculations;

import beldetia.core.util.BondTable;
import beldetia.struc.CdkBridge;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.openscience.cdk.graph.Cycles;

import java.util.ArrayList;
import java.util.List;

/**
 * Rings are the smallest set of smallest rings, each given as its atom indices in ring order.
 * A ring is aromatic when all its bonds are aromatic, after aromatizing a copy of the molecule
 * with the method passed to {@link #setMolecule(Molecule, int)} (0: bonds taken as they are).
 */
public class TopologyAnalyser {
    private String licenseEnvironment;
    private int[][] rings = new int[0][];
    private boolean[] aromatic = new boolean[0];
    private boolean[] ringBond = new boolean[0];

    public void setLicenseEnvironment(String env) {
        this.licenseEnvironment = env;
    }

    public void setMolecule(Molecule mol, int aromatizationMethod) {
        Molecule m = mol;
        if (aromatizationMethod > 0) {
            m = mol.cloneMolecule();
            m.aromatize(aromatizationMethod);
        }
        int[][] paths = Cycles.sssr(CdkBridge.toContainer(m)).paths();
        BondTable bt = m.getBondTable();
        rings = new int[paths.length][];
        aromatic = new boolean[paths.length];
        ringBond = new boolean[m.getBondCount()];
        for (int r = 0; r < paths.length; r++) {
            int len = paths[r].length - 1;
            rings[r] = java.util.Arrays.copyOf(paths[r], len);
            boolean arom = true;
            for (int k = 0; k < len; k++) {
                int b = bt.getBondIndex(rings[r][k], rings[r][(k + 1) % len]);
                ringBond[b] = true;
                arom &= m.getBond(b).getType() == MolBond.AROMATIC;
            }
            aromatic[r] = arom;
        }
    }

    private int[][] select(boolean arom, int size) {
        List<int[]> out = new ArrayList<>();
        for (int r = 0; r < rings.length; r++) {
            if (aromatic[r] == arom && (size <= 0 || rings[r].length == size)) {
                out.add(rings[r].clone());
            }
        }
        return out.toArray(new int[0][]);
    }

    public int[][] aromaticRings() {
        return select(true, 0);
    }

    public int[][] aliphaticRings() {
        return select(false, 0);
    }

    /** Non-aromatic rings of the given size. */
    public int[][] aliphaticRings(int size) {
        return select(false, size);
    }

    public boolean isRingBond(int bondIndex) {
        return ringBond[bondIndex];
    }
}
