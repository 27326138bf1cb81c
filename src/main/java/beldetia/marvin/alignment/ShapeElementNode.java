package beldetia.marvin.alignment;

/**
 * this is base of atoms, ring centers
 * 
 */
abstract class ShapeElementNode extends ShapeElement {
    
    /**
     * hydrogens are excluded and ring centers belong to the first member. The indexes are the same as the indexes of the atoms in the molecule
     * (including hydrogens and excluding other ring centers)
     */
    final int firstAtomSeq;
    int type;
    /**
     * before disregarding hydrogens and not selected types
     */
    private final int originalAtomType;
    private final double vanDerWaalsRadius;
    
    ShapeElementNode(final int molID, final int firstAtomSeq, final int type, final int originalAtomType, final double vanDerWaalsRadius, final ElementFn fn) {
        super(molID, fn);
        this.firstAtomSeq = firstAtomSeq;
        this.type = type;
        this.originalAtomType = originalAtomType;
        this.vanDerWaalsRadius = vanDerWaalsRadius;
    }
    
    /**
     * A node counts as one atom, matching the member count used by corrections.
     */
    @Override int getOrder() {
        return 1;
    }
    
    /**
     * The scaling that should be used for type decided by Feature Element Extractor where it is applied
     */
    public int getType() {
        return type;
    }
    
    public int getOriginalAtomType() {
        return originalAtomType;
    }

    public double getVanDerWaalsRadius() {
        return vanDerWaalsRadius;
    }
    
    public int getFirstAtomSeq() {
        return firstAtomSeq;
    }
    
    /**
     * Selectedness also decides scaling of type, but it can't be done by Feature Element Extractor because non-selectedness may depend on larger environment like in case of tertiary nitrogens
     */
    abstract boolean isSelected();

    /**
     * This acts as an indicator: 1 for the node's own type and 0 for any other, with no fractional
     * scaling.
     */
    @Override
    public double getTypeScale(final int i, final NodeColor color) {
        if (color.isSameType(i, type)) {
            return 1;
        }
        return 0;
    }
   
}
