package beldetia.marvin.alignment;

import java.io.Serializable;

/**
 * Each preset fixes the proximity potential, color handling, coloring scheme, node type,
 * orientation and shape descriptor points; all presets leave distance ranges off.
 */
public enum AlignmentProperties implements Serializable {
    // Gaussian node alignment
    GAUSS_44_SAME(ProximityPotentialType.PROX_SIMPLE, ColorNotSpecifiedCase.ACCEPT_ONLY_SAME, ColoringScheme.SAME, NodeType.GAUSS_VOLUME_SIMPLE_44, OrientationType.ALL_PERM, ShapeDescriptorPoints.MAX_4_DISTANT_POINTS, false),
    // Extended atom type coloring
    GAUSS_FAST_EXTENDED_ATOMTYPE(ProximityPotentialType.PROX_SIMPLE, ColorNotSpecifiedCase.ACCEPT_ONLY_SAME, ColoringScheme.EXTENDED_ATOMTYPES, NodeType.GAUSS_VOLUME_SIMPLE_FAST, OrientationType.ALL_PERM, ShapeDescriptorPoints.MAX_4_DISTANT_POINTS, false),
    // Same coloring for every atom, shape only
    GAUSS_FAST_SHAPE_ONLY(ProximityPotentialType.PROX_SIMPLE, ColorNotSpecifiedCase.ACCEPT_ONLY_SAME, ColoringScheme.SAME, NodeType.GAUSS_VOLUME_SIMPLE_FAST, OrientationType.ALL_PERM, ShapeDescriptorPoints.MAX_4_DISTANT_POINTS, false),
    // Pharmacophore coloring
    GAUSS_FAST_PHARMACOPHORE(ProximityPotentialType.PROX_SIMPLE, ColorNotSpecifiedCase.ACCEPT_ONLY_SAME, ColoringScheme.PHARMACOPHORE, NodeType.GAUSS_VOLUME_SIMPLE_FAST, OrientationType.ALL_PERM, ShapeDescriptorPoints.MAX_4_DISTANT_POINTS, false),
    /**
     * Paired mode uses simple center nodes, aligns as is and adds no shape descriptor nodes.
     */
    PAIRED(ProximityPotentialType.PROX_SIMPLE, ColorNotSpecifiedCase.ACCEPT_ONLY_SAME, ColoringScheme.EXTENDED_ATOMTYPES, NodeType.SIMPLE, OrientationType.ALIGN_AS_IS, ShapeDescriptorPoints.NOTHING, false),
    /**
     * go to paired method for fast extended atomtype
     */
    @Deprecated
    GAUSS_FAST_EXTENDED_ATOMTYPE_MCS(ProximityPotentialType.PROX_SIMPLE, ColorNotSpecifiedCase.ACCEPT_ONLY_SAME, ColoringScheme.EXTENDED_ATOMTYPES, NodeType.GAUSS_VOLUME_SIMPLE_FAST, OrientationType.MCS, ShapeDescriptorPoints.NOTHING, false),
    ;
    private boolean distanceRangeSet;
    private AlignmentProperties.ProximityPotentialType proximityType;
    private ColorNotSpecifiedCase notSpecCase;
    private ColoringScheme coloring;
    private NodeType nodeType;
    private OrientationType orientation;
    private AlignmentProperties.ShapeDescriptorPoints shapeDescriptorPoints;

    AlignmentProperties(AlignmentProperties.ProximityPotentialType proximityType, ColorNotSpecifiedCase notSpecCase, ColoringScheme coloring, NodeType nodeType, OrientationType orientation, AlignmentProperties.ShapeDescriptorPoints shapeDescriptorPoints, boolean distanceRangeSet) {
        this.notSpecCase = notSpecCase;
        this.coloring = coloring;
        this.nodeType = nodeType;
        this.orientation = orientation;
        this.shapeDescriptorPoints = shapeDescriptorPoints;
        this.distanceRangeSet = distanceRangeSet;
        this.proximityType = proximityType;
    }

    public ColoringScheme getColor() {
        return coloring;
    }

