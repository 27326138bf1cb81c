package beldetia.marvin.alignment;

/**
 * Shape of the potential behind a constraint.
 */
enum PotentialType {
    QUADRATIC,
    BOWL,
    HALF_BOWL,
    EXPANDING,
    GAUSSIAN,
    GAUSSIAN_DOUBLE,
    /**
     * Energy and gradient taken from a force field.
     */
    FF,
    PROX_SIMPLE,
    PROX_GAUSS,
    PROX_COMPLEX
}
