// Stand-in for outside code that can't be had: the molecule of the molecule model, written
// from what the project's files call on it. The chemistry (symmetry classes, aromaticity,
// stereo perception, coordinates, formats) is handed on to CDK through CdkBridge.
package beldetia.struc;

import beldetia.calculations.clean.Cleaner;
import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.formats.MolExporter;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.graph.GraphUtil;
import org.openscience.cdk.graph.invariant.Canon;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** A molecule: atoms and bonds, the dimension of its coordinates and named properties. */
public class Molecule extends MoleculeGraph {
    private int dim;
    private final PropertyMap properties = new PropertyMap();
    private StereoCalc stereoCalc;

    public Molecule() {
    }

    /** Named values of a molecule, in insertion order. */
    public static final class PropertyMap {
        private final Map<String, Object> values = new LinkedHashMap<>();

        public String[] getKeys() { return values.keySet().toArray(new String[0]); }
        public Object get(String key) { return values.get(key); }
        public void set(String key, Object value) {
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, value);
            }
        }
        public void clear() { values.clear(); }
    }

    /** Dimension of the coordinates: 0 (none), 2 or 3. */
    public int getDim() { return dim; }
    public void setDim(int dim) { this.dim = dim; }

    public PropertyMap properties() { return properties; }

    /** The property as a string, or null. */
    public String getProperty(String key) {
        Object v = properties.get(key);
        return v == null ? null : v instanceof String ? (String) v : beldetia.marvin.io.MPropHandler.convertToString(properties, key);
    }

    public void setProperty(String key, String value) { properties.set(key, value); }
    public void clearProperties() { properties.clear(); }

    /** Adds the bond and registers it with its atoms. */
    @Override
    public void add(MolBond bond) {
        bond.getAtom1().bonds.add(bond);
        bond.getAtom2().bonds.add(bond);
        super.add(bond);
    }

    public void removeBond(MolBond bond) {
        if (bonds.remove(bond)) {
            bond.getAtom1().bonds.remove(bond);
            bond.getAtom2().bonds.remove(bond);
            changed();
        }
    }

    public void removeBond(int i) { removeBond(bonds.get(i)); }

    /** Removes the atom and its bonds; later atoms move down by one index. */
    public void removeAtom(int i) {
        MolAtom a = atoms.get(i);
        for (MolBond b : new ArrayList<>(a.bonds)) {
            removeBond(b);
        }
        atoms.remove(i);
        changed();
    }

    public void removeAtom(MolAtom atom) {
        int i = indexOf(atom);
        if (i >= 0) {
            removeAtom(i);
        }
    }

    /** Deep copy of atoms, bonds, dimension and properties, of the same class. */
    public Molecule cloneMolecule() {
        Molecule m;
        try {
            m = getClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            m = new Molecule();
        }
        m.copyFrom(this);
        m.dim = dim;
        for (String k : properties.getKeys()) {
            m.properties.set(k, properties.get(k));
        }
        return m;
    }

    private void copyFrom(Molecule other) {
        Map<MolAtom, MolAtom> map = new IdentityHashMap<>();
        for (MolAtom a : other.atoms) {
            MolAtom c = a.copy();
            map.put(a, c);
            add(c);
        }
        for (MolBond b : other.bonds) {
            add(b.copyFor(map.get(b.getAtom1()), map.get(b.getAtom2())));
        }
    }

    /** Appends copies of the other molecule's atoms and bonds; the other is left unchanged. */
    public void fuse(Molecule other) {
        dim = atoms.isEmpty() ? other.dim : Math.max(dim, other.dim);
        copyFrom(other);
    }

    /**
     * Fills inv (at least getAtomCount() long) with graph invariants: equal numbers for
     * symmetry-equivalent atoms, numbered 1, 2, ... in the order of CDK's symmetry classes.
     */
    public void getGrinv(int[] inv) {
        IAtomContainer c = CdkBridge.toContainer(this);
        long[] sym = Canon.symmetry(c, GraphUtil.toAdjList(c));
        long[] distinct = Arrays.stream(sym).sorted().distinct().toArray();
        for (int i = 0; i < sym.length; i++) {
            inv[i] = Arrays.binarySearch(distinct, sym[i]) + 1;
        }
    }

    /**
     * Parity of a tetrahedral stereo centre from the coordinates: 0 not a centre, 1 odd,
     * 2 even, 3 a centre with no usable geometry. See StereoCalc.
     */
    public int getParity(int i) { return stereo().parity(i); }

    /** CIP label of a tetrahedral stereo centre: 0 none, 1 R, 2 S. */
    public int getChirality(int i) { return stereo().chirality(i); }

    /** Double bond geometry: 0 none, 1 Z (cis), 2 E (trans), 3 stereo bond without geometry. */
    public int getStereo2(MolBond b) { return stereo().doubleBond(b); }

    /** The stereo perception of the last call while the structure is the same. */
    private StereoCalc stereo() {
        if (stereoCalc == null || !stereoCalc.valid()) {
            stereoCalc = new StereoCalc(this);
        }
        return stereoCalc.now();
    }

    /**
     * Aromatizes (a method above 0, by CDK's aromaticity over all rings) or, with
     * method 0, turns aromatic bonds into a Kekule structure. Hydrogen counts are kept. Pseudo
     * atoms (lone pairs) are left out of CDK's copy, as the valence model does not count them.
     */
    public void aromatize(int method) {
        int[] h = hydrogenCounts();
        Molecule real = cloneMolecule();
        for (int i = real.getAtomCount() - 1; i >= 0; i--) {
            if (real.getAtom(i).isPseudo()) {
                real.removeAtom(i);
            }
        }
        IAtomContainer c = CdkBridge.toContainer(real);
        if (method > 0) {
            try {
                new Aromaticity(ElectronDonation.daylight(), Cycles.or(Cycles.all(), Cycles.all(6))).apply(c);
            } catch (org.openscience.cdk.exception.CDKException ex) {
                return;
            }
        }
        for (int b = 0, k = 0; b < bonds.size(); b++) {
            MolBond mb = bonds.get(b);
            if (!mb.getAtom1().isPseudo() && !mb.getAtom2().isPseudo()) {
                IBond cb = c.getBond(k++);
                mb.setType(method > 0 && cb.isAromatic() ? MolBond.AROMATIC : CdkBridge.typeOf(cb));
            }
        }
        keepHydrogenCounts(h);
    }

    /** Aromatizes (true) or dearomatizes (false). */
    public void aromatize(boolean aromatize) { aromatize(aromatize ? 1 : 0); }

    private int[] hydrogenCounts() {
        int[] h = new int[atoms.size()];
        for (int i = 0; i < h.length; i++) {
            h[i] = atoms.get(i).getImplicitHcount();
        }
        return h;
    }

    /** After bond type changes: fixes an atom's hydrogen count where the valence model moved it. */
    private void keepHydrogenCounts(int[] h) {
        for (int i = 0; i < h.length; i++) {
            MolAtom a = atoms.get(i);
            a.setImplicitHcount(a.getValenceModelHcount() == h[i] ? -1 : h[i]);
        }
    }

    /** Adds explicit hydrogens (true) or turns them into implicit ones (false). */
    public void hydrogenize(boolean add) {
        if (add) {
            Hydrogenize.convertImplicitHToExplicit(this);
        } else {
            Hydrogenize.convertExplicitHToImplicit(this);
        }
    }

    /** Generates coordinates of the given dimension; see Cleaner. */
    public void clean(int dim, String options) { Cleaner.clean(this, dim, options); }

    /**
     * Marks atoms over their valence (MolAtom.hasValenceError) and returns whether all are fine.
     */
    public boolean valenceCheck() {
        boolean ok = true;
        for (MolAtom a : atoms) {
            int[] allowed = PeriodicSystem.allowedValences(a.getAtno(), a.getCharge());
            boolean err = !a.isPseudo() && allowed.length > 0 && a.getValence() + a.getRadical() > allowed[allowed.length - 1];
            a.setValenceError(err);
            ok &= !err;
        }
        return ok;
    }

    /** Expands S-groups into plain atoms; the model keeps no S-groups, so atoms are already plain. */
    public void ungroupSgroups() {
    }

    /** The molecule as text in the given format (see MolExporter). */
    public String toFormat(String format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            MolExporter ex = new MolExporter(out, format);
            ex.write(this);
            ex.close();
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot write " + format + ": " + e.getMessage(), e);
        }
        return out.toString(StandardCharsets.UTF_8).trim();
    }

    /** Sets every atom's hybridization state from its bonds (MolAtom.HS_*). */
    public void calcHybridization() {
        for (MolAtom a : atoms) {
            int state;
            if (a.isPseudo()) {
                state = MolAtom.HS_UNKNOWN;
            } else if (a.getAtno() <= 2) {
                state = MolAtom.HS_S;
            } else {
                int doubles = 0, triples = 0, arom = 0;
                for (MolBond b : a.bonds) {
                    switch (b.getType()) {
                        case MolBond.DOUBLE: doubles++; break;
                        case MolBond.TRIPLE: triples++; break;
                        case MolBond.AROMATIC: arom++; break;
                        default: break;
                    }
                }
                state = triples > 0 || doubles > 1 ? MolAtom.HS_SP : doubles > 0 || arom > 0 ? MolAtom.HS_SP2 : MolAtom.HS_SP3;
            }
            a.setHybridizationState(state);
        }
    }

    @Override
    public String toString() {
        try {
            return toFormat("smiles");
        } catch (RuntimeException ex) {
            return "Molecule[" + getAtomCount() + " atoms]";
        }
    }
}
