/*
 * Tracks one molecule's alignment status as an int bit set, together with its aligned coordinates
 * and the number of dihedrals used. setStatus only adds flags. The clean methods and the two reset
 * methods remove chosen flags, either singly or in groups between alignment runs. The query
 * methods each test one bit, isError combines three of them, and detailedInfo turns every set flag
 * into tab-separated text. clone carries over status and dihedralCount and reuses the same
 * alignedCrd array reference.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;

import java.io.Serializable;

/**
 *
 *
 * Status info related to a molecule, like exception report or problem report.
 *
 *
 */

public class StatusMol implements Serializable {
    /**
     * Each constant is a distinct single bit, so any combination of them fits in status through
     * bitwise OR and can be tested independently with AND.
     */
    static final public int BUG = 4;
    static final public int MOL_IS_NOT_3D = 8;
    static final public int RING_VIOLATION = 16;
    static final public int MOL_IS_NOT_ONE_FRAGMENT = 32;
    static final public int MOL_IS_RIGID = 64;
    static final public int PATH_IS_RIGID = 128;
    static final public int PROXIMITY_VIOLATION = 256;
    static final public int LINEAR_BONDANGLE = 512;
    static final public int REOPTIMIZED = 8192;
    static final public int FORCEDRIGID = 16384;
    static final public int TRIPLEBOND_PRESENT = 32768;

    /**
     * Status flag of the current alignment.
     */
    int status = 0;

    /**
     * Aligned coordinates of this molecule.
     */
    double[][] alignedCrd;

    /**
     * Set only through the constructor; detailedInfo and getMolID report it.
     */
    int molID;

    /**
     * Number of dihedrals involved in flexible alignment. It is known only after
     * the actual alignment.
     */
    int dihedralCount = 0;

    public StatusMol(int molID) {
        this.molID = molID;
    }

    @Override
    protected StatusMol clone() {
        // The clone gets the same alignedCrd array object, not a copy, so row edits made through
        // one instance are visible through the other.
        StatusMol newMol = new StatusMol(molID);
        newMol.status = status;
        newMol.alignedCrd = alignedCrd;
        newMol.dihedralCount = dihedralCount;
        return newMol;
    }

    /**
     * Resets the molecule for the FindNext method.
     */
    public void resetForFindNext() {
        // OR followed by XOR with the same mask always forces the mask bits to zero and leaves all
        // other bits alone. With status 80 (RING_VIOLATION 16 + MOL_IS_RIGID 64) and mask 8464,
        // the OR gives 8528 and the XOR gives 64, so only MOL_IS_RIGID stays set.
        int mask = PROXIMITY_VIOLATION | RING_VIOLATION | REOPTIMIZED;
        status |= mask;
        status ^= mask;
    }

    public void cleanProxViolation() {
        int mask = PROXIMITY_VIOLATION;
        status |= mask;
        status ^= mask;
    }


    public void cleanRingViolation() {
        int mask = RING_VIOLATION;
        status |= mask;
        status ^= mask;
    }

    public void cleanRigidMol() {
        int mask = MOL_IS_RIGID;
        status |= mask;
        status ^= mask;
    }

    public void cleanRigidPath() {
        int mask = PATH_IS_RIGID;
        status |= mask;
        status ^= mask;
    }

    /**
     * Resets the molecule for a new map.
     */
    public void resetForNewMap() {
        // Clears proximity, ring and reoptimization flags plus PATH_IS_RIGID. MOL_IS_RIGID, the
        // error flags and the other warning flags survive a new map.
        resetForFindNext();
        cleanRigidPath();
    }

    public boolean isRigidMol() {
        if ((status & MOL_IS_RIGID) == MOL_IS_RIGID) { return true; }
        return false;
    }

    public boolean isProximityViolated() {
        if ((status & PROXIMITY_VIOLATION) == PROXIMITY_VIOLATION) { return true; }
        return false;
    }

    /**
     * Package-private, unlike the other single-flag queries.
     */
    boolean isReoptimized() {
        if ((status & REOPTIMIZED) == REOPTIMIZED) { return true; }
        return false;
    }

    public boolean isTripleBondPresent() {
        if ((status & TRIPLEBOND_PRESENT) == TRIPLEBOND_PRESENT) { return true; }
        return false;
    }

