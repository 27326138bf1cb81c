package beldetia.marvin.alignment;

import beldetia.marvin.alignment.AlignmentProperties.ColorNotSpecifiedCase;
import beldetia.marvin.alignment.AlignmentProperties.ColoringScheme;
import beldetia.marvin.modelling.mm.Dreiding;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import static beldetia.marvin.alignment.AlignmentProperties.ColorNotSpecifiedCase.ACCEPT_ONLY_SAME;
import static beldetia.marvin.alignment.AlignmentProperties.ColorNotSpecifiedCase.DENY_IF_NOT_SPECIFIED;
import static beldetia.marvin.alignment.AlignmentProperties.ColorNotSpecifiedCase.EVERY_WEIGHT_IS_ONE;
import static beldetia.marvin.alignment.AlignmentProperties.ColoringScheme.ATOM_TYPES;
import static beldetia.marvin.alignment.AlignmentProperties.ColoringScheme.EXTENDED_ATOMTYPES;
import static beldetia.marvin.alignment.AlignmentProperties.ColoringScheme.PHARMACOPHORE;

/**
 * Maps atom types to match weights for one coloring scheme. Types from SHAPE up to 2*SHAPE-1 carry
 * the shape label; 512 and 1024 mark ring centers.
 */
public abstract class NodeColor implements Serializable {

    private static final long serialVersionUID = -2346193315489336449L;

    private List<UserAdded> userWeights;

    private ColorNotSpecifiedCase notSpecifiedCase = ACCEPT_ONLY_SAME;
    private final ColoringScheme scheme;

    // value that is added to atom type to define shape atoms
    public static final int SHAPE = 2048;

    /**
     * Constructor.
     * @param scheme The underlying coloring scheme that is being used.
     */
    private NodeColor(final ColoringScheme scheme) {
        this.scheme = scheme;
    }

    /**
     * Factory method.
     * @param scheme The coloring scheme to create the {@code NodeColor} from.
     * @return An instance of this class.
     */
    public static NodeColor create(final ColoringScheme scheme) {
        if (scheme == ATOM_TYPES) {
            return new AtomTypeColoring(scheme);
        } else if (scheme == EXTENDED_ATOMTYPES) {
            return new ExtendedAtomColoring(scheme);
        } else if (scheme == PHARMACOPHORE) {
            return new PharmacophoreColoring(scheme);
        } else if (scheme == ColoringScheme.SAME) {
            return new SameColoring(scheme);
        } else {
            throw new IllegalArgumentException("Invalid ColoringScheme.");
        }
    }

    /**
     * Returns the underlying coloring scheme.
     * @return The coloring scheme.
     */
    public ColoringScheme getScheme() {
        return scheme;
    }

    /* Given atom type that is used within shape project */
    int withShapeLabel(final int type) {
        // For example, 7 becomes 2055.
        return type + SHAPE;
    }

    /* Container class for user's custom weights. */
    private static class UserAdded {
        int typeA;
        int typeB;
        double weight;

        UserAdded(final int typeA, final int typeB, final double weight) {
            this.typeA = typeA;
            this.typeB = typeB;
            this.weight = weight;
        }
    }

    /**
     * Tells that the two atoms coloring pair has the specified weight.
     * @param a Any {@code int} value.
     * @param b Any {@code int} value.
     * @param weight The weight assigned to this pair.
     */
    public void addWeight(final int a, final int b, final double weight) {
        if (userWeights == null) {
            userWeights = new ArrayList<UserAdded>();
        }
        // Pairs are kept in insertion order, and getWeight returns the first match, so an earlier
        // pair shadows later ones.
        userWeights.add(new UserAdded(a, b, weight));
    }

    /**
     * Sets the case that is followed for node pairs whose weight is not specified.
     * @param b A case that is followed for the atoms whose weight is not
     * specified.
     */
    public void setNotSpec(final ColorNotSpecifiedCase b) {
        notSpecifiedCase = b;
    }

