// Stand-in for outside code that can't be had: the base class of calculator plug-ins, the part
// of the plug-in host a plug-in extends. A host program gives the plug-in its licence
// environment, its parameters and its input molecule, calls run() and then the plug-in's getters.
package beldetia.marvin.plugin;

import beldetia.struc.Molecule;

import java.util.Properties;

public abstract class CalculatorPlugin {

    /** The environment the plug-in's licence checks are made for. */
    protected String licenseEnvironment = "";

    public void setLicenseEnvironment(String environment) {
        licenseEnvironment = environment == null ? "" : environment;
    }

    /** Sets the calculation parameters from string properties. */
    public abstract void setParameters(Properties params) throws PluginException;

    /** Runs the calculation on the input molecule; false if it gave no result. */
    public abstract boolean run() throws PluginException;

    /** Receives the (standardized) input molecule. */
    protected abstract void setInputMolecule(Molecule mol) throws PluginException;

    /** Brings the input molecule into the form the plug-in works on; by default unchanged. */
    public void standardize(Molecule mol) {
    }

    /** Whether the plug-in takes a molecule of several fragments as one input. */
    public boolean handlesMultiFragmentMolecules() {
        return false;
    }

    /**
     * Sets the input molecule: a copy of it is standardized and passed to setInputMolecule, so
     * the caller's molecule is left as it is.
     */
    public void setMolecule(Molecule mol) throws PluginException {
        if (mol == null) {
            throw new PluginException("No input molecule.");
        }
        if (!handlesMultiFragmentMolecules() && fragmentCount(mol) > 1) {
            throw new PluginException("The plug-in does not handle molecules of several fragments.");
        }
        Molecule copy = mol.cloneMolecule();
        standardize(copy);
        setInputMolecule(copy);
    }

    private static int fragmentCount(Molecule mol) {
        int[][] ctab = mol.getCtab();
        boolean[] seen = new boolean[ctab.length];
        int[] stack = new int[ctab.length];
        int count = 0;
        for (int start = 0; start < ctab.length; start++) {
            if (seen[start]) {
                continue;
            }
            count++;
            seen[start] = true;
            int top = 0;
            stack[top++] = start;
            while (top > 0) {
                for (int nb : ctab[stack[--top]]) {
                    if (!seen[nb]) {
                        seen[nb] = true;
                        stack[top++] = nb;
                    }
                }
            }
        }
        return count;
    }
}
