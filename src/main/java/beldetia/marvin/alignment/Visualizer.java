/*
 * Builds one fused Molecule for viewing an alignment. It is made from a clone of each aligned
 * molecule, optionally extended with correction atoms, ring-centre atoms and element-function
 * centres, and placed at the alignment nodes' coordinates. init must run first: it records shape
 * elements in the same order as the fused atoms so that indexOf turns a node into an atom index.
 * It then adds type-0 bonds for constraints, flattens the coordinates and opens any requested
 * output stream. showSteps re-flattens the coordinates and, in volume mode, serializes one volume
 * snapshot per call. closeFile closes the streams.
 */
package beldetia.marvin.alignment;

import beldetia.core.util.BondTable;
import beldetia.formats.MolExporter;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * visualization helper class for molecular alignments.
 */
class Visualizer {
    /**
     * Atom i of this molecule corresponds to shapeElements.get(i) and to coords[i].
     */
    Molecule fusedMolecule;
    /**
     * Interleaved x, y, z per atom, three times the fused atom count in length.
     */
    double[] flatCoords;
    double[][] coords;
    /**
     * Taken from the fused molecule before init adds any constraint bonds; connect uses it to find
     * an existing bond between two atoms.
     */
    BondTable bondTable;

    /**
     * These switches are read by both collectShapeElements and fillCoordinates, so they must not
     * change between the two, and must be set before init.
     */
    boolean showAtomNodes = false;
    boolean showExtraNodes = false;
    boolean centerCoords = false;
    boolean writeMolStream = false;
    boolean calcVolume = false;
    boolean showBondNodes = false;
    boolean showRingCenters = true;
    boolean useProximity = true;
    boolean useElementFns = false;
    MolExporter exporter;
    List<AlignmentMolecule> molecules;
    Molecule volumeMolecule;
    /**
     * Opened by init only when calcVolume is on and writeMolStream is off.
     */
    ObjectOutputStream serStream;

    VolumeOverlapGrid overlapGrid;

    /**
     * Numbers the vol_N.ser files that showSteps writes, starting at 0 and increasing by one per
     * call in volume mode.
     */
    int volumeIndex = 0;
    List<ShapeElement> shapeElements = new ArrayList<ShapeElement>();
    VolumeOverlap volumeOverlap;
    private final boolean verbose = false;

    public void setVol(VolumeOverlap volOv) {
        volumeOverlap = volOv;
    }

    public void setVg(VolumeOverlapGrid vg) {
        this.overlapGrid = vg;
    }

    public void setShowExtraNodes(boolean showExtraNodes) {
        this.showExtraNodes = showExtraNodes;
    }

    public void setShowRingCenter(boolean showRingCenter) {
        this.showRingCenters = showRingCenter;
    }

    /**
     * Linear search using equals; returns -1 when the element is absent. If a second equal element
     * turns up, it dumps the whole list to stderr and throws UnsupportedOperationException, so
     * every shown node must match exactly one entry.
     */
    private int indexOf(ShapeElement element) {
        int index = -1;
        for (int i = 0; i < shapeElements.size(); i++) {
            if (element.equals(shapeElements.get(i))) {
                if (index != -1) {
                    int j = 0;
                    for (ShapeElement e: shapeElements) {
                        System.err.println(j + " " + e);
                        j++;
                    }
                    System.err.println("");
                    System.err.println("want:");
                    System.err.println(element);
                    System.err.println("found: " + index + " and " + i);
                    throw new UnsupportedOperationException();
                }
                index = i;
            }
        }
        return index;
    }

    public void setWriteMolStream(boolean b) {
        writeMolStream = b;
    }

    public void setCalcVolume(boolean b) {
        calcVolume = b;
    }