    public boolean isDistancerangeSet() {
        return distanceRangeSet;
    }

    public ColorNotSpecifiedCase getNotSpec() {
        return notSpecCase;
    }

    public OrientationType getOrientation() {
        return orientation;
    }

    ProximityPotentialType getProximityType() {
        return proximityType;
    }

    AlignmentProperties.ShapeDescriptorPoints getShapeDescriptorPoints() {
        return shapeDescriptorPoints;
    }

    NodeType getNodeType() {
        return nodeType;
    }

    public enum ColoringScheme implements Serializable {
        /**
         * every atom has the same type.
         */
        SAME,
        /**
         * Color types for hydrogen, aromatics, aliphatic, carboxyl...
         */
        ATOM_TYPES,
        /**
         * ATOM_TYPES + all color from MarvinSketch bond-table
         */
        EXTENDED_ATOMTYPES,
        /**
         * Uses more vectors. pharmacophore.Coloring enum
         */
        PHARMACOPHORE
    }

    public enum NodeType implements Serializable {
        /**
         * The simple center point with no volume
         */
        SIMPLE(false),
        /**
         * 3 co-planar points (center and sides)
         */
        SPHERIC(false),
        /**
         * discretized coordinate representation
         */
        GAUSS_VOLUME_SIMPLE_FULL(true),
        /**
         * Discretized coordinate representation but only for more distant points
         */
        GAUSS_VOLUME_SIMPLE_FAST(true),
        /**
         * Discretized coordinate representation but 5 Gauss functions are used
         */
        GAUSS_VOLUME_SIMPLE_45(true),
        /**
         * Discretized coordinate representation but only 4 Gauss functions are used
         */
        GAUSS_VOLUME_SIMPLE_44(true),
        /**
         * Model nodes are not Gauss-like, unlike the GAUSS_VOLUME types.
         */
        MODEL_NODE(false);

        private final boolean gaussLike;

        NodeType(boolean gaussLike) {
            this.gaussLike = gaussLike;
        }

        public boolean isGaussLike() {
            return gaussLike;
        }
    }

    enum ProximityPotentialType implements Serializable {
        PROX_SIMPLE,
        PROX_COMPLEX,
        PROX_GAUSS,
        NONE
    }

    public enum ColorNotSpecifiedCase {
        ACCEPT_ONLY_SAME,
        DENY_IF_NOT_SPECIFIED,
        EVERY_WEIGHT_IS_ONE
    }

    public enum FlexibilityMode {
        KEEP_BOTH_RIGID,
        KEEP_BOTH_FLEXIBLE,
        KEEP_FIRST_RIGID_SECOND_FLEXIBLE,
        KEEP_FIRST_RIGID_SECOND_FLEXIBLE_EXTRA
    }

    /**
     * Chooses which extra shape descriptor nodes are added next to the atom nodes.
     */
    enum ShapeDescriptorPoints implements Serializable {
        /**
         * Two nodes: center and the closest to the center
         */
        MAX_DISTANCE,

        /**
         * Three nodes: center and the closest to the centorid and the Farthest
         */
        MAX_DISTANCE_WITH_CENTER,

        /// just 4 most distant points
        MAX_4_DISTANT_POINTS,
        /**
         * Do not use shape descriptor nodes
         */
        NOTHING,
        
        /**
         * Do not use spheroid nodes for smaller moleclues for which centroids match only with that
         */
        ADAPTIVE;
    }

    /**
     * How molecules are oriented before optimization.
     */
    public enum OrientationType implements Serializable {
        /**
         * aligns molecules over the minumum common substructure
         * DEPRECATED
         */
        @Deprecated
        MCS,
        /**
         * fragments are aligned if and only if they are only one fragment in the all molecules and only one
         * farthest distance is larger then two times the closest distance.  other wise do nothing
         */
        SIMPLE,
        /**
         * SIMPLE and align without checking whether it is an alignmet issue
         */
        ALIGN_AS_IS,
        /**
         * align all combinations. Requires HUGE time
         */
        ALL_PERM
    }
}
