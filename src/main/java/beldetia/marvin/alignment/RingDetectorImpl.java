/*
 * Answers ring-bond and aromatic or aliphatic ring queries by forwarding each call to a Ring
 * calculator that the constructor sets up once on a clone of the molecule.
 */
package beldetia.marvin.alignment;

import beldetia.calculations.Ring;
import beldetia.struc.Molecule;

final class RingDetectorImpl implements RingDetector {

    private final Ring ring;

    public RingDetectorImpl(final Molecule molecule) {
        final Molecule ringMol = molecule.cloneMolecule();
        this.ring = new Ring();
        this.ring.setLicenseEnvironment("3D Alignment");
        this.ring.setMolecule(ringMol, 1);

        // The asserts check that the clone has the same atom and bond counts, so that bond indices
        // passed to isRingBond match the caller's molecule.
        assert ringMol.getAtomCount() == molecule.getAtomCount();
        assert ringMol.getBondCount() == molecule.getBondCount();
    }

    @Override
    public boolean isRingBond(int bondIndex) {
        return this.ring.isRingBond(bondIndex);
    }

    @Override
    public int[][] aromaticRings() {
        return this.ring.aromaticRings();
    }

    @Override
    public int[][] aliphaticRings() {
        return ring.aliphaticRings();
    }
}
