package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

/**
 * Receives intermediate coordinates while an alignment runs.
 */
interface AlignmentObserver {

    void updateCoordinates(Molecule molecule);
}
