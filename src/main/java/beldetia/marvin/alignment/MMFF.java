/*
 * Wraps an MMFF94 force field for one molecule behind ForceFieldInterface, and init must run first
 * because it loads the molecule and caches the component list that the dihedral methods search.
 * Dihedral energy and gradient are sums over the cached torsion components whose central bond
 * matches the given atom pair. Long-range terms and optimization are delegated to the MMFF94
 * instance. Coordinates move between callers and MMFF94 as per-atom rows of x, y, z, packed into
 * and unpacked from a flat array.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.mm.mmff94.MMFF94;
import beldetia.marvin.modelling.mm.mmff94.MMFF94Exception;
import beldetia.marvin.modelling.mm.mmff94.MMFFComponent;
import beldetia.marvin.modelling.mm.mmff94.TorsionComponent;
import beldetia.struc.Molecule;

import java.util.Vector;

/**
 * MMFF94 force field.
 */
/*package*/ class MMFF implements ForceFieldInterface {

    private MMFF94 mmff = null;
    private Vector<MMFFComponent> components = null;

    MMFF() throws MMFF94Exception {
        mmff = new MMFF94();
    }

    @Override
    public void init(Molecule mol) {
        mmff.init(mol);
        // Cached once per init; findTorsions scans this list, so before init it is null and the
        // dihedral methods would throw.
        components = mmff.getMMFFComponents(104);
    }

    @Override
    public double dihedralEnergy(int idx0, int idx1) {
        double energy = 0.;
        Vector<TorsionComponent> comp = findTorsions(idx0, idx1);
        for (int i = 0; i < comp.size(); i++) {
            energy += comp.get(i).getEnergy();
        }
        return energy;
    }

    @Override
    public double dihedralGradient(int idx0, int idx1) {
        double gradient = 0.;
        Vector<TorsionComponent> comp = findTorsions(idx0, idx1);
        for (int i = 0; i < comp.size(); i++) {
            // the energy is evaluated before the derivative is read
            comp.get(i).getEnergy();
            gradient += comp.get(i).getDerivative()[0];
        }
        return gradient;
    }

    /**
     * Matches the second and third atom of each torsion's first internal coordinate in the given
     * order, so a torsion a-b-c-d is found for (b, c) but not for (c, b).
     */
    private Vector<TorsionComponent> findTorsions(int idx0, int idx1) {
        Vector<TorsionComponent> v = new Vector<TorsionComponent>();
        for (int i = 0; i < components.size(); i++) {
            TorsionComponent t = (TorsionComponent) components.get(i);
            int[] indeces = t.getInternalCoordinates()[0].getAtomIndeces();
            if (indeces[1] == idx0 && indeces[2] == idx1) {
                v.add(t);
            }
        }
        return v;
    }

    @Override
    public double longRangeEnergy(int idx0, int idx1) {
        return mmff.getLongRange_E(idx0, idx1);
    }

    @Override
    public double longRangeGradient(int idx0, int idx1) {
        return mmff.getLongRange_dE(idx0, idx1);
    }

    @Override
    public double[][] optimize() {
        try {
            this.mmff.optimize();
        } catch (GradientOptimization.GradientOptimizationException e) {
            System.err.println("Optimization failed!");
        }
        return getCoordinates();
    }

    public void setGradientRMSLimit(double grmsLimit) {
        this.mmff.setGradientRMSLimit(grmsLimit);
    }

    public double[][] getCoordinates() {
        double[] coord = mmff.getVariables();

        // Integer division drops trailing values that do not fill a whole row; six values give two
        // rows, {x0,y0,z0} and {x1,y1,z1}.
        double[][] ret = new double[coord.length / 3][3];
        int cnt = 0;
        for (int idx0 = 0; idx0 < ret.length; idx0++) {
            for (int idx1 = 0; idx1 < 3; idx1++) {
                ret[idx0][idx1] = coord[cnt++];
            }
        }

        return ret;
    }

    @Override
    public void setCoordinates(double coord[][]){
        double[] dcoord = new double[coord.length*3];
        for(int i=0;i<coord.length;i++){
            dcoord[3*i] = coord[i][0];
            dcoord[3*i+1] = coord[i][1];
            dcoord[3*i+2] = coord[i][2];
        }
        mmff.copyCoordinatesFrom(dcoord);
    }

}