    /**
     * Clones the original molecule, asks the AlignmentMolecule to add atoms for the selected extra
     * nodes, and appends the matching shape elements in that same order. In a NodeSum, correction
     * nodes sit between the real atoms and the ring centres. For example, with size 20, 12 real
     * atoms and 3 ring centres, corrections are indices 12 to 16 and ring centres 17 to 19.
     */
    private Molecule collectShapeElements(AlignmentMolecule am) {
        Molecule mol = am.getMoleculeOrig().cloneMolecule();
        for (int i = 0; i < am.getAtomCount(); i++)
            shapeElements.add(am.getNode(i));
        if (showExtraNodes) {
            am.addCorrectionAtoms(mol);
            NodeList nodes = am.nodes;
            if (nodes instanceof NodeSum) {
                NodeSum ns = (NodeSum) nodes;
                for (int i = ns.getRealAtomCount(); i < ns.size() - ns.getRingCenterCount(); i++) {
                    shapeElements.add(ns.get(i));
                }
            }
        }
        if (showRingCenters) {
            am.addRingCenterAtoms(mol, false);
            NodeList nodes = am.nodes;
            if (nodes instanceof NodeSum) {
                NodeSum ns = (NodeSum) nodes;
                for (int i = ns.size() - ns.getRingCenterCount(); i < ns.size(); i++) {
                    shapeElements.add(ns.get(i));
                }
            }
        }
        if (useElementFns) {
            am.addCenterAtoms(mol);
            // The two function centres are added only when supposedCenter is set, mirroring the
            // check in fillCoordinates.
            if (am.supposedCenter != null) {
                int id = am.getMolID();
                int dim = 0;
                int prio = 0;
                ElementFnSimple elementFn;
                ShapeElement se;

                elementFn = new ElementFnSimple(am.supposedCenter, 1);
                // Both function centers get the index am.nodes.size() read after
                // addCenterAtoms.
                se = new ShapeElementAtomic(id, am.nodes.size(), dim, prio, 1, elementFn, false);
                shapeElements.add(se);

                elementFn = new ElementFnSimple(am.actualCenter, 1);
                se = new ShapeElementAtomic(id, am.nodes.size(), dim, prio, 1, elementFn, false);
                shapeElements.add(se);
            }
        }
        return mol;
    }

    /**
     * Writes this molecule's coordinates into coords starting at where, in the order
     * collectShapeElements used, and returns the next free slot. Extra nodes are selected here by
     * type rather than by NodeSum index range. The two methods therefore line up only while those
     * ranges hold exactly the correction and ring-centre nodes.
     */
    private int fillCoordinates(AlignmentMolecule m, int where) {
        int j = where;
        for (int i = 0; i < m.getAtomCount(); i++)
            coords[j++] = m.getNode(i).getCrd();
        if (showExtraNodes) {
            for (int i = m.getAtomCount(); i < m.getNodeCount(); i++) {
                ShapeElement e = m.nodes.get(i);
                if (e instanceof ShapeElementCorrection) {
                    coords[j++] = e.getCrd();
                }
            }
        }
        if (showRingCenters) {
            for (int i = m.getAtomCount(); i < m.getNodeCount(); i++) {
                ShapeElement e = m.nodes.get(i);
                if (e instanceof ShapeElementRingCenter) {
                    coords[j++] = e.getCrd();
                }
            }
        }
        if (useElementFns) {
            if (m.supposedCenter != null) {
                coords[j++] = m.supposedCenter;
                coords[j++] = m.actualCenter;
            }
        }
        return j;
    }

