// Stand-in for outside code that can't be had: reads molecules from text or files, handing
// the formats on to CDK's readers.
package beldetia.formats;

import beldetia.struc.CdkBridge;
import beldetia.struc.Molecule;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IChemFile;
import org.openscience.cdk.io.CMLReader;
import org.openscience.cdk.io.MDLV2000Reader;
import org.openscience.cdk.io.MDLV3000Reader;
import org.openscience.cdk.io.iterator.IteratingSDFReader;
import org.openscience.cdk.smiles.SmilesParser;
import org.openscience.cdk.tools.manipulator.ChemFileManipulator;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Reads SMILES, molfile/SDF (V2000 and V3000) and CML ("mrv" files written by MolExporter)
 * by their content; a file's extension decides first when it is a known one.
 */
public class MolImporter {
    private enum Kind { SMILES, SDF, CML }

    private final BufferedReader lines;
    private final IteratingSDFReader sdf;
    private final Deque<Molecule> pending = new ArrayDeque<>();

    /** Opens a file of molecules. */
    public MolImporter(String fileName) throws IOException, MolFormatException {
        Kind kind = kindOf(fileName);
        if (kind == null) {
            String head;
            try (BufferedReader r = Files.newBufferedReader(Paths.get(fileName), StandardCharsets.UTF_8)) {
                char[] buf = new char[8192];
                int n = r.read(buf);
                head = n > 0 ? new String(buf, 0, n) : "";
            }
            kind = kindOfText(head);
        }
        if (kind == Kind.SDF) {
            sdf = new IteratingSDFReader(Files.newInputStream(Paths.get(fileName)), CdkBridge.builder());
            lines = null;
        } else if (kind == Kind.CML) {
            sdf = null;
            lines = null;
            for (IAtomContainer c : readCml(Files.newInputStream(Paths.get(fileName)))) {
                pending.add(CdkBridge.fromContainer(c));
            }
        } else {
            sdf = null;
            lines = Files.newBufferedReader(Paths.get(fileName), StandardCharsets.UTF_8);
        }
    }

    private static Kind kindOf(String fileName) {
        String f = fileName.toLowerCase();
        if (f.endsWith(".sdf") || f.endsWith(".sd") || f.endsWith(".mol")) {
            return Kind.SDF;
        }
        if (f.endsWith(".mrv") || f.endsWith(".cml") || f.endsWith(".xml")) {
            return Kind.CML;
        }
        if (f.endsWith(".smi") || f.endsWith(".smiles")) {
            return Kind.SMILES;
        }
        return null;
    }

    private static Kind kindOfText(String text) {
        String t = text.trim();
        if (t.startsWith("<")) {
            return Kind.CML;
        }
        if (t.contains("M  END") || t.contains("V2000") || t.contains("V3000")) {
            return Kind.SDF;
        }
        return Kind.SMILES;
    }

    /** The next molecule, or null at the end. */
    public Molecule read() throws IOException, MolFormatException {
        if (!pending.isEmpty()) {
            return pending.poll();
        }
        if (sdf != null) {
            return sdf.hasNext() ? CdkBridge.fromContainer(sdf.next()) : null;
        }
        if (lines != null) {
            for (String line = lines.readLine(); line != null; line = lines.readLine()) {
                if (!line.trim().isEmpty()) {
                    return importMol(line);
                }
            }
        }
        return null;
    }

    public void close() throws IOException {
        if (sdf != null) {
            sdf.close();
        }
        if (lines != null) {
            lines.close();
        }
    }

    /** Reads one molecule from SMILES, molfile/SDF or CML text. */
    public static Molecule importMol(String text) throws MolFormatException {
        if (text == null || text.trim().isEmpty()) {
            throw new MolFormatException("empty input");
        }
        try {
            IAtomContainer c;
            switch (kindOfText(text)) {
                case CML:
                    c = readCml(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).iterator().next();
                    break;
                case SDF:
                    if (text.contains("V3000")) {
                        try (MDLV3000Reader r = new MDLV3000Reader(new StringReader(text))) {
                            c = r.read(CdkBridge.builder().newAtomContainer());
                        }
                    } else {
                        try (MDLV2000Reader r = new MDLV2000Reader(new StringReader(text))) {
                            c = r.read(CdkBridge.builder().newAtomContainer());
                        }
                    }
                    break;
                default:
                    c = new SmilesParser(CdkBridge.builder()).parseSmiles(text.trim());
                    break;
            }
            if (c == null) {
                throw new MolFormatException("no molecule in input");
            }
            return CdkBridge.fromContainer(c);
        } catch (CDKException | IOException | RuntimeException ex) {
            throw new MolFormatException("cannot read molecule: " + ex.getMessage(), ex);
        }
    }

    private static Iterable<IAtomContainer> readCml(InputStream in) throws MolFormatException {
        try (CMLReader r = new CMLReader(in)) {
            IChemFile file = r.read(CdkBridge.builder().newInstance(IChemFile.class));
            java.util.List<IAtomContainer> all = ChemFileManipulator.getAllAtomContainers(file);
            if (all.isEmpty()) {
                throw new MolFormatException("no molecule in CML");
            }
            return all;
        } catch (CDKException | IOException ex) {
            throw new MolFormatException("cannot read CML: " + ex.getMessage(), ex);
        }
    }
}
