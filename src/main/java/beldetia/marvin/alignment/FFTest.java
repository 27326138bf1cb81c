package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

import java.util.ArrayList;

class FFTest implements ForceFieldInterface
{
    /**
     * Raw list whose elements are cast to Dihedral. Both dihedral lookups below read it, and they
     * fail with a NullPointerException while it is unset.
     */
    ArrayList dihedrals;

    public void setDihedrals(ArrayList al)
    {
        this.dihedrals = al;
    }

    @Override
    public void init(Molecule molecule)
    {
        ;
    }

    @Override
    public double[][] optimize()
    {
        // Returns null, so callers get no optimized coordinates from this implementation.
        return null;
    }

    @Override
    public void setCoordinates(double[][] coord)
    {
        ;
    }

    @Override
    public double dihedralEnergy(int index1, int index2)
    {
        // Returns the cosine of the angle of the first dihedral whose bond atoms are index1 then
        // index2, in that order. A reversed pair does not match, and no match throws.
        for (int i = 0; i < this.dihedrals.size(); i++)
        {
            Dihedral dih = (Dihedral) this.dihedrals.get(i);
            if (((dih.bondAtom1.getAtomIndex() == index1) && (dih.bondAtom2.getAtomIndex() == index2)))
            {
                return Math.cos(dih.getAngle());
            }
        }
        throw new UnsupportedOperationException();
    }

    @Override
    public double longRangeEnergy(int i, int j)
    {
        return 0;
    }

    @Override
    public double dihedralGradient(int index1, int index2)
    {
        // Same lookup as dihedralEnergy, returning the derivative of the cosine, minus the sine of
        // the angle. For example, an angle of pi/2 gives energy 0 and gradient -1.
        for (int i = 0; i < this.dihedrals.size(); i++)
        {
            Dihedral dih = (Dihedral) this.dihedrals.get(i);
            if (((dih.bondAtom1.getAtomIndex() == index1) && (dih.bondAtom2.getAtomIndex() == index2)))
            {
                return - Math.sin(dih.getAngle());
            }
        }
        throw new UnsupportedOperationException();
    }

    @Override
    public double longRangeGradient(int index1, int index2)
    {
        return 0;
    }
}
