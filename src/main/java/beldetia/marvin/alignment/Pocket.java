package beldetia.marvin.alignment;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.Molecule;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a pocket, which consist of free waters, protein and
 * protein waters.
 */
public final class Pocket {

    private final List<Molecule> waters;
    private final Molecule protein;
    private final Supplier<Molecule> memoizedWaters;

    private Molecule watersToShow;

    /**
     * The list is kept by reference, not copied; the memoized fused molecule is built from it on
     * first use only, so later changes to the list do not reach getWatersOrig.
     */
    Pocket(List<Molecule> waters, Molecule protein) {
        this.waters = waters;
        this.protein = protein;
        this.memoizedWaters = Suppliers.memoize(new Supplier<Molecule>() {
            @Override
            public Molecule get() {
                Molecule result = new Molecule();
                for (Molecule water : waters) {
                    result.fuse(water);
                }
                return result;
            }
        });

    }
    /**
     * @return the free waters
     */
    public List<Molecule> getWaters() {
        return waters;
    }

    /**
     * 
     * @return detached original waters will be attached for every call,
     * when originals is guaranteed to remain untouched.
     */
    public Molecule getWatersOrig() {
        // Each call returns a fresh clone of the cached fused waters, so callers may change the
        // result without touching the cache.
        return memoizedWaters.get().cloneMolecule();
    }

    /**
     * @return the protein with protein waters
     */
    public Molecule getProtein() {
        return protein;
    }

    public static Pocket createFrom(Molecule importm) {
        Molecule protein = new Molecule();
        List<Molecule> waters = new ArrayList<Molecule>();
        // A fragment counts as water if it is a lone oxygen (hydrogens made explicit) or a
        // three-atom fragment that is a lone oxygen once its explicit hydrogens are made
        // implicit; everything else is fused into the protein.
        for (Molecule molecule : MolGeom.breakMol(importm)) {
            final int natoms = molecule.getAtomCount();
            if (natoms == 1 && molecule.getAtom(0).getAtno() == 8) {
                Hydrogenize.convertImplicitHToExplicit(molecule);
                waters.add(molecule);
            } else if (natoms == 3) {
                // The test runs on a clone so that the stored water keeps its explicit hydrogens.
                Molecule clone = molecule.cloneMolecule();
                Hydrogenize.convertExplicitHToImplicit(clone);
                if (clone.getAtomCount() == 1 && clone.getAtom(0).getAtno() == 8) {
                    waters.add(molecule);
                } else {
                    protein.fuse(molecule);
                }
            } else {
                protein.fuse(molecule);
            }
        }
        return new Pocket(waters, protein);
    }

    public void setWatersToShow(Molecule waters) {
        this.watersToShow = waters;
    }

    public Molecule getWatersToShow() {
        // Falls back lazily to a fresh copy of the original waters until a set call provides
        // another molecule.
        if (watersToShow == null) {
            watersToShow = getWatersOrig();
        }
        return watersToShow;
    }

}
