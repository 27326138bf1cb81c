// Stand-in for outside code that can't be had: the error a failed licence check raises.
package beldetia.license;

/** Unchecked, so a constructor that declares nothing can still call the check. */
public class LicenseException extends RuntimeException {

    public LicenseException(String message) {
        super(message);
    }
}
