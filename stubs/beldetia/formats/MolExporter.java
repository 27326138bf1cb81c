// Stand-in for outside code that can't be had: writes molecules to a stream, handing the
// formats on to CDK's writers.
package beldetia.formats;

import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.io.MolExportException;
import beldetia.struc.CdkBridge;
import beldetia.struc.Molecule;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.io.CMLWriter;
import org.openscience.cdk.io.IChemObjectWriter;
import org.openscience.cdk.io.MDLV2000Writer;
import org.openscience.cdk.io.SDFWriter;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.stereo.StereoElementFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Formats: "sdf", "mol" (molfile), "smiles"/"smi" (one line per molecule) and "mrv"/"cml"
 * (written as CML). Options after a ':' are ignored.
 */
public class MolExporter {
    private final String format;
    private final Writer out;
    private final IChemObjectWriter writer;

    public MolExporter(OutputStream os, String format) throws MolExportException {
        String f = format == null ? "" : format.toLowerCase().trim();
        int colon = f.indexOf(':');
        this.format = colon >= 0 ? f.substring(0, colon) : f;
        this.out = new OutputStreamWriter(os, StandardCharsets.UTF_8);
        switch (this.format) {
            case "sdf": writer = new SDFWriter(out); break;
            case "mol": writer = new MDLV2000Writer(out); break;
            case "mrv":
            case "cml": writer = new CMLWriter(os); break;
            case "smiles":
            case "smi": writer = null; break;
            default: throw new MolExportException("unsupported format: " + format);
        }
    }

    public void write(Molecule mol) throws MolExportException, IOException {
        IAtomContainer c = CdkBridge.toContainer(mol);
        for (String k : mol.properties().getKeys()) {
            c.setProperty(k, MPropHandler.convertToString(mol.properties(), k));
        }
        try {
            if (writer == null) {
                addStereo(c, mol.getDim());
                out.write(new SmilesGenerator(SmiFlavor.Stereo | SmiFlavor.UseAromaticSymbols).create(c));
                out.write('\n');
            } else {
                writer.write(c);
            }
        } catch (CDKException ex) {
            throw new MolExportException("cannot write " + format + ": " + ex.getMessage(), ex);
        }
    }

    private static void addStereo(IAtomContainer c, int dim) {
        if (dim == 3) {
            c.setStereoElements(StereoElementFactory.using3DCoordinates(c).createAll());
        } else if (dim == 2) {
            c.setStereoElements(StereoElementFactory.using2DCoordinates(c).createAll());
        }
    }

    public void close() throws MolExportException, IOException {
        if (writer != null) {
            writer.close();
        }
        out.close();
    }
}
