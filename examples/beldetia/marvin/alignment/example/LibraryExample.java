package beldetia.marvin.alignment.example;

import beldetia.license.LicenseException;
import beldetia.marvin.alignment.Alignment;
import beldetia.marvin.alignment.AlignmentException;
import beldetia.marvin.alignment.Pharmacophore3D;
import beldetia.marvin.alignment.RotatableBondDetector;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.Locale;

/**
 * The library used from code: reads a molecule file and, for its first two molecules, prints the
 * rotatable bonds and the pharmacophore features of the first, then aligns the pair.
 *
 * Usage: LibraryExample file (MOL, SDF or SMILES; 2D input is cleaned to 3D for the features).
 */
public final class LibraryExample {

    private LibraryExample() {
    }

    public static void main(String[] args) throws IOException, AlignmentException {
        if (args.length != 1) {
            System.err.println("usage: LibraryExample <molecule file with at least two molecules>");
            System.exit(2);
        }
        Molecule[] mols = MolGeom.readMols(args[0]);
        if (mols.length < 2) {
            System.err.println(args[0] + ": two molecules are needed, found " + mols.length);
            System.exit(1);
        }
        Molecule first = mols[0];
        Molecule second = mols[1];

        System.out.println("Rotatable bonds of the first molecule (atoms numbered from 1):");
        // The detector reads aromatic bonds as such, so it is given an aromatized copy, as the
        // alignment model does.
        Molecule aromatized = first.cloneMolecule();
        // The level argument passed here must match the one the alignment model uses, because the
        // detector sees only the bond orders that aromatization leaves.
        aromatized.aromatize(1);
        RotatableBondDetector detector = new RotatableBondDetector(aromatized, false);
        // Bond indices come from the aromatized copy, so the detector query and getBond must both
        // use that copy and not the molecule as read.
        for (int b = 0; b < aromatized.getBondCount(); b++) {
            if (detector.isRotatableBond(b)) {
                MolBond bond = aromatized.getBond(b);
                System.out.println("  " + label(aromatized, bond.getAtom1()) + " - "
                        + label(aromatized, bond.getAtom2()));
            }
        }

        System.out.println("Pharmacophore features of the first molecule:");
        Molecule first3d = first;
        // Cleaning happens on a copy, so first keeps the coordinates it was read with and goes to
        // the alignment below unchanged.
        if (first.getDim() != 3) {
            first3d = first.cloneMolecule();
            first3d.clean(3, null);
        }
        Pharmacophore3D pharmacophore = new Pharmacophore3D(first3d);
        Molecule features = pharmacophore.getPharmacophore();
        int[] colors = pharmacophore.getColors();
        int hydrogens = 0;
        int lonePairs = 0;
        // colors runs parallel to the atoms of features, so index i names the same point in both.
        // Hydrogen and lone pair points are only counted, not listed.
        for (int i = 0; i < colors.length; i++) {
            if (Pharmacophore3D.isH(colors[i])) {
                hydrogens++;
            } else if (Pharmacophore3D.isLP(colors[i])) {
                lonePairs++;
            } else {
                MolAtom atom = features.getAtom(i);
                System.out.println(String.format(Locale.ROOT, "  %-4s %-12s at (%.2f, %.2f, %.2f)",
                        label(features, atom), Pharmacophore3D.typeLabel(colors[i]),
                        atom.getX(), atom.getY(), atom.getZ()));
            }
        }
        System.out.println("  and " + hydrogens + " hydrogen and " + lonePairs + " lone pair points");

        System.out.println("Alignment of the two molecules:");
        Alignment alignment = new Alignment();
        try {
            alignment.addMolecule(first, false, true);
            alignment.addMolecule(second, false, true);
            alignment.align();
            System.out.println(String.format(Locale.ROOT, "  tanimoto %.3f, volume score %.3f, rmsd %.3f",
                    alignment.tanimoto(), alignment.getVolumeScore(), alignment.getRmsd()));
        } catch (LicenseException e) {
            System.out.println("  refused: " + e.getMessage());
        }
    }

    private static String label(Molecule mol, MolAtom atom) {
        // Atoms are shown 1-based, so the third atom, if it is a carbon, prints as C3.
        return atom.getSymbol() + (mol.indexOf(atom) + 1);
    }
}