    /**
     * Returns the weight of the given node pair. User specified weights are
     * looked up first, otherwise the not specified case decides.
     * @param a Any atom type.
     * @param b Any atom type.
     * @return The weight of the node pair.
     * @throws AlignmentException If the current coloring scheme does not allow
     * not specified node pairs and no weight was specified.
     */
    public double getWeight(final int a, final int b) throws AlignmentException {
        // Throws only when no user weights were added at all. With weights present but none
        // matching, the result falls through to 0.0.
        if (notSpecifiedCase == DENY_IF_NOT_SPECIFIED && userWeights == null) {
            throw new AlignmentException();
        }
        // This case ignores user weights. Any pair involving a ring center weighs 0.0, every other
        // pair 1.0.
        if (notSpecifiedCase == EVERY_WEIGHT_IS_ONE) {
            if (isAliphaticRingCenter(a) || isAromaticRingCenter(a)) {
                return 0.0;
            }
            if (isAliphaticRingCenter(b) || isAromaticRingCenter(b)) {
                return 0.0;
            }
            return 1.0;
        }
        if (userWeights != null) {
            for (UserAdded weight : userWeights) {
                // The match is directional: a pair added as (x, y) does not match a query for (y,
                // x). Matching uses the scheme's isSameType, not plain equality.
                if (isSameType(weight.typeA, a) && isSameType(weight.typeB, b)) {
                    return weight.weight;
                }
            }
        }
        if (notSpecifiedCase == ACCEPT_ONLY_SAME) {
            if (isSameType(a, b)) {
                return 1.0;
            }
        }
        return 0.0;
    }

    // marks the type in the array of types
    abstract BitSet markTypes(final BitSet types, final int atomType);

    /**
     * Should return true if the specified type is selected by the coloring scheme.
     * @param atomType The type of the atom to check.
     * @return {@code true} if the atom-type is not excluded.
     */
    public abstract boolean isSelected(final int atomType);

    /**
     * Should return true if the atom types are the same according to the underlying
     * coloring scheme.
     * @param fst The type of the first atom to check.
     * @param snd The type of the second atom to check.
     * @return {@code true} if the two atoms are the same-type.
     */
    public abstract boolean isSameType(final int fst, final int snd);

    /**
     * Gets the label of the underlying coloring scheme.
     * @return The {@code String} label.
     */
    public abstract String getLabel();

    /**
     * Same as {@link #isSameType(int, int)}, but if the both atoms are extra shape points then
     * they shall be accepted.
     * @param fst The type of the first atom to check.
     * @param snd The type of the second atom to check.
     * @return {@code true} if they are the same type or both of them are from the extra shape.
     */
    public boolean isSameTypeOrBothShapeLabelled(final int fst, final int snd) {
        // && binds tighter than ||, so any two shape points match whatever their base types are.
        return isSameType(fst, snd) || isShapeLabelled(fst) && isShapeLabelled(snd);
    }

    /**
     * Should return the atom type label--empty for some of the atom types.
     * @param type The atom type whose label we want to get.
     * @return The label as a {@code String}.
     */
    public abstract String typeLabel(final int type);

    /**
     * Checks if a labelled type was the element of the shape.
     * @param type The type to check for shape label.
     * @return {@code true} if the atom was an element of the shape, {@code false} otherwise.
     */
    public boolean isShapeLabelled(final int type) {
        // Only values from SHAPE through 2*SHAPE-1 count, for example 2055 but not 4096 or 7.
        int elementColor = type - SHAPE;
        return elementColor >= 0 && elementColor < SHAPE;
    }

    /**
     * Critera for an atom type to be an aromatic ring center.
     */
    public static boolean isAromaticRingCenter(final int type) {
        return type == Pharmacophore3D.AROMATIC_RINGCENTER;
    }

    /**
     * Criteria for an atom type to be an aliphatic ring center.
     */
    public static boolean isAliphaticRingCenter(final int type) {
        return type == Pharmacophore3D.ALIPHATIC_RINGCENTER;
    }

    /**
     * Gets the type of the labelled atom type without the shape label.
     * @param type The atom type.
     * @return The altered atom type without the shape label.
     */
    public int withoutShapeLabel(final int type) {
        if (!isShapeLabelled(type)) {
            return type;
        }
        // For example, 2055 becomes 7. Values outside the shape range come back unchanged.
        return type - SHAPE;
    }

    /* Atom type coloring scheme based on the Dreiding atom types,
     * see {@link beldetia.marvin.modelling.mm.Dreiding}.
     */
    public static class ExtendedAtomColoring extends NodeColor {

        /* Shift between the coloring values and the Dreiding atom types. */
        public static final int OFFSET = 1;

        public ExtendedAtomColoring(final ColoringScheme scheme) {
            super(scheme);
        }

