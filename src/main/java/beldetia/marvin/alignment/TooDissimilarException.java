/*
 * Alignment exception with a fixed message saying the molecules are too dissimilar to align.
 */
package beldetia.marvin.alignment;

@SuppressWarnings("serial")
public class TooDissimilarException extends AlignmentException {

	public TooDissimilarException() {
		super("Molecules are too dissimilar. Cannot align.");
	}
}
