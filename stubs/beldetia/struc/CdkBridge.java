// Stand-in helper for outside code that can't be had: converts the molecule model to and from
// CDK atom containers, so the stand-ins can hand chemistry on to CDK.
package beldetia.struc;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.silent.SilentChemObjectBuilder;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import java.util.Map;

/**
 * Atom i of the container is atom i of the molecule, bond j is bond j. Explicit hydrogens are
 * atoms, implicit ones are counts. Pseudo atoms become CDK pseudo atoms that remember their
 * atomic number. Aromatic bonds are given a Kekule structure where CDK can find one, and keep
 * their aromatic flags.
 */
public final class CdkBridge {
    /** Property of a CDK pseudo atom holding the model's atomic number. */
    public static final String PSEUDO_ATNO = "beldetia.atno";

    private CdkBridge() {
    }

    public static IChemObjectBuilder builder() {
        return SilentChemObjectBuilder.getInstance();
    }

    /** Dimension the coordinates really have: the molecule's, else guessed from the atoms. */
    static int coordinateDim(Molecule mol) {
        if (mol.getDim() == 2 || mol.getDim() == 3) {
            return mol.getDim();
        }
        int d = 0;
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            if (a.getZ() != 0) {
                return 3;
            }
            if (a.getX() != 0 || a.getY() != 0) {
                d = 2;
            }
        }
        return d;
    }

    public static IAtomContainer toContainer(Molecule mol) {
        IChemObjectBuilder bld = builder();
        IAtomContainer c = bld.newAtomContainer();
        int dim = coordinateDim(mol);
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            IAtom ca;
            if (a.isPseudo()) {
                IPseudoAtom p = bld.newInstance(IPseudoAtom.class, a.getAliasstr() != null ? a.getAliasstr() : "*");
                p.setAtomicNumber(0);
                p.setProperty(PSEUDO_ATNO, a.getAtno());
                ca = p;
            } else {
                ca = bld.newInstance(IAtom.class, a.getSymbol());
                ca.setAtomicNumber(a.getAtno());
            }
            ca.setFormalCharge(a.getCharge());
            if (a.getMassno() > 0) {
                ca.setMassNumber(a.getMassno());
            }
            ca.setImplicitHydrogenCount(a.getImplicitHcount());
            if (dim == 3) {
                ca.setPoint3d(new Point3d(a.getX(), a.getY(), a.getZ()));
            } else if (dim == 2) {
                ca.setPoint2d(new Point2d(a.getX(), a.getY()));
            }
            if (a.getAtomMap() > 0) {
                ca.setProperty(CDKConstants.ATOM_ATOM_MAPPING, a.getAtomMap());
            }
            c.addAtom(ca);
            for (int r = 0; r < a.getRadical(); r++) {
                c.addSingleElectron(i);
            }
        }
        boolean aromatic = false;
        for (int b = 0; b < mol.getBondCount(); b++) {
            MolBond mb = mol.getBond(b);
            IAtom a1 = c.getAtom(mol.indexOf(mb.getAtom1())), a2 = c.getAtom(mol.indexOf(mb.getAtom2()));
            IBond cb = bld.newInstance(IBond.class, a1, a2, orderOf(mb.getType()));
            if (mb.getType() == MolBond.AROMATIC) {
                aromatic = true;
                cb.setIsAromatic(true);
                a1.setIsAromatic(true);
                a2.setIsAromatic(true);
            }
            int st = mb.getFlags() & MolBond.STEREO1_MASK;
            cb.setStereo(st == MolBond.STEREO1_UP ? IBond.Stereo.UP : st == MolBond.STEREO1_DOWN ? IBond.Stereo.DOWN
                    : st == MolBond.STEREO1_MASK ? IBond.Stereo.UP_OR_DOWN : IBond.Stereo.NONE);
            c.addBond(cb);
        }
        if (aromatic) {
            try {
                Kekulization.kekulize(c);
            } catch (CDKException ex) {
                // no Kekule structure: the bonds stay aromatic with unset order
            }
        }
        for (String k : mol.properties().getKeys()) {
            c.setProperty(k, mol.properties().get(k));
        }
        return c;
    }

    static IBond.Order orderOf(int type) {
        switch (type) {
            case MolBond.DOUBLE: return IBond.Order.DOUBLE;
            case MolBond.TRIPLE: return IBond.Order.TRIPLE;
            case MolBond.AROMATIC: return IBond.Order.UNSET;
            default: return IBond.Order.SINGLE;
        }
    }

    /** Model bond type of a CDK bond: its order, or aromatic when the order is unset. */
    static int typeOf(IBond b) {
        IBond.Order o = b.getOrder();
        if (o == null || o == IBond.Order.UNSET) {
            return b.isAromatic() ? MolBond.AROMATIC : MolBond.SINGLE;
        }
        switch (o) {
            case DOUBLE: return MolBond.DOUBLE;
            case TRIPLE:
            case QUADRUPLE:
            case QUINTUPLE:
            case SEXTUPLE: return MolBond.TRIPLE;
            default: return MolBond.SINGLE;
        }
    }

    public static Molecule fromContainer(IAtomContainer c) {
        Molecule m = new Molecule();
        boolean has3d = false, has2d = false;
        for (IAtom ca : c.atoms()) {
            has3d |= ca.getPoint3d() != null;
            has2d |= ca.getPoint2d() != null;
        }
        for (IAtom ca : c.atoms()) {
            int atno = ca.getAtomicNumber() == null ? 0 : ca.getAtomicNumber();
            if (ca instanceof IPseudoAtom) {
                Object p = ca.getProperty(PSEUDO_ATNO);
                atno = p instanceof Integer ? (Integer) p : 0;
            }
            MolAtom a = new MolAtom(atno);
            if (ca instanceof IPseudoAtom && ca.getProperty(PSEUDO_ATNO) == null) {
                a.setAliasstr(((IPseudoAtom) ca).getLabel());
            }
            if (has3d && ca.getPoint3d() != null) {
                a.setXYZ(ca.getPoint3d().x, ca.getPoint3d().y, ca.getPoint3d().z);
            } else if (ca.getPoint2d() != null) {
                a.setXYZ(ca.getPoint2d().x, ca.getPoint2d().y, 0);
            }
            a.setCharge(ca.getFormalCharge() == null ? 0 : ca.getFormalCharge());
            if (ca.getMassNumber() != null) {
                a.setMassno(ca.getMassNumber());
            }
            Object map = ca.getProperty(CDKConstants.ATOM_ATOM_MAPPING);
            if (map instanceof Integer) {
                a.setAtomMap((Integer) map);
            }
            a.setRadical(c.getConnectedSingleElectronsCount(ca));
            m.add(a);
        }
        for (IBond cb : c.bonds()) {
            int i = c.indexOf(cb.getBegin()), j = c.indexOf(cb.getEnd());
            IBond.Stereo st = cb.getStereo();
            boolean inverted = st == IBond.Stereo.UP_INVERTED || st == IBond.Stereo.DOWN_INVERTED || st == IBond.Stereo.UP_OR_DOWN_INVERTED;
            MolBond b = inverted ? new MolBond(m.getAtom(j), m.getAtom(i), typeOf(cb)) : new MolBond(m.getAtom(i), m.getAtom(j), typeOf(cb));
            if (st == IBond.Stereo.UP || st == IBond.Stereo.UP_INVERTED) {
                b.setFlags(MolBond.STEREO1_UP, MolBond.STEREO1_MASK);
            } else if (st == IBond.Stereo.DOWN || st == IBond.Stereo.DOWN_INVERTED) {
                b.setFlags(MolBond.STEREO1_DOWN, MolBond.STEREO1_MASK);
            } else if (st == IBond.Stereo.UP_OR_DOWN || st == IBond.Stereo.UP_OR_DOWN_INVERTED) {
                b.setFlags(MolBond.STEREO1_MASK, MolBond.STEREO1_MASK);
            }
            m.add(b);
        }
        for (int i = 0; i < c.getAtomCount(); i++) {
            Integer h = c.getAtom(i).getImplicitHydrogenCount();
            MolAtom a = m.getAtom(i);
            if (h != null && h != a.getValenceModelHcount()) {
                a.setImplicitHcount(h);
            }
        }
        for (Map.Entry<Object, Object> e : c.getProperties().entrySet()) {
            if (e.getKey() instanceof String && e.getValue() != null && !((String) e.getKey()).startsWith("cdk:")) {
                m.properties().set((String) e.getKey(), e.getValue());
            }
        }
        boolean placed = m.getAtomCount() == 1 && (has2d || has3d);
        for (int i = 0; i < m.getAtomCount() && !placed; i++) {
            MolAtom a = m.getAtom(i);
            placed = a.getX() != 0 || a.getY() != 0 || a.getZ() != 0;
        }
        m.setDim(!placed ? 0 : has3d ? 3 : 2);
        return m;
    }
}