        @Override
        public boolean isSelected(int atomType) {
            if (isShapeLabelled(atomType) || isAliphaticRingCenter(atomType)
                    || isAromaticRingCenter(atomType)) {
                return true;
            }
            // Types are stored one above the Dreiding index (OFFSET), so the input 0 becomes -1
            // and is never selected.
            --atomType;
            if (atomType == -1) {
                return false;
            }
            if (atomType == 12
                    || atomType == 11
                    || atomType == 9
                    || atomType == 10) {
                return true;
            }
            if (atomType == 16
                    || atomType == 15
                    || atomType == 13
                    || atomType == 14
                    || atomType == 59) {
                return true;
            }
            if (atomType == 20
                    || atomType == 56) {
                return true;
            }
            if (atomType == 21
                    || atomType == 43) {
                return true;
            }
            if (atomType == 17
                    || atomType == 22) {
                return true;
            }
            return false;
        }

        @Override
        public boolean isSameType(int fst, int snd) {
            // The shape label is stripped, so a shape point matches a plain atom of the same base
            // type.
            if(isShapeLabelled(fst)) {
                fst -= SHAPE;
            }
            if(isShapeLabelled(snd)) {
                snd -= SHAPE;
            }
            return fst == snd;
        }

        @Override
        BitSet markTypes(final BitSet types, int atomType) {
            assert types != null;
            if(isShapeLabelled(atomType)) {
                atomType -= SHAPE;
            }
            // The bit index is the base type after stripping the shape label.
            types.set(atomType, true);
            return types;
        }

        @Override
        public String typeLabel(final int type) {
            // Ring centers are tested before the shape label is stripped.
            if(isAliphaticRingCenter(type)){
                return "ALIPHRC";
            } else if(isAromaticRingCenter(type)){
                return "AROMRC";
            }
            int newType = withoutShapeLabel(type);
            // A shape point with base type 0 has no Dreiding type, so it is labelled "SHAPE"
            // alone.
            if (newType == 0 && isShapeLabelled(type)) {
                return "SHAPE";
            }
            String label = Dreiding.getDreidingAtomTypeLabel(newType - OFFSET).replace("_", "");
            if(isShapeLabelled(type)) {
                label += ";SHAPE";
            }
            return label;
        }

        @Override
        public String getLabel() {
            return "extended atom types";
        }

    }

    /**
     * Simple atom type coloring.
     *
     * Shape atom types may not extend beyond the value defined by {@code SHAPE}.
     *
     */
    public static class AtomTypeColoring extends NodeColor {  // Simple AT coloring

        public AtomTypeColoring(final ColoringScheme scheme) {
            super(scheme);
        }

        @Override
        public boolean isSelected(int atomType) {
            if(isShapeLabelled(atomType)
                    || isAliphaticRingCenter(atomType)
                    || isAromaticRingCenter(atomType)){
                return true;
            }
            return atomType == 7 // N
                   || atomType == 8 // O
                    || atomType == 9 // F
                    || atomType == 17 // Cl
                    || atomType == 15 // P
                    || atomType == 16; // S
        }

        @Override
        public boolean isSameType(int fst, int snd) {
            if(isShapeLabelled(fst)) {
                fst -= SHAPE;
            }
            if(isShapeLabelled(snd)) {
                snd -= SHAPE;
            }
            return fst == snd;
        }

        @Override
        BitSet markTypes(final BitSet types, int atomType) {
            assert types != null;
            if(isShapeLabelled(atomType)) {
                atomType -= SHAPE;
            }
            types.set(atomType, true);
            return types;
        }

        @Override
        public String typeLabel(int type) {
            String label = "";
            switch(withoutShapeLabel(type)) {
                case 7:
                    label = "N";
                    break;
                case 8:
                    label = "O";
                    break;
                case 9:
                    label = "F";
                    break;
                case 15:
                    label = "P";
                    break;
                case 16:
                    label = "S";
                    break;
                case 17:
                    label = "Cl";
                    break;
            }
            if(isShapeLabelled(type)) {
                label += ";SHAPE";
            }
            return label;
        }

        @Override
        public String getLabel() {
            return "atom types";
        }
    }

    /* Pharmacophore coloring scheme, which also supports extra shape points.
     * Two types are considered the same if the bitwise AND of their
     * pharmacophore tags (without the shape label) is non-zero.
     */
    public static class PharmacophoreColoring extends NodeColor {

        public PharmacophoreColoring(final ColoringScheme scheme) {
            super(scheme);
        }

