// Stand-in for outside code that can't be had: the client of a licence server. No licence server
// is available, so every product counts as unlicensed: checkLicense always throws and isLicensed
// always answers false, whatever the product or environment.
package beldetia.license;

public final class LicenseHandler {

    private static final LicenseHandler INSTANCE = new LicenseHandler();

    private LicenseHandler() {
    }

    public static LicenseHandler getInstance() {
        return INSTANCE;
    }

    /** Always throws: no licence can be granted without the licence server. */
    public void checkLicense(String product, String environment) throws LicenseException {
        throw new LicenseException("No licence for \"" + product + "\""
                + (environment == null || environment.isEmpty() ? "" : " (environment " + environment + ")")
                + ": the licence server is not available.");
    }

    /** Always false: no licence can be granted without the licence server. */
    public boolean isLicensed(String product, String environment) {
        return false;
    }
}
