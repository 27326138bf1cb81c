// Stand-in for outside code that can't be had: how the common substructure search treats rings.
package com.beldetia.search.mcs;

public enum RingHandlingMode {
    /** Ring and chain bonds match each other freely; partly matched rings are kept. */
    IGNORE_RINGS,
    /** Ring bonds match only ring bonds, chain bonds only chain bonds; partly matched rings are dropped. */
    KEEP_RINGS
}