    public boolean isRigidPath() {
        if ((status & PATH_IS_RIGID) == PATH_IS_RIGID) { return true; }
        return false;
    }

    public boolean isRingViolated() {
        if ((status & RING_VIOLATION) == RING_VIOLATION) { return true; }
        return false;
    }


    /**
     * @param status to set
     */
    public void setStatus(int status) {
        // ORs the argument into the current flags instead of replacing them, so passing 0 changes
        // nothing. Bits can only be removed through the clean and reset methods.
        this.status |= status;
    }


    /**
     * Prints bits 0 to 30 lowest first, so the text reads reversed from normal binary and bit 31
     * is never shown. For example, n = 4 prints "001" followed by 28 zeros.
     */
    private static void integerPrinter(int n) {
        for (int i = 0; i < 31; i++) {
            int bitMask = (1 << i);
            if ((n & bitMask) == bitMask) {
                System.out.print("1");
            } else {
                System.out.print("0");
            }
        }
        System.out.println("");
    }

    public boolean isError() {
        // Only the fragment, non-3D and bug flags count as errors. Rigidity, violations,
        // reoptimization, linear bond angle, forced rigid and triple bond flags never make this
        // true.
        if ((status & MOL_IS_NOT_ONE_FRAGMENT) == MOL_IS_NOT_ONE_FRAGMENT || (status & MOL_IS_NOT_3D) == MOL_IS_NOT_3D || isBug()) {
            return true;
        }
        return false;
    }

    /**
     * @return <code>true</code> if there was a bug during alignment.
     */
    public boolean isBug() {
        if ((status & BUG) == BUG) {
            return true;
        }
        return false;
    }


    @Override
    public String toString() {
        return detailedInfo();
    }

    public String detailedInfo() {
        // The output always starts with the id and dihedral count. Messages for set flags follow
        // in this fixed source order, each ending in a tab, so status 0 yields only the header.
        String result = "MolID: " + molID + " DihedralCount: " + dihedralCount + "\t";
        if ((status & MOL_IS_NOT_ONE_FRAGMENT) == MOL_IS_NOT_ONE_FRAGMENT) {
            result += "One fragment molecule is requested" + "\t";
        }
        if ((status & MOL_IS_NOT_3D) == MOL_IS_NOT_3D) {
            result += "3D molecule is requested" + "\t";
        }
        if ((status & MOL_IS_RIGID) == MOL_IS_RIGID) {
            result += "Molecule is rigid" + "\t";
        }
        if ((status & PATH_IS_RIGID) == PATH_IS_RIGID) {
            result += "Path is rigid" + "\t";
        }
        if ((status & BUG) == BUG) {
            result += "Program bug, please send bug report." + "\t";
        }
        if ((status & REOPTIMIZED) == REOPTIMIZED) {
            result += " Reoptimization was performed" + "\t";
        }
        if ((status & PROXIMITY_VIOLATION) == PROXIMITY_VIOLATION) {
            result += " Proximiy violated" + "\t";
        }
        if ((status & RING_VIOLATION) == RING_VIOLATION) {
            result += " Flexible ring violated" + "\t";
        }
        if ((status & LINEAR_BONDANGLE) == LINEAR_BONDANGLE) {
            result += "Linear bondangle found, cannot calculate dihedral" + "\t";
        }
        if ((status & FORCEDRIGID) == FORCEDRIGID) {
            result += "Forced rigid alignment" + "\t";
        }
        if ((status & TRIPLEBOND_PRESENT) == TRIPLEBOND_PRESENT) {
            result += "Triple bond present" + "\t";
        }
        return result;
    }

    /**
     * @return Returns the aligned_coordinates.
     */
    public double[][] getAlignedCrd() {
        return alignedCrd;
    }

    /**
     * @param alignedCrd
     *            The aligned_coordinates to set.
     */
    public void setAlignedCrd(double[][] alignedCrd) {
        // Stores whatever MolGeom.arrayCopy returns rather than the caller's array itself.
        this.alignedCrd = MolGeom.arrayCopy(alignedCrd);
    }

    public int getMolID() {
        return molID;
    }

    /**
     * @return Returns the dihedralCount.
     */
    public int getDihedralCount() {
        return dihedralCount;
    }

    /**
     * @param dihedralCount
     *            The dihedralCount to set.
     */
    public void setDihedralCount(int dihedralCount) {
        this.dihedralCount = dihedralCount;
    }


}
