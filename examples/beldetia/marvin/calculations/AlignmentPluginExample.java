package beldetia.marvin.calculations;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.Molecule;

import java.util.Properties;

/**
 * Does the host's part for AlignmentPlugin: reads the first molecule of a file as one
 * multi-fragment input, passes key=value parameters, runs the plug-in, writes the result to an
 * SDF file and prints the tanimoto and any warning or error.
 *
 * <pre>AlignmentPluginExample INPUT OUTPUT.sdf calctype=mcs confcount=4 mode=1 [rigid=N]</pre>
 *
 * rigid=N selects the atoms of fragment N (1-based), which the plug-in keeps rigid; no file
 * format read here carries an atom selection.
 */
public final class AlignmentPluginExample {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: AlignmentPluginExample INPUT OUTPUT.sdf key=value ... [rigid=N]");
            System.exit(2);
        }
        MolImporter importer = new MolImporter(args[0]);
        Molecule mol = importer.read();
        // Only the first molecule is read. Its fragments together make the one multi-fragment
        // input, and any further molecules in the file are ignored.
        importer.close();
        if (mol == null) {
            System.err.println("no molecule in " + args[0]);
            System.exit(1);
        }
        Properties params = new Properties();
        for (int i = 2; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            // Math.max keeps an argument with no '=' from failing in substring: "abc" gives an
            // empty key and the value "abc".
            String key = args[i].substring(0, Math.max(eq, 0));
            String value = args[i].substring(eq + 1);
            if (key.equals("rigid")) {
                // componentIds numbers fragments from 0 and rigid=N counts from 1, so rigid=2
                // selects the atoms whose id is 1. Each rigid= rewrites every atom's selection, so
                // only the last one counts. A non-numeric N throws out of main.
                int[] frag = mol.componentIds();
                for (int a = 0; a < mol.getAtomCount(); a++) {
                    mol.getAtom(a).setSelected(frag[a] == Integer.parseInt(value) - 1);
                }
            } else {
                params.setProperty(key, value);
            }
        }

        AlignmentPlugin plugin = new AlignmentPlugin();
        try {
            plugin.setParameters(params);
        } catch (NumberFormatException e) {
            System.out.println("error: confcount and mode must be given as numbers: " + e.getMessage());
            System.exit(2);
        }
        plugin.setMolecule(mol);
        boolean ok;
        try {
            ok = plugin.run();
        } catch (LicenseException e) {
            System.out.println("error: " + e.getMessage());
            ok = false;
        }
        // The result is written whatever the outcome, including when alignment failed or was
        // refused.
        MolGeom.writeMol(plugin.getResultMolecule(), args[1]);
        System.out.println("result: " + (ok ? "aligned" : "not aligned") + ", written to " + args[1]);
        System.out.println("tanimoto: " + plugin.getVolumeTanimoto());
        String warning = plugin.getWarningMessage();
        if (warning != null && !warning.isEmpty()) {
            System.out.println("warning: " + warning);
        }
    }
}