    public void init(List<AlignmentMolecule> molList, List<? extends Interaction> interactions) {
        shapeElements.clear();
        this.molecules = molList;
        fusedMolecule = collectShapeElements(molList.get(0));
        // Molecule 0's clone is the base; each later clone is fused onto it, so its atoms and
        // shape elements follow in list order.
        for (int i = 1; i < molList.size(); i++)
            fusedMolecule.fuse(collectShapeElements(molList.get(i)));
        bondTable = fusedMolecule.getBondTable();
        // Sized from the fused atom count, which the fillCoordinates loop below must fill exactly.
        coords = new double[fusedMolecule.getAtomCount()][];
        int where = 0;
        for (int i = 0; i < molList.size(); i++)
            where = fillCoordinates(molList.get(i), where);
        flatCoords = new double[coords.length * 3];

        MolGeom.putCoordinates(fusedMolecule, coords);

        for (AlignmentMolecule m: molList) {
            // Only non-rigid molecules are cast to FlexibleMolecule. Their ring constraints,
            // wishes and selected proximity pairs become bonds.
            if (!m.isRigid()) {
                FlexibleMolecule f = (FlexibleMolecule) m;
                for (MolecularConstraint c: f.getRingConstraints()) {
                    connect(indexOf(c.getNode1()), indexOf(c.getNode2()));
                }
                if (f.getWishes() != null) {
                    for (MolecularConstraint c: f.getWishes()) {
                        connect(indexOf(c.getNode1()), indexOf(c.getNode2()));
                    }
                }

                if (useProximity) {
                    // A proximity pair is drawn only when at least one of its two nodes is a ring
                    // centre.
                    for (ShapeElementNode[] es: f.getProximityEnabledNodes()) {
                        if (es[0] instanceof ShapeElementRingCenter ||
                                es[1] instanceof ShapeElementRingCenter) {
                            connect(indexOf(es[0]), indexOf(es[1]));
                        }
                    }
                }
            }
        }

        /* connect constraints */
        if (interactions != null && !calcVolume) {
            // Always reports the number of interactions on stderr.
            System.err.println("ex: " + interactions.size());
            for (Interaction p: interactions) {
                int e1 = indexOf(p.getNode1());
                int e2 = indexOf(p.getNode2());
                // Skips interactions with a node that is not among the shown atoms (index -1), and
                // any interaction that is not an AlignmentConstraint.
                if (e1 != -1 && e2 != -1 && p instanceof AlignmentConstraint) {
                    connect(e1, e2);
                }
            }
        }

        if (volumeOverlap != null) {
            // Pair constraints are drawn only with extra nodes shown, and selected constraints
            // only with ring centres shown.
            if (showExtraNodes) {
                for (int i = 0; i < volumeOverlap.pairConstraints.size(); i++) {
                    VolumeOverlapConstraint vo = volumeOverlap.pairConstraints.get(i);
                    connect(indexOf(vo.getNode1()), indexOf(vo.getNode2()));
                }
            }
            if (showRingCenters) {
                for (int i = 0; i < volumeOverlap.selectedConstraints.size(); i++) {
                    VolumeOverlapConstraint vo = volumeOverlap.selectedConstraints.get(i);
                    connect(indexOf(vo.getNode1()), indexOf(vo.getNode2()));
                }
            }
        }

        if (centerCoords)
            MolGeom.center(coords);

        int index = 0;
        for (double[] x: coords) {
            flatCoords[index++] = x[0];
            flatCoords[index++] = x[1];
            flatCoords[index++] = x[2];
        }
        // The file name comes from the current time in milliseconds. A failure is only printed,
        // which leaves exporter without a new value.
        if (writeMolStream && !calcVolume) {
            String name = "" + System.currentTimeMillis() + ".sdf";
            System.err.println("write stream to: " + name);
            try {
                exporter = new MolExporter(new FileOutputStream(name), "sdf");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Each stream opens only when the other flag is off, so turning on both flags opens
        // neither.
        if (calcVolume && !writeMolStream) {
            String name = "2strucSingleCol_2.ser";
            try {
                serStream = new ObjectOutputStream(new FileOutputStream(name));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * e1 and e2 are atom indices in fusedMolecule. A missing bond is added with type 0; an
     * existing bond between the pair is switched to type 0.
     */
    private void connect(int e1, int e2) {
        if (bondTable.getBondIndex(e1, e2) == -1) {
            MolAtom a1 = fusedMolecule.getAtom(e1);
            MolAtom a2 = fusedMolecule.getAtom(e2);
            MolBond mb = new MolBond(a1, a2);
            mb.setType(0);
            fusedMolecule.add(mb);
        } else {
            fusedMolecule.getBond(bondTable.getBondIndex(e1, e2)).setType(0);
        }
    }

    /**
     * shows all active molecule states.
     */
    public void showSteps() {
        // Copies coords into flatCoords again, using the same layout as init.
        int index = 0;
        for (double[] x: coords) {
            flatCoords[index++] = x[0];
            flatCoords[index++] = x[1];
            flatCoords[index++] = x[2];
        }
        // Requires setVg to have been called. Each call clones the fused molecule, puts the
        // current coords on it, updates the grid, fills its volume data and writes it to the next
        // vol_N.ser file.
        if (calcVolume) {

            volumeMolecule = fusedMolecule.cloneMolecule();
            MolGeom.putCoordinates(volumeMolecule, coords);
            try {
                overlapGrid.update();
                overlapGrid.fillVolData(volumeMolecule);
                String name = "vol_" + (volumeIndex++) + ".ser";
                ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(name));
                os.writeObject(volumeMolecule);
                os.close();
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure in the snapshot prints a stack trace and ends the JVM with status 0.
                System.exit(0);
            }
        }
    }

    /**
     * Closes the streams that init opened; one that was not opened, or failed to open, is null.
     */
    public void closeFile() {
        if (exporter != null) {
            try {
                exporter.close();
            } catch (MolExportException e) {
                e.printStackTrace();
                // A failure to close either stream also prints a stack trace and exits with status
                // 0.
                System.exit(0);
            } catch (IOException e) {
                e.printStackTrace();
                System.exit(0);
            }
        }
        if (serStream != null) {
            try {
                serStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                System.exit(0);
            }
        }

    }

    double maxDistance = 10.0;

}
