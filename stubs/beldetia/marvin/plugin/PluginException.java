// Stand-in for outside code that can't be had: the error a calculator plug-in reports.
package beldetia.marvin.plugin;

public class PluginException extends Exception {

    public PluginException(String message) {
        super(message);
    }
}
