// Stand-in for outside code that can't be had: the interface of classes whose use is licensed.
package beldetia.license;

public interface Licensable {

    /** Whether the licence allows using the class. */
    boolean isLicensed();

    /** Sets the environment (calling product or context) the licence is checked for. */
    void setLicenseEnvironment(String environment);
}
