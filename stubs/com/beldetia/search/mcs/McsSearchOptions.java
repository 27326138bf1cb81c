// Stand-in for outside code that can't be had: the options of the maximum common substructure
// search, set through a builder.
package com.beldetia.search.mcs;

/** Immutable search options; see {@link Builder} for their meaning and defaults. */
public final class McsSearchOptions {
    final boolean atomMapMatching, atomTypeMatching, bondTypeMatching, chargeMatching, connectedMode,
            isotopeMatching, orderSensitive, radicalMatching;
    final int minFragmentSize;
    final RingHandlingMode ringHandlingMode;

    private McsSearchOptions(Builder b) {
        atomMapMatching = b.atomMapMatching;
        atomTypeMatching = b.atomTypeMatching;
        bondTypeMatching = b.bondTypeMatching;
        chargeMatching = b.chargeMatching;
        connectedMode = b.connectedMode;
        isotopeMatching = b.isotopeMatching;
        orderSensitive = b.orderSensitive;
        radicalMatching = b.radicalMatching;
        minFragmentSize = b.minFragmentSize;
        ringHandlingMode = b.ringHandlingMode;
    }

    public static final class Builder {
        private boolean atomMapMatching, atomTypeMatching = true, bondTypeMatching = true, chargeMatching,
                connectedMode = true, isotopeMatching, orderSensitive = true, radicalMatching;
        private int minFragmentSize = 1;
        private RingHandlingMode ringHandlingMode = RingHandlingMode.IGNORE_RINGS;

        /** Atoms with map numbers match only atoms of the same map number (default off). */
        public Builder atomMapMatching(boolean on) {
            atomMapMatching = on;
            return this;
        }

        /** Atoms match only atoms of the same element (default on; off: any atom matches any). */
        public Builder atomTypeMatching(boolean on) {
            atomTypeMatching = on;
            return this;
        }

        /** Bonds match only bonds of the same type (default on; off: any bond matches any). */
        public Builder bondTypeMatching(boolean on) {
            bondTypeMatching = on;
            return this;
        }

        /** Atoms match only atoms of the same charge (default off). */
        public Builder chargeMatching(boolean on) {
            chargeMatching = on;
            return this;
        }

        /** The common substructure is one connected piece (default on; off: several pieces). */
        public Builder connectedMode(boolean on) {
            connectedMode = on;
            return this;
        }

        /** Atoms match only atoms of the same mass number (default off). */
        public Builder isotopeMatching(boolean on) {
            isotopeMatching = on;
            return this;
        }

        /** Pieces smaller than this many atoms are not reported (default 1). */
        public Builder minFragmentSize(int size) {
            minFragmentSize = size;
            return this;
        }

        /**
         * With bond type matching: single and double bonds match only their own kind (default
         * on); off: a single or double bond also matches an aromatic one (Kekule forms match).
         */
        public Builder orderSensitive(boolean on) {
            orderSensitive = on;
            return this;
        }

        /** Atoms match only atoms of the same radical state (default off). */
        public Builder radicalMatching(boolean on) {
            radicalMatching = on;
            return this;
        }

        public Builder ringHandlingMode(RingHandlingMode mode) {
            ringHandlingMode = mode;
            return this;
        }

        public McsSearchOptions build() {
            return new McsSearchOptions(this);
        }
    }
}