        /**
         * The shape label is handled by Pharmacophore3D instead of by adding SHAPE.
         */
        @Override
        int withShapeLabel(final int type) {
            return Pharmacophore3D.labelWithShape(type);
        }

        @Override
        public boolean isShapeLabelled(final int type) {
            return Pharmacophore3D.isShape(type);
        }

        @Override
        public int withoutShapeLabel(final int type) {
            return Pharmacophore3D.withoutType(type, SHAPE);
        }

        @Override
        public boolean isSelected(int atomType) {
            if(atomType == -1) {
                return false;
            }
            if(isShapeLabelled(atomType)
                    || isAliphaticRingCenter(atomType)
                    || isAromaticRingCenter(atomType)){
                return true;
            }
            // Each test checks a single tag bit, so a type is selected if any one of these tags is
            // present.
            if((atomType & Pharmacophore3D.DONR) == Pharmacophore3D.DONR
                    || (atomType & Pharmacophore3D.ACCP) == Pharmacophore3D.ACCP
                    || (atomType & Pharmacophore3D.POS) == Pharmacophore3D.POS
                    || (atomType & Pharmacophore3D.NEG) == Pharmacophore3D.NEG
                    || (atomType & Pharmacophore3D.LP) == Pharmacophore3D.LP) {
                return true;
            }
            return false;
        }

        @Override
        public boolean isSameType(int fst, int snd) {
            int first = withoutShapeLabel(fst);
            int second = withoutShapeLabel(snd);
            // Types match if they share any tag. For example, 0x5 and 0x4 share 0x4, so they
            // match.
            return (first & second) > 0;
        }

        @Override
        BitSet markTypes(final BitSet types, int atomType) {
            assert types != null;
            int tags = withoutShapeLabel(atomType);
            // The BitSet index set is the tag value itself, not its bit position, so tag 256 sets
            // bit 256.
            setBitIfSet(Pharmacophore3D.ACCP, tags, types);
            setBitIfSet(Pharmacophore3D.AROMATIC_ATOM, tags, types);
            setBitIfSet(Pharmacophore3D.DONR, tags, types);
            setBitIfSet(Pharmacophore3D.H, tags, types);
            setBitIfSet(Pharmacophore3D.HYDR, tags, types);
            setBitIfSet(Pharmacophore3D.LP, tags, types);
            setBitIfSet(Pharmacophore3D.NEG, tags, types);
            setBitIfSet(Pharmacophore3D.POS, tags, types);
            return types;
        }

        private void setBitIfSet(final int typeValue, final int tags, final BitSet types) {
            // The full mask must be present, which for these single-bit tags means the tag is set.
            if((tags & typeValue) == typeValue) {
                types.set(typeValue, true);
            }
        }

        @Override
        public String typeLabel(int tags) {
            String label = Pharmacophore3D.typeLabel(tags);
            if(isShapeLabelled(tags)) {
                label += ";SHAPE";
            }
            return label;
        }

        @Override
        public String getLabel() {
            return "pharmacophore types";
        }

    }

    /**
     * Two node is colored if their types are the same.
     */
    public static class SameColoring extends NodeColor {

        public SameColoring(final ColoringScheme scheme) {
            super(scheme);
        }

        @Override
        public boolean isSelected(final int atomType) {
            // Only shape points and ring centers are selected; all other types are not.
            return isShapeLabelled(atomType)
                    || isAliphaticRingCenter(atomType)
                    || isAromaticRingCenter(atomType);
        }

        @Override
        public boolean isSameType(int fst, int snd) {
            if(isShapeLabelled(fst)) {
                fst -= SHAPE;
            }
            if(isShapeLabelled(snd)) {
                snd -= SHAPE;
            }
            return fst == snd;
        }

        @Override
        BitSet markTypes(final BitSet types, int atomType) {
            assert types != null;
            if(isShapeLabelled(atomType)) {
                atomType -= SHAPE;
            }
            types.set(atomType, true);
            return types;
        }

        @Override
        public String typeLabel(int type) {
            if(isAliphaticRingCenter(type))
                return "ALIPHRINGC";
            if(isAromaticRingCenter(type))
                return "AROMRINGC";
            int withoutShapeLabel = withoutShapeLabel(type);
            // The type is shown as its numeric value without the shape label, for example
            // "T:7;SHAPE" for 2055.
            String label = "T:" + withoutShapeLabel;
            if(isShapeLabelled(type))
                label += ";SHAPE";
            return label;
        }


        @Override
        public String getLabel() {
            return "same";
        }

    }
}
