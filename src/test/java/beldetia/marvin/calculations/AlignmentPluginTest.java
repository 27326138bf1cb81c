package beldetia.marvin.calculations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static beldetia.marvin.alignment.Reflect.get;

import beldetia.calculations.clean.Cleaner;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.marvin.alignment.Alignment;
import beldetia.marvin.alignment.AlignmentAccuracyMode;
import beldetia.marvin.alignment.AlignmentProperties;
import beldetia.marvin.alignment.AlignmentTest;
import beldetia.marvin.alignment.MMPAlignment;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.Molecule;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class AlignmentPluginTest {

    /** Paracetamol (11 heavy atoms) and phenacetin (13), as two fragments without coordinates. */
    private static final String PAIR = "CC(=O)Nc1ccc(O)cc1.CCOc1ccc(NC(C)=O)cc1";

    private static Properties params(String calctype, String confcount, String mode) {
        Properties p = new Properties();
        p.setProperty("calctype", calctype);
        if (confcount != null) {
            p.setProperty("confcount", confcount);
        }
        p.setProperty("mode", mode);
        return p;
    }

    /** The pair with the atoms of fragment {@code rigid} (0-based, -1 for none) selected. */
    private static Molecule pair(int rigid) throws Exception {
        Molecule mol = MolImporter.importMol(PAIR);
        int[] frag = mol.componentIds();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            mol.getAtom(i).setSelected(frag[i] == rigid);
        }
        return mol;
    }

    @Test
    void mcsPathSearchesTheCommonSubstructureAndReportsThePairedAtomRefusal() throws Exception {
        Logger log = Logger.getLogger(MMPAlignment.class.getName());
        List<String> messages = new ArrayList<>();
        Handler handler = new Handler() {
            @Override public void publish(LogRecord r) { messages.add(r.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        };
        Level level = log.getLevel();
        log.setLevel(Level.FINE);
        log.addHandler(handler);
        AlignmentPlugin plugin = new AlignmentPlugin();
        try {
            plugin.setParameters(params("mcs", "2", "0"));
            // only the second fragment (phenacetin) is rigid, so it becomes the reference
            plugin.setMolecule(pair(1));
            assertFalse(plugin.run());
        } finally {
            log.removeHandler(handler);
            log.setLevel(level);
        }
        assertTrue(plugin.getWarningMessage().startsWith("No licence"), plugin.getWarningMessage());
        assertEquals(3, plugin.getResultMolecule().getDim());
        assertEquals(24, plugin.getResultMolecule().getAtomCount());
        // the MCS search mapped every atom of the moving paracetamol onto phenacetin
        String mapping = messages.stream().filter(m -> m.contains("New Mapping")).findFirst().orElseThrow();
        String[] pairs = mapping.substring(mapping.indexOf('[') + 1, mapping.indexOf(']')).split(", ");
        assertEquals(11, pairs.length);
        assertFalse(mapping.contains("-1"), mapping);
    }

    @Test
    void phrTakesTheCxnPathWhoseAlignRefusalLeavesRun() throws Exception {
        AlignmentPlugin plugin = new AlignmentPlugin();
        plugin.setParameters(params("mcs", "2", "0"));
        // phr replaces the MCS properties, so two fragments go to Alignment, not MMPAlignment
        plugin.setParameters(params("phr", "2", "0"));
        plugin.setMolecule(pair(0));
        assertThrows(LicenseException.class, plugin::run);
        Molecule result = plugin.getResultMolecule();
        assertEquals(3, result.getDim());
        assertEquals(2, result.findFrags(Molecule.class, 1).length);
    }

    /** run()'s cxn steps with both fragments flexible (none selected), align() behind its check. */
    @Test
    void cxnPathAlignsTheFlexiblePairBehindTheCheck() throws Exception {
        AlignmentPlugin plugin = new AlignmentPlugin();
        plugin.setParameters(params("cxn", "2", "1"));
        plugin.setMolecule(pair(-1));
        Molecule input = plugin.getResultMolecule();
        Cleaner.clean(input, 3, "");
        Molecule[] mols = MolGeom.breakMol(input);
        Alignment alignment = new Alignment((AlignmentProperties) get(plugin, "properties"));
        alignment.setFlexibleRingRotatableBondCount(get(plugin, "ringRotatableBondCount"));
        alignment.setFlexibleRingSize(get(plugin, "flexibleRingSize"));
        alignment.setMode(get(plugin, "accuracyMode"));
        alignment.setConformerCount(get(plugin, "conformerCount"));
        alignment.addMolecule(mols[0], true, false);
        alignment.addMolecule(mols[1], true, true);
        alignment.addConstraintsFromUserMappedAtoms();
        double unaligned = alignment.tanimoto();

        AlignmentTest.alignBehindCheck(alignment);

        Molecule result = alignment.getAlignedMoleculesAsFragments();
        assertEquals(3, result.getDim());
        assertEquals(2, result.findFrags(Molecule.class, 1).length);
        double tanimoto = alignment.tanimoto();
        assertTrue(tanimoto > unaligned && tanimoto < 1, unaligned + " -> " + tanimoto);
    }

    @Test
    void setParametersNeedsConfcountAndKeepsTheModeForValuesOutside0To2() throws Exception {
        AlignmentPlugin plugin = new AlignmentPlugin();
        assertThrows(NumberFormatException.class, () -> plugin.setParameters(params("cxn", null, "1")));

        Field mode = AlignmentPlugin.class.getDeclaredField("accuracyMode");
        mode.setAccessible(true);
        plugin.setParameters(params("cxn", "1", "0"));
        assertSame(AlignmentAccuracyMode.FAST, mode.get(plugin));
        plugin.setParameters(params("cxn", "1", "3"));
        assertSame(AlignmentAccuracyMode.FAST, mode.get(plugin));
    }
}
